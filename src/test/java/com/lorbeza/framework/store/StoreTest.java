/*
 * Tests Store against an InAppBillingService whose products, paid flag and call log the tests set
 * and read. startGame runs the game before each test, and destroyStore tears down any store left
 * in StoreBase.s_instance afterwards. Engine callbacks are read from the Engine call log, and buys
 * turns onBuyProduct calls into "uid outcome" strings. A purchase returns through the activity
 * result with request code 10001, which payOnPurchaseScreen plays back. Background billing work
 * posts to the main looper, which awaitPostBack and the polling loops wait on.
 */
package com.lorbeza.framework.store;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.lorbeza.GameHarness;
import com.lorbeza.framework.store.util.IPurchaseListener;
import com.lorbeza.framework.store.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * The ordinal of FAILEDTOBUY is the outcome value the engine receives in onBuyProduct for a
	 * failed purchase.
	 */
	private static final int FAILED = Const.TransactionOutcome.FAILEDTOBUY.ordinal();
	private GameHarness game;

	@Before
	public void startGame() {
		game = GameHarness.start();
	}

	@After
	public void destroyStore() {
		if (StoreBase.s_instance != null) StoreBase.s_instance.destroy();
	}

	private static Store setUpStore() {
		Store store = new Store();
		// Idling the main looper lets setup work posted during construction run. A store used
		// before this idle refuses purchases, as the second test shows.
		ShadowLooper.idleMainLooper();
		return store;
	}

	// "uid outcome" of each onBuyProduct the engine heard.
	private static List<String> buys() {
		List<String> buys = new ArrayList<String>();
		for (Engine.Call call : Engine.named("StoreBase.onBuyProduct")) buys.add(call.args[0] + " " + call.args[1]);
		return buys;
	}

	// Plays the purchase screen returning what the paid billing service answered.
	private void payOnPurchaseScreen() {
		// Request code 10001 and the billing service's last buy result play back what the purchase
		// screen would return.
		shadowOf(game.activity).callOnActivityResult(10001, Activity.RESULT_OK, InAppBillingService.getLastBuyResult());
		ShadowLooper.idleMainLooper();
	}

	// Waits for a background billing thread to post back to the main looper, then runs it.
	private static void awaitPostBack() throws InterruptedException {
		// Waits up to 5 s while the main looper is idle, then runs whatever was posted to it.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void refreshProductDataQueriesTwentyAtATimeAndHandsTheKnownProductsToTheEngine() throws Exception {
		String[] ids = new String[25];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = "p" + i;
			// p22 is never added, so the service knows 24 of the 25 ids. Prices are in micros: p0
			// is 990000, i.e. 0.99, and p20 is 990000 × 21, i.e. 20.79.
			if (i != 22) InAppBillingService.addProduct(ids[i], "inapp", "Title " + i, "Desc " + i, 990000L * (i + 1), "EUR");
		}
		setUpStore().refreshProductData(ids);
		ShadowLooper.idleMainLooper();

		List<String> told = GameHarness.calls();
		told.removeIf(name -> !name.startsWith("StoreBase."));
		// One begin, one add per batch of at most 20 ids (two here), and one finalize.
		assertEquals(Arrays.asList("StoreBase.onBeginRefreshProductData", "StoreBase.onAddRefreshProductData",
				"StoreBase.onAddRefreshProductData", "StoreBase.onFinalizeRefreshProductData"), told);
		// The first query asks for p0 to p19 and the second for p20 to p24, including the unknown
		// p22, which is missing from the result.
		assertTrue(InAppBillingService.getCalls().containsAll(Arrays.asList(
				"getSkuDetails inapp " + String.join(",", Arrays.copyOf(ids, 20)), "getSkuDetails inapp p20,p21,p22,p23,p24")));
		Product[] first = (Product[]) Engine.named("StoreBase.onAddRefreshProductData").get(0).args[0];
		Product[] second = (Product[]) Engine.last("StoreBase.onAddRefreshProductData").args[0];
		assertEquals(20, first.length);
		assertEquals("p0 Title 0 Desc 0 0.99 EUR", first[0].m_uid + " " + first[0].m_name + " " + first[0].m_description
				+ " " + first[0].m_cost + " " + first[0].m_currencyCode);
		assertEquals("p19", first[19].m_uid);
		List<String> rest = new ArrayList<String>();
		for (Product product : second) rest.add(product.m_uid + " " + product.m_cost);
		assertEquals(Arrays.asList("p20 20.79", "p21 21.78", "p23 23.76", "p24 24.75"), rest);
	}

	@Test
	public void buyingBeforeSetupOrUnpaidFailsForEveryProductType() {
		InAppBillingService.addProduct("gem", "inapp", "Gem", "", 990000L, "USD");
		InAppBillingService.addProduct("vip", "subs", "VIP", "", 4990000L, "USD");
		// A store used without idling the looper has not finished setting up.
		Store store = new Store();
		// Before setup, a purchase fails at once and never asks for a buy intent.
		store.buyProduct("gem", Store.STORE_PRODUCT_TYPE_CONSUMABLE);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("gem " + FAILED), buys());
		assertFalse(InAppBillingService.getCalls().contains("getBuyIntent gem inapp"));

		// After setup, an unpaid buy fails for every type. Consumables and non-consumables ask for
		// an inapp buy intent, subscriptions for a subs one.
		store.buyProduct("gem", Store.STORE_PRODUCT_TYPE_CONSUMABLE);
		store.buyProduct("gem", Store.STORE_PRODUCT_TYPE_NON_CONSUMABLE);
		store.buyProduct("vip", Store.STORE_PRODUCT_TYPE_SUBSCRIPTION);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("gem " + FAILED, "gem " + FAILED, "gem " + FAILED, "vip " + FAILED), buys());
		assertTrue(InAppBillingService.getCalls().containsAll(Arrays.asList("getBuyIntent gem inapp", "getBuyIntent vip subs")));
	}

	@Test
	public void paidPurchasesThatDoNotVerifyAreRefusedAndNeverCountAsOwned() throws Exception {
		final List<String> told = new ArrayList<String>();
		// The listener records every successful purchase, and it must stay empty.
		IabHelper.addPurchaseListener(new IPurchaseListener() {
			public void onPurchaseSuccess(PurchaseArgs args) { told.add(args.productId); }
		});
		InAppBillingService.addProduct("gem", "inapp", "Gem", "", 990000L, "USD");
		InAppBillingService.addProduct("vip", "subs", "VIP", "", 4990000L, "USD");
		// With paid set, the service answers buy requests as paid. The test still expects both
		// purchases to fail and nothing to be recorded.
		InAppBillingService.setPaid(true);
		Store store = setUpStore();
		store.buyProduct("gem", Store.STORE_PRODUCT_TYPE_CONSUMABLE);
		payOnPurchaseScreen();
		store.buyProduct("vip", Store.STORE_PRODUCT_TYPE_SUBSCRIPTION);
		payOnPurchaseScreen();
		assertEquals(Arrays.asList("gem " + FAILED, "vip " + FAILED), buys());
		assertTrue(told.isEmpty());

		// isProductOwned answers asynchronously, so the loop polls until the engine has been told.
		// vip is reported as not owned.
		store.isProductOwned("vip", Store.STORE_PRODUCT_TYPE_SUBSCRIPTION);
		for (int i = 0; i < 500 && Engine.last("StoreBase.onIsProductOwned") == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("[vip, false]", Arrays.toString(Engine.last("StoreBase.onIsProductOwned").args));

		// productsInitialized reads both purchase lists in the background. It consumes nothing and
		// reports no new purchases, so buys stays at two.
		store.productsInitialized();
		ShadowLooper.idleMainLooper();
		awaitPostBack();
		// mHelper is a static field read by reflection to check that no asynchronous billing work
		// is left running.
		IabHelper helper = ReflectionHelpers.getStaticField(Store.class, "mHelper");
		assertFalse(helper.isAsyncInProgress());
		List<String> billing = InAppBillingService.getCalls();
		assertTrue(billing.contains("getPurchases subs") && billing.contains("getPurchases inapp"));
		for (String call : billing) assertFalse(call, call.startsWith("consumePurchase"));
		assertEquals(2, buys().size());
	}

	@Test
	public void destroyUnbindsBillingAndLetsANewStoreBeSetUp() {
		setUpStore().destroy();
		// Destroying the store unbinds its one billing connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

		// A store made after destroy sets up again: an unpaid buy asks for a buy intent and fails.
		Store again = setUpStore();
		again.buyProduct("gem", Store.STORE_PRODUCT_TYPE_NON_CONSUMABLE);
		ShadowLooper.idleMainLooper();
		assertTrue(InAppBillingService.getCalls().contains("getBuyIntent gem inapp"));
		assertEquals(Arrays.asList("gem " + FAILED), buys());
	}
}
