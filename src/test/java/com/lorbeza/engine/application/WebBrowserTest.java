/*
 * Drives WebBrowser's WebView overlay. Opening places the view at the given margins and size.
 * navigate and intercepted links load pages and report each URL through onNavigate. An SSL error
 * is reported and its load cancelled, refresh and setPlacement take effect, and after close every
 * call is ignored. A second test recreates the activity and expects the browser's view to belong
 * to the new activity and its root layout with the page kept.
 */
package com.lorbeza.engine.application;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
	/**
	 * Joins the first argument of every recorded onNavigate call with spaces, giving a list of
	 * navigated URLs in order.
	 */
	private static String navigations() {
		StringBuilder urls = new StringBuilder();
		for (Engine.Call call : Engine.named("WebBrowser.onNavigate")) urls.append(call.args[0]).append(' ');
		return urls.toString().trim();
	}

	/**
	 * Reads the view's RelativeLayout margins and size as "left top width height".
	 */
	private static String placement(WebView view) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
		return p.leftMargin + " " + p.topMargin + " " + p.width + " " + p.height;
	}

	@Test
	public void browserOverlayNavigatesFollowsLinksReportsSslErrorsAndCloses() {
		GameHarness.start();
		WebBrowser browser = new WebBrowser();
		// The view is placed at margins 10,20 with size 300×200, matching the first four
		// arguments.
		browser.open(10, 20, 300, 200, true);
		WebView view = ReflectionHelpers.getField(browser, "m_view");
		assertEquals("10 20 300 200", placement(view));
		assertTrue(browser.isOpen());

		browser.navigate("http://a.test/");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://a.test/", shadowOf(view).getLastLoadedUrl());
		// After navigating, the view's background color is 0.
		assertEquals(0, shadowOf(view).getBackgroundColor());
		WebViewClient client = shadowOf(view).getWebViewClient();
		// The client returns true and loads the link in the same view itself. The link is reported
		// through onNavigate like a direct navigate.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://a.test/link"));
		assertEquals("http://a.test/link", shadowOf(view).getLastLoadedUrl());
		assertEquals("http://a.test/ http://a.test/link", navigations());
		assertEquals("http://a.test/link", browser.getUrl());

		SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
		client.onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://a.test/"));
		// The SSL error is reported to the engine with 1 as its first argument, and the handler is
		// cancelled rather than told to proceed.
		assertEquals(1, Engine.last("WebBrowser.onNavigateError").args[0]);
		assertTrue(shadowOf(handler).wasCancelCalled());

		browser.refresh();
		browser.setPlacement(5, 6, 70, 80);
		// refresh and setPlacement take effect only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(view).getReloadInvocations());
		assertEquals("5 6 70 80", placement(view));

		browser.close();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(browser.isOpen());
		assertNull(view.getParent());
		// After close, navigate, refresh, setPlacement and link interception change nothing: the
		// navigation list, the reload count of 1 and the 5 6 70 80 placement stay as they were.
		browser.navigate("http://b.test/");
		browser.refresh();
		browser.setPlacement(0, 0, 1, 1);
		client.shouldOverrideUrlLoading(view, "http://b.test/link");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://a.test/ http://a.test/link", navigations());
		assertEquals(1, shadowOf(view).getReloadInvocations());
		assertEquals("5 6 70 80", placement(view));
	}

	@Test
	public void openBrowserIsShownAgainInTheRecreatedActivity() {
		GameHarness game = GameHarness.start();
		WebBrowser browser = new WebBrowser();
		browser.open(0, 0, 100, 100, false);
		browser.navigate("http://a.test/");
		shadowOf(Looper.getMainLooper()).idle();
		// recreate() replaces the activity with a new instance while the WebBrowser object
		// survives.
		game.controller.recreate();
		assertNotSame(game.activity, game.controller.get());
		WebView view = ReflectionHelpers.getField(browser, "m_view");
		assertSame(game.controller.get(), view.getContext());
		// The view's parent must be the new activity's m_rootLayout, read by reflection.
		assertSame(ReflectionHelpers.getField(game.controller.get(), "m_rootLayout"), view.getParent());
		assertEquals("http://a.test/", shadowOf(view).getLastLoadedUrl());
	}
}
