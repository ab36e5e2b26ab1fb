// Stand-in for the AppLovin SDK (ad service): told when native ads are loaded or failed to load.
package com.applovin.nativeAds;

import java.util.List;

public interface AppLovinNativeAdLoadListener
{
	void onNativeAdsLoaded(List nativeAds);

	void onNativeAdsFailedToLoad(int errorCode);
}
