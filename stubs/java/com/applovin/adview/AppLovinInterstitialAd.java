// Stand-in for the AppLovin SDK (ad service): whether an interstitial is ready, and the dialog that shows it.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd
{
	public static boolean isAdReadyToDisplay(Context context)
	{
		return AppLovinSdk.getInstance(context).getAdService().hasInterstitial();
	}

	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context)
	{
		return new AppLovinInterstitialAdDialog(sdk);
	}
}
