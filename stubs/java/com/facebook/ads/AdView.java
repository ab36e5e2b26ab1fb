// Stand-in for the Facebook Audience Network SDK (ad service): a banner view. It draws nothing; an ad is always at
// hand, so loadAd reports it loaded (on the main thread). destroy() stops it reporting.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad
{
	private AdListener m_listener;

	public AdView(Context context, String placementId, AdSize adSize)
	{
		super(context);
	}

	public void setAdListener(AdListener listener)
	{
		m_listener = listener;
	}

	public void loadAd()
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if (m_listener != null)
			{
				m_listener.onAdLoaded(this);
			}
		});
	}

	public void destroy()
	{
		m_listener = null;
	}
}
