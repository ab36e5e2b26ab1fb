// Stand-in for the AppLovin SDK (ad service): the SDK object, one per process, giving the ad, settings, native ad,
// postback and event services. reset() drops it (for tests).
package com.applovin.sdk;

import android.content.Context;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdService;

/**
 * initializeSdk only creates or returns the shared instance and contacts no server. The real SDK's
 * initialization also talks to AppLovin's servers.
 */
public class AppLovinSdk
{
	private static AppLovinSdk s_instance;

	private Context m_context;
	private final AppLovinAdService m_adService = new AppLovinAdService();
	private final AppLovinSdkSettings m_settings = new AppLovinSdkSettings();
	private final AppLovinNativeAdService m_nativeAdService = new AppLovinNativeAdService(this);
	private final AppLovinPostbackService m_postbackService = new AppLovinPostbackService();
	private final AppLovinEventService m_eventService = new AppLovinEventService();

	public static void initializeSdk(Context context)
	{
		getInstance(context);
	}

	public static synchronized AppLovinSdk getInstance(Context context)
	{
		if (s_instance == null)
		{
			s_instance = new AppLovinSdk();
		}
		s_instance.m_context = context;
		return s_instance;
	}

	public static synchronized void reset()
	{
		s_instance = null;
		AppLovinPostbackService.s_dispatchedUrls.clear();
		AppLovinEventService.s_purchaseIntents.clear();
		AppLovinEventService.s_purchaseParameters.clear();
		AppLovinNativeAd.s_clickedAdIds.clear();
	}

	public Context getContext()
	{
		return m_context;
	}

	public AppLovinAdService getAdService()
	{
		return m_adService;
	}

	public AppLovinSdkSettings getSettings()
	{
		return m_settings;
	}

	public AppLovinNativeAdService getNativeAdService()
	{
		return m_nativeAdService;
	}

	public AppLovinPostbackService getPostbackService()
	{
		return m_postbackService;
	}

	public AppLovinEventService getEventService()
	{
		return m_eventService;
	}
}
