// Stand-in for the AppLovin SDK (ad service): the postback service. It POSTs to the URL with HttpURLConnection on a
// background thread and tells the listener, on the main thread, of success (2xx) or failure (the HTTP code, -900 for
// a bad URL, -103 when the request could not be made). s_dispatchedUrls keeps every URL it was given.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLovinPostbackService
{
	public static final List<String> s_dispatchedUrls = Collections.synchronizedList(new ArrayList<String>());

	public void dispatchPostbackAsync(final String url, final AppLovinPostbackListener listener)
	{
		s_dispatchedUrls.add(url);
		new Thread(() -> {
			final int code = post(url);
			if (listener == null)
			{
				return;
			}
			new Handler(Looper.getMainLooper()).post(() -> {
				if (code >= 200 && code < 300)
				{
					listener.onPostbackSuccess(url);
				}
				else
				{
					listener.onPostbackFailure(url, code);
				}
			});
		}).start();
	}

	private static int post(String url)
	{
		try
		{
			URLConnection connection = new URL(url).openConnection();
			if (!(connection instanceof HttpURLConnection))
			{
				return -900;
			}
			HttpURLConnection http = (HttpURLConnection) connection;
			http.setConnectTimeout(10000);
			http.setReadTimeout(10000);
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.getOutputStream().close();
			int code = http.getResponseCode();
			http.disconnect();
			return code;
		}
		catch (MalformedURLException e)
		{
			return -900;
		}
		catch (IOException e)
		{
			return -103;
		}
	}
}
