// Stand-in for Google Play services (auth): GoogleAuthUtil.getToken gives a made-up OAuth token for the account signed in on
// the device's Play services (GoogleApiClient.signIn), GoogleAuthException for any other account or none.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil
{
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException
	{
		if (accountName == null || !accountName.equals(GoogleApiClient.getSignedInAccountName()))
		{
			throw new GoogleAuthException("No signed-in account " + accountName);
		}
		return UUID.randomUUID().toString();
	}
}
