// Stand-in for Google Play services (common): ConnectionResult, why a GoogleApiClient could not connect. For SIGN_IN_REQUIRED
// and RESOLUTION_REQUIRED, startResolutionForResult starts Play services' sign-in screen (the service's and the player's part)
// for result: an Intent with action GoogleApiClient.ACTION_SIGN_IN.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public final class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int RESOLUTION_REQUIRED = 6;

	private final int m_errorCode;

	public ConnectionResult(int errorCode)
	{
		m_errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return m_errorCode;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		if (m_errorCode == SIGN_IN_REQUIRED || m_errorCode == RESOLUTION_REQUIRED)
		{
			// This starts a plain Intent. Play services starts the resolution's PendingIntent with
			// startIntentSenderForResult.
			activity.startActivityForResult(new Intent(GoogleApiClient.ACTION_SIGN_IN), requestCode);
		}
	}

	@Override
	public String toString()
	{
		return "ConnectionResult{errorCode=" + m_errorCode + "}";
	}
}
