// Stand-in for the AppLovin SDK (ad service): told when an ad load succeeds or fails.
package com.applovin.sdk;

public interface AppLovinAdLoadListener
{
	void adReceived(AppLovinAd ad);

	void failedToReceiveAd(int errorCode);
}
