package com.lorbeza.engine.application;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;

/**
 * Adjusts the requested orientation of an activity according to the system
 * "auto-rotate" setting.
 */
public class AutoRotationHandler {
	
	
	/**
	 * Compute current device screen orientation, the menu navigation bar/bottom bar is not removed.
	 * You might have to adapt this implementation if you remove the menu bar.
	 *
	 */
	static private int getCurrentOrientation(Activity activity) {
        // Width versus height decides portrait or landscape. The rotation only picks the normal or
        // reverse form. For example, a phone turned 90 degrees reports x > y and ROTATION_90,
        // giving LANDSCAPE.
        Display display = activity.getWindowManager().getDefaultDisplay();
        final int rotation = display.getRotation();
        Point point = new Point();
        display.getSize(point);
        
        // Every branch below assigns a value, so -1 is never returned.
        int currentOrientation = -1;
        if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            if (point.x > point.y) {
                currentOrientation = rotation == Surface.ROTATION_0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                currentOrientation = rotation == Surface.ROTATION_0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        } else {
            // In this branch ROTATION_270 yields the reverse forms.
            if (point.x > point.y) {
                currentOrientation = rotation == Surface.ROTATION_90 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                currentOrientation = rotation == Surface.ROTATION_90 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        }  
        return currentOrientation;
	}
	
	
	/**
	 * Check if current device orientation belongs to parameter values.
	 * Any requested orientation not handled below allows every orientation.
	 *   
	 */
	static private boolean isOrientationAllowed(int currentOrientation, int requestedOrientation) {
		// Fixed portrait or landscape requests need an exact match. Sensor variants accept either
		// direction. Any other value, such as USER or UNSPECIFIED, allows everything.
		boolean orientationAllowed = false;
		
		switch(requestedOrientation) {
		/* PORTRAIT ORIENTATION */
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			orientationAllowed = (currentOrientation == requestedOrientation);
			break;
			
		/* LANDSCAPE ORIENTATION */
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			orientationAllowed = (currentOrientation == requestedOrientation);
			break;
			
		/* MIXED ORIENTATION */
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
			orientationAllowed = (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || 
					currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;			
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
			orientationAllowed = (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || 
					currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
			
		default:
			orientationAllowed = true;
			break;
		}
		
		return orientationAllowed;
	}
	
	
	/**
	 * Return a locked orientation for input requested one.
	 * 
	 * sensorPortrait --> portrait
	 * sensorLandscape --> landscape
	 * fullSensor --> user
	 * any other value is returned unchanged.
	 * 
	 * @return an ActivityInfo.SCREEN_ORIENTATION_* value.
	 */
	static private int getLockOrientationFor(int requestedOrientation) {
		// Only the three sensor values are mapped; all others pass through unchanged.
		int lockOrientation = requestedOrientation;
		if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
			lockOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
			lockOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
			lockOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
		
		return lockOrientation;
	}
	
	
	/**
	 * Usage: from your Activity, manageRotation(this)
	 * 
	 */
	static public void manageRotation(Activity activity) {	
		try {
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
			int requestedOrientation = info.screenOrientation;
			// A value of 0 means the user switched auto-rotate off. It is also 0 when the setting
			// is absent.
			int rotation = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
			if (rotation == 0) {
				
				int currentOrientation = getCurrentOrientation(activity);
				// With auto-rotate off, a current orientation the manifest accepts is kept through
				// USER. Otherwise the activity is locked to a fixed form of its manifest
				// orientation.
				if (isOrientationAllowed(currentOrientation, requestedOrientation)) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				} else {
					activity.setRequestedOrientation(getLockOrientationFor(requestedOrientation));
				}
			} else
					activity.setRequestedOrientation(requestedOrientation);
		} catch (PackageManager.NameNotFoundException e) {
			// If the activity's own component cannot be found, every orientation is allowed.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}
}
