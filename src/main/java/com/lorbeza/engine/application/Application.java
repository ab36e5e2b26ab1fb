/*
 * Gives any thread a main-looper Handler for running work on the UI thread. It also has a logging
 * helper that writes only when the native debug flag is set, tagging each message with the
 * caller's file and line.
 */
package com.lorbeza.engine.application;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Application {	
	public static Handler getHandler() {
		return s_uiHandler;
	}
	
	public static void trace(String fmt, Object... args) {
		boolean isDebug = false;
		// If the native library is not loaded, the UnsatisfiedLinkError is swallowed and tracing
		// stays off.
		try { isDebug = Application.isDebug(); } catch (UnsatisfiedLinkError e) { }
		if (isDebug) {
			// Frame 3 is read as the caller of trace, so wrapping trace in another helper shifts
			// which location gets reported.
			StackTraceElement location = Thread.currentThread().getStackTrace()[3];
			String fileName = location.getFileName();
			// With no file name, the simple class name is used, e.g. com.x.Foo becomes Foo.java.
			if (fileName == null) {
				String className = location.getClassName();
				int lastDot = className.lastIndexOf('.');
				if (lastDot != -1) className = className.substring(lastDot + 1);
				fileName = String.format("%s.java", className);
			}
			int lineNumber = location.getLineNumber();
			if (lineNumber < 0) {
				Log.d(String.format("LorbezaSDK/%s", fileName), String.format(fmt, args));
			} else {
				Log.d(String.format("LorbezaSDK/%s:%d", fileName, lineNumber), String.format(fmt, args));
			}
		}
	}
	
	public static void runInUiThread(Runnable runnable) {
		s_uiHandler.post(runnable);
	}
	
	public static native boolean isDebug();
	
	/**
	 * Built at class load on the main looper, so runnables posted through it run on the UI thread
	 * whatever thread posts them.
	 */
	static Handler s_uiHandler = new Handler(Looper.getMainLooper());
}
