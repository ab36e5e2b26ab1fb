// Stand-in for the AppLovin SDK (ad service): loads interstitials. An ad is always at hand, so a load succeeds (told on
// the main thread) and the interstitial stays ready until a dialog shows it.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService
{
	private AppLovinAd m_interstitial;

	/**
	 * The size is ignored, unlike the SDK, which loads an ad of that size.
	 */
	public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			AppLovinAd ad = new AppLovinAd();
			synchronized (this)
			{
				m_interstitial = ad;
			}
			if (listener != null)
			{
				listener.adReceived(ad);
			}
		});
	}

	// Used by the interstitial stand-ins: whether an interstitial is ready, and taking it to show it.
	public synchronized boolean hasInterstitial()
	{
		return m_interstitial != null;
	}

	public synchronized AppLovinAd takeInterstitial()
	{
		AppLovinAd ad = m_interstitial;
		m_interstitial = null;
		return ad;
	}
}
