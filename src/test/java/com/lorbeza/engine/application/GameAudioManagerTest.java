package com.lorbeza.engine.application;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameAudioManagerTest {
	private static int gains(AudioManager.OnAudioFocusChangeListener listener, int... changes) {
		for (int change : changes) listener.onAudioFocusChange(change);
		shadowOf(Looper.getMainLooper()).idle();
		return Engine.named("GameAudioManager.onAudioFocusGained").size();
	}

	@Test
	public void focusRegainedAfterALossIsToldToTheEngineOnce() {
		GameHarness game = GameHarness.start();
		ShadowAudioManager audio = shadowOf((AudioManager) game.activity.getSystemService(Context.AUDIO_SERVICE));
		GameAudioManager manager = new GameAudioManager();
		assertTrue(manager.requestAudioFocus());
		AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
		assertEquals(0, gains(listener, AudioManager.AUDIOFOCUS_GAIN));
		assertEquals(1, gains(listener, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN));
		assertEquals(1, gains(listener, AudioManager.AUDIOFOCUS_GAIN));
		assertEquals(2, gains(listener, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_GAIN));
		assertEquals(2, Engine.named("GameAudioManager.onAudioFocusLost").size());

		assertTrue(manager.releaseAudioFocus());
		assertSame(listener, audio.getLastAbandonedAudioFocusListener());
		assertEquals(2, gains(listener, AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_GAIN));
		audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		assertFalse(new GameAudioManager().requestAudioFocus());
	}
}
