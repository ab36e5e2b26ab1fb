// Stand-in for the AppLovin SDK (ad service): the ad size asked for (only the interstitial size is used).
package com.applovin.sdk;

public final class AppLovinAdSize
{
	public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();

	private AppLovinAdSize()
	{
	}
}
