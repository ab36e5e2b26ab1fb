// Stand-in for the Facebook Audience Network SDK (ad service): an interstitial. loadAd reports it loaded and it is then
// ready until shown; show() on a ready ad reports it displayed then dismissed, as a player who watched it and closed it
// (all on the main thread), and answers whether it showed. destroy() stops it reporting.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad
{
	private InterstitialAdListener m_listener;
	private boolean m_loaded;

	public InterstitialAd(Context context, String placementId)
	{
	}

	public void setAdListener(InterstitialAdListener listener)
	{
		m_listener = listener;
	}

	public void loadAd()
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			m_loaded = true;
			if (m_listener != null)
			{
				m_listener.onAdLoaded(this);
			}
		});
	}

	public boolean show()
	{
		if (!m_loaded)
		{
			return false;
		}
		m_loaded = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (m_listener != null)
			{
				m_listener.onInterstitialDisplayed(this);
				m_listener.onInterstitialDismissed(this);
			}
		});
		return true;
	}

	public void destroy()
	{
		m_listener = null;
		m_loaded = false;
	}
}
