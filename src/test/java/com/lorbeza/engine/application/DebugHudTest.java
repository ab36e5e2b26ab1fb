package com.lorbeza.engine.application;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Button;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DebugHudTest {
	@Test
	public void statsAndPagesAreDrawnAndPagedThroughTheEngine() {
		GameActivity activity = GameHarness.start().activity;
		activity.createDebugView();
		activity.updateCustomStatInt("hp", 5, 0xFF0000);
		activity.updateCustomStatFloat("speed", 1.5f, 0x00FF00);
		activity.updateCustomStatBoolean("god", true, 0);
		activity.updateCustomStatString("name", "bob", 0);
		activity.updateGraph(new float[120], 10f, 0x0000FF);
		activity.flushCustomStat();
		activity.updateCustomStatInt("late", 1, 0);

		Button next = ReflectionHelpers.getField(activity, "m_debugNextButton");
		Button previous = ReflectionHelpers.getField(activity, "m_debugPreviousButton");
		next.performClick();
		activity.showDebugView();
		ShadowLooper.idleMainLooper();
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
		activity.getDebugView().draw(canvas);
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i < shadowOf(canvas).getTextHistoryCount(); i += 2) {
			lines.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
		}
		assertEquals("Page: 1|hp: 5|speed: 1.50|god: true|name: bob|", lines.toString());
		previous.performClick();
		previous.performClick();
		assertEquals("[GameActivity.setShowGroup(1), GameActivity.setShowGroup(0)]", Engine.named("GameActivity.setShowGroup").toString());
	}
}
