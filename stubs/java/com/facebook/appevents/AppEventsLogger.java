// Stand-in for the Facebook SDK (sign-in / social service): AppEventsLogger's app activation, which only keeps whether the
// app is active and the application id it was last activated with.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger
{
	private static volatile boolean s_active;
	private static volatile String s_applicationId;

	public static void activateApp(Context context)
	{
		// The id stays as it was; the SDK takes it from the manifest.
		s_active = true;
	}

	public static void activateApp(Context context, String applicationId)
	{
		s_applicationId = applicationId;
		s_active = true;
	}

	public static void deactivateApp(Context context)
	{
		s_active = false;
	}

	public static boolean isActive()
	{
		return s_active;
	}

	public static String getApplicationId()
	{
		return s_applicationId;
	}
}
