// Stand-in for the Chartboost SDK (ad service). startWithAppId keeps the app id and signature; lifecycle calls are
// recorded in s_lifecycle. An ad is always at hand: once started, caching an interstitial succeeds (told on the main
// thread) and it is then ready until shown. Showing it reports it dismissed and closed, as a player who watched it and
// closed it; onBackPressed closes a shown interstitial at once. Auto-cache and video prefetch settings are kept.
// reset() forgets everything (for tests).
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.InPlay.CBInPlay;
import com.chartboost.sdk.Model.CBError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All state sits in static fields and nothing contacts a server. startWithAppId only stores its
 * arguments, lifecycle calls only log their names and no interstitial is ever drawn, whereas the
 * SDK opens a session, loads ads over the network and can fail to find one.
 */
public class Chartboost
{
	public static String s_appId;
	public static String s_appSignature;
	public static boolean s_started;
	public static boolean s_autoCacheAds = true;
	public static boolean s_shouldPrefetchVideoContent = true;
	public static final List<String> s_lifecycle = new ArrayList<String>();

	private static ChartboostDelegate s_delegate;
	private static final Set<String> s_cachedInterstitials = new HashSet<String>();
	private static String s_shownInterstitial;

	public static synchronized void reset()
	{
		s_appId = null;
		s_appSignature = null;
		s_started = false;
		s_autoCacheAds = true;
		s_shouldPrefetchVideoContent = true;
		s_lifecycle.clear();
		s_delegate = null;
		s_cachedInterstitials.clear();
		s_shownInterstitial = null;
		CBInPlay.s_cached.clear();
		CBInPlay.s_shown.clear();
		CBInPlay.s_clicked.clear();
	}

	public static synchronized void startWithAppId(Activity activity, String appId, String appSignature)
	{
		s_appId = appId;
		s_appSignature = appSignature;
		s_started = true;
	}

	public static boolean isStarted()
	{
		return s_started;
	}

	public static void setDelegate(ChartboostDelegate delegate)
	{
		s_delegate = delegate;
	}

	public static ChartboostDelegate getDelegate()
	{
		return s_delegate;
	}

	public static void setAutoCacheAds(boolean autoCache)
	{
		s_autoCacheAds = autoCache;
	}

	public static void setShouldPrefetchVideoContent(boolean prefetch)
	{
		s_shouldPrefetchVideoContent = prefetch;
	}

	public static void onCreate(Activity activity)
	{
		s_lifecycle.add("onCreate");
	}

	public static void onStart(Activity activity)
	{
		s_lifecycle.add("onStart");
	}

	public static void onResume(Activity activity)
	{
		s_lifecycle.add("onResume");
	}

	public static void onPause(Activity activity)
	{
		s_lifecycle.add("onPause");
	}

	public static void onStop(Activity activity)
	{
		s_lifecycle.add("onStop");
	}

	public static void onDestroy(Activity activity)
	{
		s_lifecycle.add("onDestroy");
	}

	/**
	 * This fails only when the session was not started. The SDK can also report a load failure
	 * when it has no ad for the location.
	 */
	public static void cacheInterstitial(final String location)
	{
		final ChartboostDelegate delegate = s_delegate;
		if (delegate != null && !delegate.shouldRequestInterstitial(location))
		{
			return;
		}
		final boolean started = isStarted();
		post(() -> {
			if (!started)
			{
				if (delegate != null)
				{
					delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
				}
				return;
			}
			synchronized (Chartboost.class)
			{
				s_cachedInterstitials.add(location);
			}
			if (delegate != null)
			{
				delegate.didCacheInterstitial(location);
			}
		});
	}

	public static synchronized boolean hasInterstitial(String location)
	{
		return s_cachedInterstitials.contains(location);
	}

	public static void showInterstitial(String location)
	{
		ChartboostDelegate delegate = s_delegate;
		synchronized (Chartboost.class)
		{
			if (!s_cachedInterstitials.contains(location) || (delegate != null && !delegate.shouldDisplayInterstitial(location)))
			{
				return;
			}
			s_cachedInterstitials.remove(location);
			s_shownInterstitial = location;
		}
		post(() -> closeInterstitial());
	}

	public static boolean onBackPressed()
	{
		return closeInterstitial();
	}

	private static boolean closeInterstitial()
	{
		final String location;
		synchronized (Chartboost.class)
		{
			location = s_shownInterstitial;
			s_shownInterstitial = null;
		}
		if (location == null)
		{
			return false;
		}
		final ChartboostDelegate delegate = s_delegate;
		if (delegate != null)
		{
			post(() -> {
				delegate.didDismissInterstitial(location);
				delegate.didCloseInterstitial(location);
			});
		}
		return true;
	}

	public static void post(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
