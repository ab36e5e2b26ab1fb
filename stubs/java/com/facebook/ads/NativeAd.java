// Stand-in for the Facebook Audience Network SDK (ad service): a native ad. An ad is always at hand: loadAd makes its
// contents from the request (title = the placement id, icon and cover written as small PNG files in the app's cache
// folder, file: URLs; no social context, call to action, body or rating) and reports it loaded on the main thread.
// Once loaded it listens for the local broadcasts "com.facebook.ads.native.impression:<id>" (recorded in
// s_impressions) and "com.facebook.ads.native.click:<id>" (reported to its listener as a click). destroy() stops it reporting.
package com.facebook.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NativeAd implements Ad
{
	public static final List<String> s_impressions = new ArrayList<String>();

	private static final String IMPRESSION_ACTION = "com.facebook.ads.native.impression:";
	private static final String CLICK_ACTION = "com.facebook.ads.native.click:";

	private final Context m_context;
	private final String m_placementId;
	private final String m_id = UUID.randomUUID().toString();
	private AdListener m_listener;
	private boolean m_loaded;
	private Image m_icon;
	private Image m_cover;

	public NativeAd(Context context, String placementId)
	{
		m_context = context;
		m_placementId = placementId;
	}

	public void setAdListener(AdListener listener)
	{
		m_listener = listener;
	}

	/**
	 * Only the listener is dropped, so the receiver stays registered and impressions are still
	 * recorded; the SDK's destroy releases the ad.
	 */
	public void destroy()
	{
		m_listener = null;
	}

	public String getId()
	{
		return m_id;
	}

	public void loadAd()
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			try
			{
				File folder = new File(m_context.getCacheDir(), "fbads");
				folder.mkdirs();
				m_icon = writePng(new File(folder, m_id + "_icon.png"), 32, 32);
				m_cover = writePng(new File(folder, m_id + "_cover.png"), 64, 36);
			}
			catch (IOException e)
			{
				if (m_listener != null)
				{
					m_listener.onError(this, new AdError(2001, e.getMessage()));
				}
				return;
			}
			if (!m_loaded)
			{
				m_loaded = true;
				IntentFilter filter = new IntentFilter(IMPRESSION_ACTION + m_id);
				filter.addAction(CLICK_ACTION + m_id);
				LocalBroadcastManager.getInstance(m_context).registerReceiver(new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						if (intent.getAction().startsWith(IMPRESSION_ACTION))
						{
							s_impressions.add(m_id);
						}
						else if (m_listener != null)
						{
							m_listener.onAdClicked(NativeAd.this);
						}
					}
				}, filter);
			}
			if (m_listener != null)
			{
				m_listener.onAdLoaded(this);
			}
		});
	}

	private static Image writePng(File file, int width, int height) throws IOException
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GRAY);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return new Image(Uri.fromFile(file).toString(), width, height);
	}

	public String getAdTitle()
	{
		return m_loaded ? m_placementId : null;
	}

	public String getAdSocialContext()
	{
		return null;
	}

	public String getAdCallToAction()
	{
		return null;
	}

	public String getAdBody()
	{
		return null;
	}

	public Image getAdIcon()
	{
		return m_icon;
	}

	public Image getAdCoverImage()
	{
		return m_cover;
	}

	public Rating getAdStarRating()
	{
		return null;
	}

	public static class Image
	{
		private final String m_url;
		private final int m_width;
		private final int m_height;

		public Image(String url, int width, int height)
		{
			m_url = url;
			m_width = width;
			m_height = height;
		}

		public String getUrl()
		{
			return m_url;
		}

		public int getWidth()
		{
			return m_width;
		}

		public int getHeight()
		{
			return m_height;
		}
	}

	public static class Rating
	{
		private final double m_value;

		public Rating(double value)
		{
			m_value = value;
		}

		public double getValue()
		{
			return m_value;
		}
	}
}
