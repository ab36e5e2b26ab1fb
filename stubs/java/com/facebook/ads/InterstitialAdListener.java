// Stand-in for the Facebook Audience Network SDK (ad service): also told when an interstitial is displayed and dismissed.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener
{
	void onInterstitialDisplayed(Ad ad);

	void onInterstitialDismissed(Ad ad);
}
