/*
 * Exposes a single native call that maps a network name to a string.
 */
package com.lorbeza.engine.application;

public class HconfHelper
{
	public static native String readNetwork(String network);
}
