/*
 * Checks that ChartboostManager starts Chartboost with keys taken from the engine and mirrors the
 * activity lifecycle into it. It also checks that the manager forwards interstitial and in-play
 * results to Engine only once something has been cached. startSession() clears Engine after
 * starting, and calls() drops the Application.isDebug queries, so the expected strings list only
 * callbacks.
 */
package com.lorbeza.framework.chartboost;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.InPlay.CBInPlay;
import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChartboostManagerTest {
	private GameHarness game;

	private ChartboostManager startSession() {
		game = GameHarness.start();
		Chartboost.reset();
		ChartboostManager manager = new ChartboostManager();
		manager.startSession();
		Engine.clear();
		return manager;
	}

	private static String calls() {
		List<Engine.Call> calls = new ArrayList<Engine.Call>(Engine.calls);
		calls.removeAll(Engine.named("Application.isDebug"));
		return calls.toString();
	}

	@Test
	public void sessionStartsWithTheEngineKeysAndInterstitialIsShownOnlyOnceCached() {
		ChartboostManager manager = startSession();
		// The app id and signature are the values the harness gives for those engine keys.
		assertEquals("value-of-chartboost app id", Chartboost.s_appId);
		assertEquals("value-of-chartboost signature", Chartboost.s_appSignature);
		assertEquals(Arrays.asList("onCreate", "onResume", "onStart"), Chartboost.s_lifecycle);

		// Showing before caching produces no callback at all. After caching, the show reports a
		// cache success followed by a close with false.
		manager.showInterstitial("menu");
		ShadowLooper.idleMainLooper();
		assertEquals("[]", calls());
		manager.cacheInterstitial("menu");
		ShadowLooper.idleMainLooper();
		assertTrue(manager.hasCachedInterstitial("menu"));
		manager.showInterstitial("menu");
		ShadowLooper.idleMainLooper();
		assertEquals("[ChartboostManager.onDidCacheInterstitial(true), ChartboostManager.onInterstitialClosed(false)]",
				calls());

		// Pausing and stopping the activity appends onPause and onStop to Chartboost's lifecycle
		// record.
		game.controller.pause().stop();
		assertEquals(Arrays.asList("onCreate", "onResume", "onStart", "onPause", "onStop"), Chartboost.s_lifecycle);
	}

	@Test
	public void inPlayIsHandedToTheEngineWithItsIconOnceCached() {
		ChartboostManager manager = startSession();
		// Before caching, get reports only onGetInPlayVoid, and show and click record nothing.
		manager.getInPlay("hud");
		manager.showInPlay();
		manager.clickInPlay();
		assertEquals("[ChartboostManager.onGetInPlayVoid()]", calls());

		manager.cacheInPlay("hud");
		ShadowLooper.idleMainLooper();
		manager.getInPlay("hud");
		assertEquals(true, Engine.last("ChartboostManager.onDidCacheInPlay").args[0]);
		Object[] got = Engine.last("ChartboostManager.onGetInPlay").args;
		// args[0] holds non-empty icon bytes, and args[1] and args[2] both carry the location
		// name.
		assertTrue(((byte[]) got[0]).length > 0);
		assertEquals(Arrays.asList("hud", "hud"), Arrays.asList(got[1], got[2]));
		manager.showInPlay();
		manager.clickInPlay();
		assertEquals(Arrays.asList("hud"), CBInPlay.s_shown);
		assertEquals(Arrays.asList("hud"), CBInPlay.s_clicked);
	}
}
