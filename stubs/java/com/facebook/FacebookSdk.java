// Stand-in for the Facebook SDK (sign-in / social service): FacebookSdk.sdkInitialize, which only keeps that it was called.
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
	private static volatile Context s_context;

	public static void sdkInitialize(Context context)
	{
		s_context = context;
	}

	public static boolean isInitialized()
	{
		return s_context != null;
	}
}
