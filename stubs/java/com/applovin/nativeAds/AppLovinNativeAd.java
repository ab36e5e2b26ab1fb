// Stand-in for the AppLovin SDK (ad service): a loaded native ad. Text it was not given (caption, call to action,
// description) is empty and its star rating 0. launchClickTarget opens the click URL (ACTION_VIEW) and is recorded in
// s_clickedAdIds.
package com.applovin.nativeAds;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class AppLovinNativeAd
{
	public static final List<Long> s_clickedAdIds = new ArrayList<Long>();

	private final long m_adId;
	private final String m_title;
	private final String m_iconUrl;
	private final String m_imageUrl;
	private final String m_impressionTrackingUrl;
	private final String m_clickUrl;

	public AppLovinNativeAd(long adId, String title, String iconUrl, String imageUrl, String impressionTrackingUrl, String clickUrl)
	{
		m_adId = adId;
		m_title = title;
		m_iconUrl = iconUrl;
		m_imageUrl = imageUrl;
		m_impressionTrackingUrl = impressionTrackingUrl;
		m_clickUrl = clickUrl;
	}

	public long getAdId()
	{
		return m_adId;
	}

	public String getTitle()
	{
		return m_title;
	}

	public String getCaptionText()
	{
		return "";
	}

	public String getCtaText()
	{
		return "";
	}

	public String getDescriptionText()
	{
		return "";
	}

	public float getStarRating()
	{
		return 0f;
	}

	public String getIconUrl()
	{
		return m_iconUrl;
	}

	public String getImageUrl()
	{
		return m_imageUrl;
	}

	public String getImpressionTrackingUrl()
	{
		return m_impressionTrackingUrl;
	}

	public void launchClickTarget(Context context)
	{
		s_clickedAdIds.add(m_adId);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_clickUrl));
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// no browser on the device: the click is still recorded
		}
	}
}
