// Stand-in for the Tapjoy SDK (ad service): a placement. Content is always at hand: once the SDK is connected,
// requestContent reports success (content available) then content ready, and the content is ready until shown
// (before connecting it reports a failure). Showing ready content reports it shown then dismissed, as a player who
// watched it and closed it. All reports on the main thread.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement
{
	private final String m_name;
	private final TJPlacementListener m_listener;
	private boolean m_contentAvailable;
	private boolean m_contentReady;

	public TJPlacement(Context context, String name, TJPlacementListener listener)
	{
		m_name = name;
		m_listener = listener;
	}

	public String getName()
	{
		return m_name;
	}

	public void requestContent()
	{
		final boolean connected = Tapjoy.isConnected();
		post(() -> {
			if (!connected)
			{
				if (m_listener != null)
				{
					m_listener.onRequestFailure(this, new TJError());
				}
				return;
			}
			m_contentAvailable = true;
			if (m_listener != null)
			{
				m_listener.onRequestSuccess(this);
			}
			m_contentReady = true;
			if (m_listener != null)
			{
				m_listener.onContentReady(this);
			}
		});
	}

	public boolean isContentAvailable()
	{
		return m_contentAvailable;
	}

	public boolean isContentReady()
	{
		return m_contentReady;
	}

	public void showContent()
	{
		if (!m_contentReady)
		{
			return;
		}
		m_contentReady = false;
		m_contentAvailable = false;
		post(() -> {
			if (m_listener != null)
			{
				m_listener.onContentShow(this);
				m_listener.onContentDismiss(this);
			}
		});
	}

	private static void post(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
