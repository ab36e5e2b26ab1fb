/*
 * Drives NativeKeyboard's dialog bar under Robolectric and reads back the engine calls it makes:
 * text changes, the final input with a sent or cancelled flag, and a height of -1 when the bar
 * closes. The static m_alertDialog field is nulled before each test so every test starts with no
 * dialog. hide() stops typed text from being reported at once but closes the bar only after 100 ms
 * of looper time.
 */
package com.lorbeza.engine.application;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.lorbeza.GameHarness;
import com.lorbeza.bsg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeKeyboardTest {
	/**
	 * Formats the arguments of the latest recorded NativeKeyboard call with that name, for example
	 * "[true, hello]". Engine.last gives null when no such call was recorded, so this throws if
	 * the call never happened.
	 */
	private static String last(String name) {
		return Arrays.toString(Engine.last("NativeKeyboard." + name).args);
	}

	@Test
	public void barSendsTypedTextAndCancelsThroughTheEngine() {
		GameHarness.start();
		ReflectionHelpers.setStaticField(NativeKeyboard.class, "m_alertDialog", null);
		NativeKeyboard keyboard = new NativeKeyboard();
		keyboard.show("Send");
		// Idling the main looper runs the work show() posted, so the bar is showing before its
		// views are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog bar = ShadowDialog.getLatestDialog();
		assertTrue(bar.isShowing());
		EditText field = bar.findViewById(R.id.etMessage);
		Button send = bar.findViewById(R.id.btSend);
		assertEquals("Send", send.getText().toString());

		field.append("hi");
		// Appending to the field reports a four-argument text change that ends with the new text
		// "hi".
		assertEquals("[, 0, 0, hi]", last("notifyKeyboardTextChange"));
		keyboard.setText("hello");
		assertEquals("hello", keyboard.getText());
		send.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Send reports true with the text from setText, "hello", not the typed "hi". It then
		// empties the field, dismisses the bar and reports a height of -1.
		assertEquals("[true, hello]", last("notifyKeyboardInput"));
		assertEquals("", field.getText().toString());
		assertFalse(bar.isShowing());
		assertEquals("[-1.0]", last("notifyKeyboardHeightChange"));

		Engine.clear();
		keyboard.show("Send");
		// Cancelling the dialog reports false with empty text and still reports a height of -1.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[NativeKeyboard.notifyKeyboardInput(false, )]", Engine.named("NativeKeyboard.notifyKeyboardInput").toString());
		assertEquals("[-1.0]", last("notifyKeyboardHeightChange"));
	}

	@Test
	public void hideIgnoresTypingThenClosesTheBarShortlyAfter() {
		GameHarness.start();
		ReflectionHelpers.setStaticField(NativeKeyboard.class, "m_alertDialog", null);
		NativeKeyboard keyboard = new NativeKeyboard();
		keyboard.show("Go");
		Dialog bar = ShadowDialog.getLatestDialog();
		// Once hide() is called, typing "x" reaches neither getText nor the engine.
		keyboard.hide();
		Engine.clear();
		((EditText) bar.findViewById(R.id.etMessage)).append("x");
		assertEquals("", keyboard.getText());
		// After 99 ms the bar is still up, and one more millisecond closes it, so the close is
		// delayed by exactly 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
		assertTrue(bar.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertFalse(bar.isShowing());
		assertEquals("[-1.0]", last("notifyKeyboardHeightChange"));
		// The height change is reported exactly once for the hide, not again when the delayed
		// close runs.
		assertEquals(1, Collections.frequency(GameHarness.calls(), "NativeKeyboard.notifyKeyboardHeightChange"));
		assertEquals(null, Engine.last("NativeKeyboard.notifyKeyboardTextChange"));
	}
}
