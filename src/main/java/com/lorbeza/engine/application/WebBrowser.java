/*
 * Shows a web page in a WebView placed over the activity at a given rectangle, and reports
 * navigation to native code through onNavigate and onNavigateError. open builds the view and
 * registers for activity state events. close, setPlacement, refresh and navigate do nothing unless
 * the browser is open, and they post their view work to the UI thread. Links clicked in the page
 * load in the same view and are reported like navigate. If the activity is destroyed while the
 * browser is open, the view is removed and onResume builds a new one at the last URL.
 */
package com.lorbeza.engine.application;

import android.graphics.Color;
import android.graphics.Paint;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility class to add a web view overlay to the window.
 */

public class WebBrowser implements IActivityStateListener
{

	private class WbEventHandler extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true stops WebView from loading the link itself. The view loads it here so
			// the URL can be recorded and reported, and links are ignored once the browser is
			// closed.
			if ((view != null) && m_open)
			{
				Application.trace("WebBrowser.WbEventHandler.shouldOverrideUrlLoading(\"%s\")", url);

				view.loadUrl(url);
				updateTransparency();

				m_url = url;
				onNavigate(m_url);
			}

			return true;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			Application.trace("onReceivedSslError = %s", error.toString());
			// Cancelling stops the page load, and native code gets error code 1.
			handler.cancel();
			onNavigateError(1); //SSL_ERROR
		}
	}

	/**
	 * Placement and transparency from open, kept so that a rebuilt view can be placed the same
	 * way.
	 */
	private class WebViewInfo
	{
		public int x, y, width, height;
		public boolean transparent;

		public WebViewInfo(int x, int y, int width, int height, boolean transparent)
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.transparent = transparent;
		}
	}

	/**
	 * Set at the end of open and cleared on the UI thread by close.
	 */
	private boolean m_open;
	private WbEventHandler m_wbEventHandler;
	private WebView m_view;
	private WebViewInfo m_webViewInfo;
	private String m_url;

	/**
	 * Looked up by reflection, null when not available.
	 * 
	 * @see android.webkit.WebView#setLayerType(int, android.graphics.Paint)
	 */
	final private static Method s_setLayerTypeMethod;

	/**
	 * The parameters used for invoking {@link #s_setLayerTypeMethod}.
	 */
	private static Object[] s_setLayerTypeParameters;

	// Look up setLayerType by reflection
	static
	{
		Method setLayerTypeMethod = null;
		try
		{
			// If the method is not found, the field stays null and transparency uses only the
			// background color.
			setLayerTypeMethod = WebView.class.getMethod("setLayerType", int.class, Paint.class);
		}
		catch (NoSuchMethodException e)
		{
		}
		s_setLayerTypeMethod = setLayerTypeMethod;
		// If we found the method, then prepare the parameters for it
		if (s_setLayerTypeMethod != null)
			s_setLayerTypeParameters = new Object[] { View.LAYER_TYPE_SOFTWARE, null };
		else
			s_setLayerTypeParameters = null;
	}

	public final void open(int x, int y, int width, int height, boolean transparent)
	{
		Application.trace("WebBrowser.open(%d, %d, %d, %d)", x, y, width, height);
		// A second open while already open is ignored, including its new placement values.
		if (!m_open)
		{
			ActivityManager.addActivityStateListener(this);

			m_webViewInfo = new WebViewInfo(x, y, width, height, transparent);

			m_wbEventHandler = new WbEventHandler();
			m_view = new WebView(ActivityManager.getActivity());
			
			open();
			
			m_open = true;
		}
	}
	
	private boolean needToReshow = false;
	private void open() 
	{		
        //allow the browser to zoom out of a rendered web page
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
        {
            m_view.getSettings().setLoadWithOverviewMode(true);
            m_view.getSettings().setUseWideViewPort(true);
            m_view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } 
        else 
        {
            m_view.setInitialScale(100);
        }
				
		ActivityManager.getActivity().addView(m_view, m_webViewInfo.x, m_webViewInfo.y, m_webViewInfo.width, m_webViewInfo.height);
		m_view.setWebViewClient(m_wbEventHandler);
		
		m_view.getSettings().setJavaScriptEnabled(true);

        //allow the window.open() method to be presented to the user to choose
         m_view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
         
         //include build in zoom controls on the browser and enable zoom support
         m_view.getSettings().setBuiltInZoomControls(true);
         
         // Cleared so that onResume builds no further view until the activity is destroyed again.
         needToReshow = false;
	}

	/**
	 * Check if the web view is opened with open and not yet closed with a call to close
	 */
	public final boolean isOpen()
	{
		Application.trace("WebBrowser.isOpen()");
		return m_open;
	}

	public final void close()
	{
		Application.trace("WebBrowser.close()");
		if (m_open)
		{
			ActivityManager.removeActivityStateListener(this);
			// m_open stays true until the posted task runs, so calls made in between still post
			// their own tasks, which find m_view null if they run after it.
			Application.runInUiThread(new Runnable()
			{
				public void run()
				{
					m_open = false;
					if (m_view != null)
					{
						ActivityManager.getActivity().removeView(m_view);
						m_view = null;
					}
				}
			});
		}
	}

	public final void setPlacement(final int x, final int y, final int width, final int height)
	{
		Application.trace("WebBrowser.setPlacement(%d, %d, %d, %d)", x, y, width, height);
		if (m_open)
		{
			Application.runInUiThread(new Runnable()
			{
				public void run()
				{
					if (m_view != null)
						ActivityManager.getActivity().moveView(m_view, x, y, width, height);
				}
			});
		}
	}

	public final void refresh()
	{
		Application.trace("WebBrowser.refresh()");
		if (m_open)
		{
			Application.runInUiThread(new Runnable()
			{
				public void run()
				{
					if (m_view != null)
						m_view.reload();
				}
			});
		}
	}

	public final void navigate(final String url)
	{
		Application.trace("WebBrowser.navigate(\"%s\")", url);
		if (m_open)
		{
			Application.runInUiThread(new Runnable()
			{
				public void run()
				{
					if (m_view != null)
					{
						m_view.loadUrl(url);
						updateTransparency();
					}
				}
			});

			// The URL is recorded and reported at once, before the posted load runs.
			m_url = url;
			onNavigate(m_url);
		}
	}

	public final String getUrl()
	{
		Application.trace("WebBrowser.getUrl()");
		return m_url;
	}

	public final native void onNavigate(String url);

	public final native void onNavigateError(int error);

	public final native void onClose();

	private void updateTransparency()
	{
		// Opaque pages skip this step. Transparent ones get a clear background and a software
		// layer, and any failure of the reflective call is ignored.
		if (m_webViewInfo.transparent)
		{
			m_view.setBackgroundColor(Color.TRANSPARENT);
			if (s_setLayerTypeMethod != null)
			{
				try
				{
					s_setLayerTypeMethod.invoke(m_view, s_setLayerTypeParameters);
				}
				catch (IllegalArgumentException e)
				{
				}
				catch (InvocationTargetException e)
				{
				}
				catch (IllegalAccessException e)
				{
				}
			}
		}
	}

	public void onRecreate()
	{
	}

	public void onResume()
	{
		// Set by onDestroy when the browser was open at that time.
		if (needToReshow)
		{
			// The old view belongs to the destroyed activity: show a new one at the same page
			m_view = new WebView(ActivityManager.getActivity());
			open();
			if (m_url != null)
			{
				m_view.loadUrl(m_url);
				updateTransparency();
			}
		}
	}

	public void onStart()
	{
	}

	public void onRestart()
	{
	}

	public void onPause()
	{

	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
		// The view is removed while m_open stays true, so the next onResume rebuilds it.
		ActivityManager.getActivity().removeView(m_view);
		needToReshow = m_open;
	}
}
