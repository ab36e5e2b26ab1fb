package com.lorbeza.engine.application;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import standin.Engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	// Pointers with ids 3 and 7 at (5, 6) and (20, 30) in the view.
	private static void touch(View view, int action, int type, int[] ids, float... xys) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = 3 + 4 * i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 5 + 15 * i;
			coords[i].y = 6 + 24 * i;
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		Engine.Call call = Engine.last("GameActivity.notifyTouchEvent");
		assertEquals(type, call.args[0]);
		assertEquals(ids.length, call.args[1]);
		assertArrayEquals(ids, (int[]) call.args[2]);
		assertArrayEquals(xys, (float[]) call.args[3], 0f);
	}

	@Test
	public void multiTouchOnARelayedViewReachesTheEngineInScreenCoordinates() {
		GameHarness game = GameHarness.start();
		View button = new View(game.activity);
		game.activity.addView(button, 40, 60, 100, 100);
		game.activity.enableTouchRelay(button);
		ShadowLooper.idleMainLooper();
		int shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(button, MotionEvent.ACTION_POINTER_DOWN | 1 << shift, MotionEvent.ACTION_DOWN, new int[] {7}, 60, 90);
		touch(button, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, new int[] {3, 7}, 45, 66, 60, 90);
		touch(button, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, new int[] {3}, 45, 66);
	}

	@Test
	public void gameKeysGoToTheEngineOthersToTheSystem() {
		GameHarness game = GameHarness.start();
		GameActivity activity = game.activity;
		KeyEvent left = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left));
		assertEquals("[21, true, 0]", Arrays.toString(Engine.last("GameActivity.notifyKeyEvent").args));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.changeAction(left, KeyEvent.ACTION_UP)));
		assertEquals("[21, false, 0]", Arrays.toString(Engine.last("GameActivity.notifyKeyEvent").args));

		Engine.clear();
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		activity.createDebugView();
		KeyEvent longMenu = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, longMenu));
		assertEquals(View.VISIBLE, activity.getDebugView().getVisibility());
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, longMenu);
		assertEquals(View.INVISIBLE, activity.getDebugView().getVisibility());
		assertTrue(Engine.named("GameActivity.notifyKeyEvent").isEmpty());
	}
}
