/*
 * Static string helpers: case conversion, a null-or-empty test, and re-encoding hyphen-separated
 * hex groups in base 32.
 */
package com.lorbeza.engine.application;

public class StringUtils {

	public static String toUpperUTF8(String string) {
		return string.toUpperCase();
	}
	
	public static String toLowerUTF8(String string) {
		return string.toLowerCase();
	}
	
	public static boolean isNullOrEmpty(String string) {
		return (string == null || string.isEmpty());
	}

	/**
	 * Each group is parsed as hex and concatenated in base 32, e.g. "0a-ff" gives "a" plus "7v",
	 * so "a7v".
	 */
	public static String uuidToBase32(String uuid) {
		String ret = "";
		String[] bytes = uuid.split("-");
		for (String b : bytes) {
			ret += Long.toString(Long.parseLong(b, 16), 32);
		}
		return ret;
	}
}
