package com.lorbeza.engine.application;

import android.view.KeyEvent;

public class Keyboard {
	// The keys the game takes; every other key (volume, system keys) stays with Android.
	public static boolean isKeyHandled(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				return true;
			default:
				return false;
		}
	}
}
