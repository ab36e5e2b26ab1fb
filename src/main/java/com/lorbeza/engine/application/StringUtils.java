package com.lorbeza.engine.application;

public class StringUtils {

	public static String toUpperUTF8(String string) {
		String ret = string.toUpperCase();
		return ret;
	}
	
	public static String toLowerUTF8(String string) {
		String ret = string.toLowerCase();
		return ret;
	}
	
	public static boolean isNullOrEmpty(String string) {
		return (string == null || string.isEmpty() ? true : false);
	}

	public static String uuidToBase32(String uuid) {
		String ret = "";
		String[] bytes = uuid.split("-");
		for (String b : bytes) {
			ret += Long.toString(Long.parseLong(b, 16), 32);
		}
		return ret;
	}
}
