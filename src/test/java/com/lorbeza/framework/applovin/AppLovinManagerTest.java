/*
 * Exercises AppLovinManager against the AppLovin SDK classes under Robolectric. init() starts the
 * game, resets the SDK, initialises a manager and clears Engine, so each test sees only the calls
 * it causes itself. Interstitial and rewarded-video state changes reach Engine as enum ordinals,
 * and native ads reach it with an id that the engine later passes back for clicks and views. Store
 * purchases are tracked as events priced from the store's product data.
 */
package com.lorbeza.framework.applovin;

import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.sdk.AppLovinEventService;
import com.applovin.sdk.AppLovinPostbackService;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.lorbeza.GameHarness;
import com.lorbeza.framework.store.Store;
import com.lorbeza.framework.store.util.IPurchaseListener;
import com.lorbeza.framework.store.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Engine;

import static com.lorbeza.framework.applovin.AppLovinManager.InterstitialState.*;
import static com.lorbeza.framework.applovin.AppLovinManager.ShowVideoState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLovinManagerTest {
	private GameHarness game;

	private AppLovinManager init() {
		game = GameHarness.start();
		AppLovinSdk.reset();
		AppLovinManager lovin = new AppLovinManager();
		lovin.init();
		Engine.clear();
		return lovin;
	}

	/**
	 * Collects args[0] of each recorded AppLovinManager.<name> call and requires args[1] to be 0
	 * in every one of them.
	 */
	private static List<Object> states(String name) {
		List<Object> states = new ArrayList<Object>();
		for (Engine.Call call : Engine.named("AppLovinManager." + name)) {
			assertEquals(0, call.args[1]);
			states.add(call.args[0]);
		}
		return states;
	}

	/**
	 * States reach the engine as ordinals, with the first constant as 0, so expected lists are
	 * built in the same form.
	 */
	private static List<Object> ordinals(Enum<?>... states) {
		List<Object> ordinals = new ArrayList<Object>();
		for (Enum<?> state : states) ordinals.add(state.ordinal());
		return ordinals;
	}

	@Test
	public void interstitialAndRewardedVideoReportTheirStatesOnlyWhenCached() {
		AppLovinManager lovin = init();
		// Showing before anything is cached reports only NotAvailable. Caching then reports
		// PreloadSuccess, and the one show that follows passes through Shown, BeganPlayback,
		// FullPlayback and Hidden.
		lovin.showInterstitial("");
		lovin.cacheInterstitial();
		ShadowLooper.idleMainLooper();
		assertTrue(lovin.isInterstitialCached());
		lovin.showInterstitial("level");
		ShadowLooper.idleMainLooper();
		// Both enums define NotAvailable and PreloadSuccess, so those names are qualified, while
		// the static imports cover the rest.
		assertEquals(ordinals(AppLovinManager.InterstitialState.NotAvailable, AppLovinManager.InterstitialState.PreloadSuccess,
				Shown, BeganPlayback, FullPlayback, Hidden), states("onInterstitialStateChanged"));

		// Rewarded video follows the same pattern: NotAvailable before caching, PreloadSuccess
		// after it, and then Showing, Rewarded and Dismissed.
		lovin.showRewardedVideo(7, "");
		lovin.cacheRewardedVideo();
		ShadowLooper.idleMainLooper();
		assertTrue(lovin.isRewardedVideoCached());
		lovin.showRewardedVideo(7, "shop");
		ShadowLooper.idleMainLooper();
		assertEquals(ordinals(AppLovinManager.ShowVideoState.NotAvailable, AppLovinManager.ShowVideoState.PreloadSuccess,
				Showing, Rewarded, Dismissed), states("onRewardedVideoStatusChanged"));

		AppLovinSdkSettings settings = AppLovinSdk.getInstance(game.activity).getSettings();
		// Enabling pre-caching sets the auto-preload sizes to INTERSTITIAL and the types to
		// REGULAR,REWARD, and disabling it sets both to NONE.
		lovin.setInterstitialPreCachingStatus(true);
		assertEquals("INTERSTITIAL REGULAR,REWARD", settings.getAutoPreloadSizes() + " " + settings.getAutoPreloadTypes());
		lovin.setInterstitialPreCachingStatus(false);
		assertEquals("NONE NONE", settings.getAutoPreloadSizes() + " " + settings.getAutoPreloadTypes());
	}

	@Test
	public void nativeAdIsLoadedWithItsIconAndClickedAndViewedByItsIdOnly() {
		AppLovinManager lovin = init();
		lovin.loadNativeAd();
		ShadowLooper.idleMainLooper();
		Engine.Call loaded = Engine.last("AppLovinManager.onNativeAdLoaded");
		// The ad id is read back from the load callback and reused, so the test needs no fixed id.
		long id = (Long) loaded.args[1];
		// The first three args are the success flag, the id and a title built from that id; args 5
		// and 6 must be non-empty byte arrays.
		assertEquals(Arrays.asList(true, id, "AppLovin native ad " + id), Arrays.asList(loaded.args).subList(0, 3));
		assertTrue(((byte[]) loaded.args[5]).length > 0 && ((byte[]) loaded.args[6]).length > 0);

		// An unknown id (id + 1) is ignored, so only the real id is recorded as clicked and opens
		// the click URL for that id.
		lovin.onNativeAdClicked(id + 1);
		lovin.onNativeAdClicked(id);
		assertEquals(Arrays.asList(id), AppLovinNativeAd.s_clickedAdIds);
		Intent opened = shadowOf(game.activity).getNextStartedActivity();
		assertEquals("https://applovin.com/nativeads/click?ad=" + id, opened.getDataString());

		// Viewing the unknown id still dispatches a postback with an empty URL, and only the real
		// id dispatches its impression URL.
		lovin.onNativeAdViewed(id + 1);
		lovin.onNativeAdViewed(id);
		assertEquals(Arrays.asList("", "https://applovin.com/nativeads/impression?ad=" + id), AppLovinPostbackService.s_dispatchedUrls);
	}

	@Test
	public void storePurchaseIsTrackedWithThePriceTheStoreGaveTheEngine() {
		AppLovinManager lovin = init();
		// A price of 1990000 becomes the amount "1.99" asserted below, which is a division by
		// 1,000,000.
		InAppBillingService.addProduct("gems", "inapp", "Gems", "A bag", 1990000, "EUR");
		Store store = new Store();
		ShadowLooper.idleMainLooper();
		// Refreshing the product data gives the price to the engine. lovin must then appear in
		// IabHelper's static purchase-listener list, which is read by reflection after the store
		// is destroyed.
		store.refreshProductData(new String[] { "gems" });
		ShadowLooper.idleMainLooper();
		store.destroy();
		List<?> told = ReflectionHelpers.getStaticField(IabHelper.class, "s_purchaseListeners");
		assertTrue(told.contains(lovin));

		IPurchaseListener.PurchaseArgs args = new IPurchaseListener.PurchaseArgs();
		args.productId = "gems";
		args.intent = new Intent();
		// A successful purchase tracks the product's amount and currency, and passes on the
		// purchase intent it was given.
		lovin.onPurchaseSuccess(args);
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("amount", "1.99");
		expected.put("currency", "EUR");
		assertEquals(Arrays.asList(expected), AppLovinEventService.s_purchaseParameters);
		assertEquals(Arrays.asList(args.intent), AppLovinEventService.s_purchaseIntents);
	}
}
