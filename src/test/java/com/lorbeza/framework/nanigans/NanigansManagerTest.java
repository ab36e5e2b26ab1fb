/*
 * Checks that NanigansManager passes its app id, second id, user, launch URL and debug flag to the
 * NanigansEventManager singleton with the application context, and that the singleton is destroyed
 * only when the game activity is destroyed.
 */
package com.lorbeza.framework.nanigans;

import com.lorbeza.GameHarness;
import com.nanigans.android.sdk.NanigansEventManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NanigansManagerTest {
	@Test
	public void nanigansIsToldTheAppUserLaunchAndDebugAndIsDestroyedWithTheGame() {
		GameHarness game = GameHarness.start();
		NanigansEventManager nanigans = NanigansEventManager.getInstance();
		// The singleton outlives a single test, so its launch list and debug flag are reset first.
		nanigans.appLaunches.clear();
		nanigans.debug = false;
		NanigansManager manager = new NanigansManager();
		manager.init("42", "fb");
		manager.setUserId("u");
		manager.trackAppLaunch("url");
		manager.setDebugMode(true);
		// The app id passed as "42" is stored as the integer 42.
		assertEquals(Arrays.asList(42, "fb", "u", Arrays.asList("url"), true),
				Arrays.asList(nanigans.appId, nanigans.facebookAppId, nanigans.userId, nanigans.appLaunches, nanigans.debug));
		assertSame(RuntimeEnvironment.getApplication(), nanigans.context);
		// Pausing and stopping leave the singleton alive. Only finishing and destroying the
		// activity sets destroyed.
		game.controller.pause().stop();
		assertFalse(nanigans.destroyed);
		game.activity.finish();
		game.controller.destroy();
		assertTrue(nanigans.destroyed);
	}
}
