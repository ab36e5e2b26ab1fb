// Stand-in for the AppLovin SDK (ad service): the rewarded video. A preload succeeds (told on the main thread) and the
// video is then ready until shown. Showing it plays it as a player who watched it and closed it: displayed, video began,
// video ended fully viewed, reward verified (an empty response: no reward server here), hidden. The user id is kept.
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial
{
	private AppLovinAd m_ad;
	private String m_userIdentifier;

	public static AppLovinIncentivizedInterstitial create(Context context)
	{
		return new AppLovinIncentivizedInterstitial();
	}

	public void preload(final AppLovinAdLoadListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			AppLovinAd ad = new AppLovinAd();
			synchronized (this)
			{
				m_ad = ad;
			}
			if (listener != null)
			{
				listener.adReceived(ad);
			}
		});
	}

	public synchronized boolean isAdReadyToDisplay()
	{
		return m_ad != null;
	}

	public void setUserIdentifier(String userIdentifier)
	{
		m_userIdentifier = userIdentifier;
	}

	public void show(Activity activity, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener playbackListener,
			AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener)
	{
		show(activity, null, rewardListener, playbackListener, displayListener, clickListener);
	}

	public void show(Activity activity, String placement, final AppLovinAdRewardListener rewardListener,
			final AppLovinAdVideoPlaybackListener playbackListener, final AppLovinAdDisplayListener displayListener,
			AppLovinAdClickListener clickListener)
	{
		final AppLovinAd ad;
		synchronized (this)
		{
			ad = m_ad;
			m_ad = null;
		}
		if (ad == null)
		{
			return;
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			if (displayListener != null)
			{
				displayListener.adDisplayed(ad);
			}
			if (playbackListener != null)
			{
				playbackListener.videoPlaybackBegan(ad);
				playbackListener.videoPlaybackEnded(ad, 100.0, true);
			}
			if (rewardListener != null)
			{
				rewardListener.userRewardVerified(ad, new HashMap<String, String>());
			}
			if (displayListener != null)
			{
				displayListener.adHidden(ad);
			}
		});
	}
}
