// Stand-in for the AppLovin SDK (ad service): told when an ad's video starts and ends.
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener
{
	void videoPlaybackBegan(AppLovinAd ad);

	void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean wasFullyViewed);
}
