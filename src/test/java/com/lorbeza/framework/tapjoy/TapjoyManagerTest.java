/*
 * Robolectric tests that drive TapjoyManager against the Tapjoy class and check what it reports to
 * the engine. Each test starts a GameHarness, then builds a manager through init, which resets
 * Tapjoy's recorded state first. calls() reads and clears the engine's call log, so each assertion
 * sees only the calls made since the one before. The connection completes only when the main
 * looper is idled, so where idleMainLooper is called decides whether placements cache and show or
 * fail.
 */
package com.lorbeza.framework.tapjoy;

import com.lorbeza.GameHarness;
import com.lorbeza.framework.store.util.IPurchaseListener;
import com.lorbeza.framework.store.util.IabHelper;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TapjoyManagerTest {
	private static String calls() {
		List<String> calls = new ArrayList<String>();
		for (Engine.Call call : Engine.calls.toArray(new Engine.Call[0])) {
			// "TapjoyManager." is 14 characters, so substring(14) drops that prefix, leaving e.g.
			// "onConnection(true)", as the expected strings show.
			if (call.name.startsWith("TapjoyManager.")) calls.add(call.toString().substring(14));
		}
		Engine.clear();
		return calls.toString();
	}

	private static TapjoyManager init(boolean isGoogle) {
		// Resetting first keeps connect flags and lifecycle records from an earlier manager out of
		// this test's assertions.
		Tapjoy.reset();
		TapjoyManager tapjoy = new TapjoyManager();
		tapjoy.init(isGoogle);
		return tapjoy;
	}

	@Test
	public void placementIsCachedAndShownOnceConnected() {
		GameHarness game = GameHarness.start();
		TapjoyManager tapjoy = init(true);
		tapjoy.cachePlacement("offers");
		tapjoy.showPlacement("offers");
		// Before the looper runs, the connection is not done: caching reports false and showing
		// fails.
		assertEquals("[onPlacementCached(offers, false), onPlacementError()]", calls());
		ShadowLooper.idleMainLooper();
		assertEquals("[onConnection(true)]", calls());
		assertEquals("value-of-tapjoy api key", Tapjoy.s_apiKey);
		assertEquals("value-of-tapjoy gcm sender", Tapjoy.s_gcmSender);
		assertEquals("false", Tapjoy.s_connectFlags.get("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK"));

		tapjoy.cachePlacement("offers");
		ShadowLooper.idleMainLooper();
		tapjoy.showPlacement("video");
		tapjoy.showPlacement("offers");
		ShadowLooper.idleMainLooper();
		tapjoy.showPlacement("offers");
		// Once connected, caching succeeds; "video" was never cached, so it errors; "offers" shows
		// and closes after idling, and a second show errors because that cache was used up.
		assertEquals("[onPlacementCached(offers, true), onPlacementError(), onPlacementWillShow(), onPlacementClosed(), "
				+ "onPlacementError()]", calls());

		TJPlacement placement = new TJPlacement(game.activity, "offers", tapjoy);
		tapjoy.onRewardRequest(placement, null, "gold", 5);
		tapjoy.onPurchaseRequest(placement, null, "gems");
		assertEquals("[onRewardRequest(offers, gold, 5), onInAppPromotionClicked(offers, gems)]", calls());

		game.controller.pause().stop();
		assertEquals(Arrays.asList("onActivityStop"), Tapjoy.s_lifecycle);
	}

	@Test
	public void storePurchaseIsTrackedOnGoogleBuildsOnly() {
		GameHarness.start();
		List<?> told = ReflectionHelpers.getStaticField(IabHelper.class, "s_purchaseListeners");
		TapjoyManager other = init(false);
		assertEquals("true", Tapjoy.s_connectFlags.get("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK"));
		assertFalse(told.contains(other));
		TapjoyManager tapjoy = init(true);
		assertTrue(told.contains(tapjoy));

		IPurchaseListener.PurchaseArgs args = new IPurchaseListener.PurchaseArgs();
		args.response = "{\"productId\":\"gems\"}";
		args.purchaseData = "{\"orderId\":\"1\"}";
		args.dataSignature = "sig";
		tapjoy.onPurchaseSuccess(args);
		// The purchase is recorded as response, purchase data, signature and a null fourth value.
		assertEquals(Arrays.asList(args.response, args.purchaseData, args.dataSignature, null), Arrays.asList(Tapjoy.s_purchases.get(0)));
	}
}
