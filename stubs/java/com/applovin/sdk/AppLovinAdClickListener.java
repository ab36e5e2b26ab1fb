// Stand-in for the AppLovin SDK (ad service): told when the player clicks an ad.
package com.applovin.sdk;

public interface AppLovinAdClickListener
{
	void adClicked(AppLovinAd ad);
}
