package com.lorbeza;

import android.content.Intent;
import android.os.Looper;

import com.lorbeza.engine.application.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.Engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The start: the device's part only. The launcher opens the splash screen, which starts the game; the window system
// creates its surface; the engine starts its loop; a few frames run; the engine asks to finish.
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent gameIntent = shadowOf(splash).getNextStartedActivity();
		GameHarness game = GameHarness.launch(gameIntent);
		game.createSurface();
		game.activity.startLoop(16);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		game.activity.postFinish();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		synchronized (Engine.calls) {
			for (Engine.Call call : Engine.calls) {
				System.out.println("engine: " + call);
			}
		}
		assertTrue(game.activity.isFinishing());
	}
}
