// Stand-in for the Chartboost SDK (ad service): in-play ads. Once started, caching one for a location succeeds (told on
// the main thread); getInPlay hands out the cached ad (or null) and it is no longer cached. Its app name is the location
// and its icon a small bitmap. Shows and clicks are recorded (by location) in s_shown and s_clicked.
package com.chartboost.sdk.InPlay;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CBInPlay
{
	public static final Map<String, CBInPlay> s_cached = new HashMap<String, CBInPlay>();
	public static final List<String> s_shown = new ArrayList<String>();
	public static final List<String> s_clicked = new ArrayList<String>();

	private final String m_location;
	private final Bitmap m_appIcon;

	private CBInPlay(String location)
	{
		m_location = location;
		m_appIcon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		m_appIcon.eraseColor(Color.GREEN);
	}

	public static void cacheInPlay(final String location)
	{
		final ChartboostDelegate delegate = Chartboost.getDelegate();
		final boolean started = Chartboost.isStarted();
		Chartboost.post(() -> {
			if (!started)
			{
				if (delegate != null)
				{
					delegate.didFailToLoadInPlay(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
				}
				return;
			}
			synchronized (s_cached)
			{
				s_cached.put(location, new CBInPlay(location));
			}
			if (delegate != null)
			{
				delegate.didCacheInPlay(location);
			}
		});
	}

	public static CBInPlay getInPlay(String location)
	{
		synchronized (s_cached)
		{
			return s_cached.remove(location);
		}
	}

	public Bitmap getAppIcon()
	{
		return m_appIcon;
	}

	public String getAppName()
	{
		return m_location;
	}

	public void show()
	{
		s_shown.add(m_location);
	}

	public void click()
	{
		s_clicked.add(m_location);
	}
}
