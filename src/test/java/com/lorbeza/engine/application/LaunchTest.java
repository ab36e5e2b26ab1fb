package com.lorbeza.engine.application;

import android.content.Intent;

import com.lorbeza.GameHarness;
import com.lorbeza.framework.notification.remote.RemoteNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private static List<String> lifecycle(List<String> calls) {
		List<String> kept = new ArrayList<String>(calls);
		kept.removeAll(Arrays.asList("Application.isDebug", "GameActivity.setScreenOrientation"));
		return kept;
	}

	@Test
	public void splashStartsGameWhichDrivesTheEngineThroughItsLifecycle() {
		assertNotNull(RemoteNotificationManager.instance());
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent started = shadowOf(splash).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		GameHarness game = GameHarness.launch(started);
		assertEquals(Arrays.asList("GameActivity.preGraphicsInit"), lifecycle(GameHarness.calls()));
		game.createSurface();
		assertEquals(Arrays.asList("GameActivity.preGraphicsInit", "GameActivity.setRenderingSurface",
				"GameActivity.postGraphicsInit", "GameActivity.onStartInternal", "GameActivity.onResumeInternal"),
				lifecycle(GameHarness.calls()));

		final List<String> told = new ArrayList<String>();
		ActivityManager.addActivityStateListener(new IActivityStateListener() {
			public void onRestart() { told.add("restart"); }
			public void onStart() { told.add("start"); }
			public void onResume() { told.add("resume"); }
			public void onPause() { told.add("pause"); }
			public void onStop() { told.add("stop"); }
			public void onRecreate() { told.add("recreate"); }
			public void onDestroy() { told.add("destroy"); }
		});
		game.controller.pause().stop().restart().resume().pause().stop();
		assertEquals(Arrays.asList("pause", "stop", "restart", "start", "resume", "pause", "stop"), told);
		assertFalse(GameHarness.calls().contains("GameActivity.shutdown"));
		game.activity.finish();
		game.controller.destroy();
		assertEquals("destroy", told.get(told.size() - 1));
		List<String> calls = lifecycle(GameHarness.calls());
		assertEquals(Arrays.asList("GameActivity.onPauseInternal", "GameActivity.onStopInternal", "GameActivity.onRestartInternal",
				"GameActivity.onStartInternal", "GameActivity.onResumeInternal", "GameActivity.onPauseInternal",
				"GameActivity.onStopInternal", "GameActivity.shutdown"), calls.subList(5, calls.size()));
	}

	@Test
	public void lifecycleBeforeTheSurfaceIsDeferredUntilItExists() {
		GameHarness game = GameHarness.launch(null);
		game.controller.pause();
		assertFalse(GameHarness.calls().contains("GameActivity.onPauseInternal"));
		game.createSurface();
		List<String> calls = lifecycle(GameHarness.calls());
		assertTrue(calls.contains("GameActivity.onStartInternal"));
		assertFalse(calls.contains("GameActivity.onResumeInternal"));
	}
}
