// Stand-in for the AppLovin SDK (ad service): shows the ready interstitial as a player who watched it and closed it:
// on the main thread, displayed, video began, video ended fully viewed, hidden. With no ready interstitial it does nothing.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog
{
	private final AppLovinSdk m_sdk;
	private AppLovinAdDisplayListener m_displayListener;
	private AppLovinAdClickListener m_clickListener;
	private AppLovinAdVideoPlaybackListener m_playbackListener;

	AppLovinInterstitialAdDialog(AppLovinSdk sdk)
	{
		m_sdk = sdk;
	}

	public void setAdDisplayListener(AppLovinAdDisplayListener listener)
	{
		m_displayListener = listener;
	}

	public void setAdClickListener(AppLovinAdClickListener listener)
	{
		m_clickListener = listener;
	}

	public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener)
	{
		m_playbackListener = listener;
	}

	public void show(String placement)
	{
		show();
	}

	public void show()
	{
		final AppLovinAd ad = m_sdk.getAdService().takeInterstitial();
		if (ad == null)
		{
			return;
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			if (m_displayListener != null)
			{
				m_displayListener.adDisplayed(ad);
			}
			if (m_playbackListener != null)
			{
				m_playbackListener.videoPlaybackBegan(ad);
				m_playbackListener.videoPlaybackEnded(ad, 100.0, true);
			}
			if (m_displayListener != null)
			{
				m_displayListener.adHidden(ad);
			}
		});
	}
}
