// Stand-in for Google Play services (games): Games, the games API a GoogleApiClient is built with, its achievements and the
// signed-in player's account name (IllegalStateException when the client is not connected).
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;

public final class Games
{
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
	public static final Achievements Achievements = new Achievements();

	public static String getCurrentAccountName(GoogleApiClient client)
	{
		if (!client.isConnected())
		{
			throw new IllegalStateException("GoogleApiClient must be connected.");
		}
		return GoogleApiClient.getSignedInAccountName();
	}
}
