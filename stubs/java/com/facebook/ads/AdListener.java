// Stand-in for the Facebook Audience Network SDK (ad service): told (on the main thread) when an ad is loaded, fails
// or is clicked.
package com.facebook.ads;

public interface AdListener
{
	void onError(Ad ad, AdError error);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);
}
