/*
 * Checks GameActivity's response to screen-off, screen-on and user-present broadcasts. It reports
 * the lock to the engine and hides the game surface. When the user is back it reports the unlock,
 * and after 50 ms it shows the surface again and activates the surface watchdog.
 */
package com.lorbeza.engine.application;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {
	/**
	 * Sends the broadcast and idles the main looper so the receiver runs. Returns every
	 * setScreenLocked call recorded so far, since Engine is not cleared between steps.
	 */
	private static String locks(GameHarness game, String action) {
		game.activity.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		return Engine.named("GameActivity.setScreenLocked").toString();
	}

	@Test
	public void lockHidesTheSurfaceUntilTheUserIsBack() {
		GameHarness game = GameHarness.start();
		View surface = game.surfaceView();
		// The second screen-off still shows a single call, so an activity that is already locked
		// is not reported again.
		locks(game, Intent.ACTION_SCREEN_OFF);
		assertEquals("[GameActivity.setScreenLocked(true)]", locks(game, Intent.ACTION_SCREEN_OFF));
		assertEquals(View.INVISIBLE, surface.getVisibility());

		KeyguardManager keyguard = (KeyguardManager) game.activity.getSystemService(Context.KEYGUARD_SERVICE);
		// With the keyguard in restricted input mode, screen-on adds no call and leaves the
		// surface locked; only ACTION_USER_PRESENT unlocks.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		assertEquals("[GameActivity.setScreenLocked(true)]", locks(game, Intent.ACTION_SCREEN_ON));
		assertEquals("[GameActivity.setScreenLocked(true), GameActivity.setScreenLocked(false)]",
				locks(game, Intent.ACTION_USER_PRESENT));
		// At 49 ms the surface is still invisible and no watchdog has started. One more
		// millisecond makes it visible and starts exactly one watchdog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(49));
		assertEquals(View.INVISIBLE, surface.getVisibility());
		assertTrue(Engine.named("GameActivity.activateSurfaceWatchdog").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(View.VISIBLE, surface.getVisibility());
		assertEquals(1, Engine.named("GameActivity.activateSurfaceWatchdog").size());
	}
}
