package com.lorbeza.engine.application;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoRotationTest {
	// The manifest's screenOrientation for the activity, and the auto-rotate setting.
	private static void device(GameActivity activity, int requested, int autoRotate) throws Exception {
		PackageManager pm = activity.getPackageManager();
		ActivityInfo info = new ActivityInfo(pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA));
		info.screenOrientation = requested;
		shadowOf(pm).addOrUpdateActivity(info);
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, autoRotate);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void requestedOrientationFollowsTheAutoRotateSetting() throws Exception {
		GameActivity activity = GameHarness.start().activity; // a portrait display
		device(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, 0);
		AutoRotationHandler.manageRotation(activity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
		device(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, 0);
		AutoRotationHandler.manageRotation(activity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		device(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, 1); // the activity watches the setting
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void displayTurnedSidewaysIsReadAsLandscape() throws Exception {
		GameActivity activity = GameHarness.start().activity;
		Display display = activity.getWindowManager().getDefaultDisplay();
		shadowOf(display).setWidth(470); // wider than tall, as in either landscape
		shadowOf(display).setHeight(320);
		shadowOf(display).setRotation(Surface.ROTATION_270);
		device(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, 0);
		AutoRotationHandler.manageRotation(activity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
		shadowOf(display).setRotation(Surface.ROTATION_90);
		device(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, 0);
		AutoRotationHandler.manageRotation(activity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}
}
