/*
 * Broadcast receiver that forwards each received intent to two third-party receivers, looked up by
 * class name through reflection. Each forward sits in its own try block, so a missing or failing
 * first receiver does not stop the second. Only reflective failures are caught and logged. These
 * include exceptions thrown inside the invoked onReceive, which arrive wrapped as
 * InvocationTargetException.
 */
package com.lorbeza.engine.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

public class InstallTrackersReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent){
		try {
			// Needs a public no-argument constructor, and getDeclaredMethod only finds an
			// onReceive(Context, Intent) declared on that class itself, not an inherited one.
			Class<?> HasOffersTrackerClass = Class.forName("com.mobileapptracker.Tracker");
			Object hasOffersTrackerObject = HasOffersTrackerClass.newInstance();
			Class[] args = new Class[2];
			args[0] = Context.class;
			args[1] = Intent.class;
			Method onReceiveMethod = HasOffersTrackerClass.getDeclaredMethod("onReceive", args);
			onReceiveMethod.invoke(hasOffersTrackerObject, context, intent);
			Log.d("LorbezaSDK/JNI", "hasOffersTracker.onReceive called");


		}
		catch (ReflectiveOperationException e) {

			// a problem occured with the provided class
			Log.d("LorbezaSDK/JNI", "hasOffersTracker.onReceive error");


		}
		// Runs whether or not the first forward succeeded.
		try {
			Class<?> TapjoyTrackerClass = Class.forName("com.tapjoy.InstallReferrerReceiver");
			Object TapjoyTrackerObject = TapjoyTrackerClass.newInstance();
			Class[] args = new Class[2];
			args[0] = Context.class;
			args[1] = Intent.class;
			Method onReceiveMethod = TapjoyTrackerClass.getDeclaredMethod("onReceive", args);
			onReceiveMethod.invoke(TapjoyTrackerObject, context, intent);
			Log.d("LorbezaSDK/JNI", "TapjoyTracker.onReceive called");


		}
		catch (ReflectiveOperationException e) {

			// a problem occured with the provided class
			Log.d("LorbezaSDK/JNI", "TapjoyTracker.onReceive error");


		}
	}
}
