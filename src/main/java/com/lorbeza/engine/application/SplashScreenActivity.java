/*
 * Splash activity that hides the system bars, starts GameActivity and finishes itself at once in
 * onCreate. While it is resumed it applies AutoRotationHandler and applies it again whenever the
 * accelerometer auto-rotate setting changes.
 */
package com.lorbeza.engine.application;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

public class SplashScreenActivity extends Activity {
	
	// Member variables
	private ContentObserver m_contentObserver;
	
	/**
	 * Sets sticky immersive full-screen flags on API 19 and later; older versions keep their bars.
	 */
	public void hideSystemBars() {
		Application.trace("Attempting to hide system bars");
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); // Set sticky immersive mode
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceData) {
		super.onCreate(savedInstanceData);
		// Window features must be requested before any content is set on the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		hideSystemBars();
		Intent intent = new Intent(this, GameActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back from the game does not return
		// here.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AutoRotationHandler.manageRotation(this);
		// A new observer is created on every resume and unregistered in onPause, so only one is
		// registered at a time.
		m_contentObserver = new ContentObserver(new Handler()) {
			// Called when an auto-rotate settings change happen
			@Override
			public void onChange(boolean selfChange) {
				AutoRotationHandler.manageRotation(SplashScreenActivity.this);
			}
		};
		getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, m_contentObserver);
		
		hideSystemBars();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(m_contentObserver);
	}
}
