/*
 * Walks FacebookAdsManager through a banner, an interstitial and a native ad on a started game. It
 * checks the layout added to the activity's root, the callback codes sent to Engine, and that the
 * container leaves the root when the activity is destroyed. configure(true, hash) registers the
 * hash as a test device, and Engine is cleared afterwards so that only ad callbacks are counted.
 */
package com.lorbeza.framework.facebookads;

import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdsManagerTest {
	@Test
	public void bannerInterstitialAndNativeAdReportToTheEngineAndGoWithTheActivity() {
		GameHarness game = GameHarness.start();
		AdSettings.s_testDevices.clear();
		NativeAd.s_impressions.clear();
		FacebookAdsManager ads = new FacebookAdsManager();
		ads.configure(true, "device-hash");
		assertEquals(Arrays.asList("device-hash"), AdSettings.s_testDevices);
		Engine.clear();

		// Preparing twice still leaves one banner in the container. It is aligned to the parent's
		// bottom and stays hidden until showBanner is called.
		ads.prepareBanner("banner");
		ads.prepareBanner("banner");
		ShadowLooper.idleMainLooper();
		// Private fields are read by reflection to reach the manager's container and the
		// activity's root layout.
		RelativeLayout container = ReflectionHelpers.getField(ads, "m_container");
		RelativeLayout root = ReflectionHelpers.getField(game.activity, "m_rootLayout");
		assertSame(root, container.getParent());
		assertEquals(1, container.getChildCount());
		assertEquals(RelativeLayout.TRUE,
				((RelativeLayout.LayoutParams) container.getChildAt(0).getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(View.GONE, container.getVisibility());
		ads.showBanner();
		assertEquals(View.VISIBLE, container.getVisibility());
		ads.hideBanner();
		assertEquals(View.GONE, container.getVisibility());

		ads.prepareInterstitial("inter");
		ShadowLooper.idleMainLooper();
		ads.showInterstitial();
		ShadowLooper.idleMainLooper();
		// Preparing and showing the interstitial sends codes 0, 2, 3 and 4 in that order, each
		// with an empty second argument.
		assertEquals("[FacebookAdsManager.callback(0, ), FacebookAdsManager.callback(2, ), FacebookAdsManager.callback(3, ), "
				+ "FacebookAdsManager.callback(4, )]", Engine.named("FacebookAdsManager.callback").toString());
		Engine.clear();

		ads.loadNativeAd("native");
		ShadowLooper.idleMainLooper();
		ads.showNativeAd();
		ads.clickNativeAd();
		ShadowLooper.idleMainLooper();
		Object[] a = Engine.last("FacebookAdsManager.nativeAdLoaded").args;
		// args 0 to 3 are the placement and three empty strings. 36 and 64 follow the cover path
		// in arg 4, 32 and 32 follow the icon path in arg 7, and arg 10 is 0.0.
		assertEquals(Arrays.asList("native", "", "", "", 36, 64, 32, 32, 0.0), Arrays.asList(a[0], a[1], a[2], a[3], a[5], a[6], a[8], a[9], a[10]));
		assertTrue(((String) a[4]).endsWith("_cover.png") && ((String) a[7]).endsWith("_icon.png"));
		NativeAd shown = ReflectionHelpers.getField(ads, "m_nativeAd");
		// Showing records one impression for the loaded ad's id, and no callback follows either
		// the show or the click.
		assertEquals(Arrays.asList(shown.getId()), NativeAd.s_impressions);
		assertNull(Engine.last("FacebookAdsManager.callback"));

		// Finishing and destroying the activity removes the container from the root layout.
		game.activity.finish();
		game.controller.destroy();
		assertNull(container.getParent());
	}
}
