package com.lorbeza.engine.application;

import android.os.Looper;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {
	private static int frames() {
		return Collections.frequency(GameHarness.calls(), "GameActivity.update");
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void loopRunsFramesUntilFinishShutsTheGameDown() {
		GameHarness game = GameHarness.start();
		game.activity.startLoop(10);
		idle(55);
		assertEquals(5, frames());
		game.activity.postFinish();
		idle(10);
		assertEquals(5, frames());
		assertEquals(1, Engine.named("GameActivity.shutdown").size());
		assertTrue(game.activity.isFinishing());
		game.activity.startLoop(10);
		idle(50);
		assertEquals(5, frames());
		game.controller.pause().stop().destroy();
		assertEquals(1, Engine.named("GameActivity.shutdown").size());
	}

	@Test
	public void stopLoopStopsTheFrames() {
		GameHarness game = GameHarness.start();
		game.activity.startLoop(10);
		idle(30);
		game.activity.stopLoop();
		idle(50);
		assertEquals(3, frames());
		assertFalse(game.activity.isFinishing());
	}
}
