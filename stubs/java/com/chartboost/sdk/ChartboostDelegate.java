// Stand-in for the Chartboost SDK (ad service): the delegate told of interstitial and in-play events (on the main thread).
// Every method does nothing by default; requests and displays are allowed by default.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate
{
	public boolean shouldRequestInterstitial(String location)
	{
		return true;
	}

	public boolean shouldDisplayInterstitial(String location)
	{
		return true;
	}

	public void didCacheInterstitial(String location)
	{
	}

	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
	{
	}

	public void didDismissInterstitial(String location)
	{
	}

	public void didCloseInterstitial(String location)
	{
	}

	public void didClickInterstitial(String location)
	{
	}

	public void didFailToRecordClick(String uri, CBError.CBClickError error)
	{
	}

	public void didCacheInPlay(String location)
	{
	}

	public void didFailToLoadInPlay(String location, CBError.CBImpressionError error)
	{
	}
}
