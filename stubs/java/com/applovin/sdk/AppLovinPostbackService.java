// Stand-in for the AppLovin SDK (ad service): the postback service. It opens no connection: s_dispatchedUrls keeps
// every URL it was given, and the listener is told on the main thread of success for a well-formed http(s) URL, of
// failure (-900) for any other.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLovinPostbackService
{
	public static final List<String> s_dispatchedUrls = Collections.synchronizedList(new ArrayList<String>());

	public void dispatchPostbackAsync(final String url, final AppLovinPostbackListener listener)
	{
		s_dispatchedUrls.add(url);
		if (listener == null)
		{
			return;
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			if (isHttpUrl(url))
			{
				listener.onPostbackSuccess(url);
			}
			else
			{
				listener.onPostbackFailure(url, -900);
			}
		});
	}

	private static boolean isHttpUrl(String url)
	{
		try
		{
			String protocol = new URL(url).getProtocol();
			return protocol.equals("http") || protocol.equals("https");
		}
		catch (MalformedURLException e)
		{
			return false;
		}
	}
}
