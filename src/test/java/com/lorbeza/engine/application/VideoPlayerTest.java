/*
 * Plays a file through VideoPlayer with Robolectric's ShadowMediaPlayer. Every file descriptor
 * maps to one registered 1000 ms media entry, and each created player gets a video half the
 * display wide and as tall as the display. The test fires surfaceCreated itself, then checks each
 * scaling mode's ratios, measured size and position. It also checks the pause, resume, seek, loop
 * and volume calls, onCompletion with the player's id at the clip's end, and teardown on stop. A
 * missing file reports completion at once and frees its media player.
 */
package com.lorbeza.engine.application;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import standin.Engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	/**
	 * Sets the scaling mode, requests layout and measures the view with an exact 1000×1000 spec.
	 * Returns the width ratio, height ratio, measured width and height, then x and y. The expected
	 * values are in display units, not the 1000 px of the spec.
	 */
	private static float[] layout(VideoPlayer player, VideoPlayerView view, int mode) {
		player.setScalingMode(mode);
		player.requestLayout();
		int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		return new float[] {player.getWidthRatio(), player.getHeightRatio(), view.getMeasuredWidth(), view.getMeasuredHeight(), view.getX(), view.getY()};
	}

	@Test
	public void videoFileIsShownScaledPlayedAndReportsItsCompletion() throws Exception {
		GameHarness game = GameHarness.start();
		final Point d = new Point();
		game.activity.getWindowManager().getDefaultDisplay().getRealSize(d);
		// Every file descriptor becomes the key "video", so the media info registered next applies
		// to whatever temp file is opened.
		DataSource.setFileDescriptorTransform((fd, offset) -> "video");
		// MediaInfo(1000, 0) gives a 1000 ms duration with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// the device's part: any file decodes as a 1 s video half as wide as the display and as high; the window creates its surface
		final MediaPlayer[] created = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			created[0] = mp;
			ReflectionHelpers.setField(shadow, "videoWidth", d.x / 2);
			ReflectionHelpers.setField(shadow, "videoHeight", d.y);
		});
		// 42 is the id that onCompletion later passes back to the engine.
		VideoPlayer player = new VideoPlayer(42L);
		player.init(File.createTempFile("clip", ".mp4").getPath(), false);
		player.play();
		VideoPlayerView view = ReflectionHelpers.getField(player, "m_view");
		assertNotNull(view.getParent());
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Robolectric creates no real surface, so each registered callback gets surfaceCreated by
		// hand before the looper runs the start.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer mp = created[0];
		assertTrue(mp.isPlaying());

		// each scaling mode sizes and places it its own way (ratios, measured size, position)
		float x = d.x, y = d.y;
		// With the video x/2 by y on an x by y display: mode 0 fills the display exactly. Mode 1
		// doubles the height to 2y and centers it, top at (y-2y)/2 = -y/2. Mode 2 keeps x/2 by y,
		// centered at left (x-x/2)/2 = x/4.
		assertArrayEquals(new float[] {1, 1, x, y, 0, 0}, layout(player, view, 0), 0);
		assertArrayEquals(new float[] {1, 2, x, 2 * y, 0, -y / 2}, layout(player, view, 1), 0);
		assertArrayEquals(new float[] {.5f, 1, x / 2, y, x / 4, 0}, layout(player, view, 2), 0);
		// With relative size 0.5, mode 3 gives x/4 by y/2. Centering puts it at (x-x/4)/2 = 3x/8
		// and (y-y/2)/2 = y/4.
		player.setSizeRelative(0.5f);
		assertArrayEquals(new float[] {.25f, .5f, x / 4, y / 2, x * 3 / 8, y / 4}, layout(player, view, 3), 0);
		// The frame is the right half of the display, x/2 wide from x/2. Mode 2 fits the x/2 by y
		// video into it exactly, so both ratios are 1 and the view starts at x/2.
		player.setReferenceFrame(x / 2, 0, x / 2, y);
		player.useReferenceFrame(true);
		assertArrayEquals(new float[] {1, 1, x / 2, y, x / 2, 0}, layout(player, view, 2), 0);

		player.pause();
		assertFalse(mp.isPlaying());
		player.resume();
		assertTrue(mp.isPlaying());
		player.seek(500);
		// The seek takes effect only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, shadowOf(mp).getCurrentPositionRaw());
		player.setLoop(true);
		assertTrue(mp.isLooping());
		player.setVolume(0.25f);
		assertEquals(0.25f, shadowOf(mp).getLeftVolume(), 0f);
		player.setLoop(false);
		// Playback was moved to 500 of 1000 ms, so 500 ms remain with looping off: at 400 ms no
		// completion, and by 600 ms onCompletion has fired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertNull(Engine.last("VideoPlayer.onCompletion"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(42L, Engine.last("VideoPlayer.onCompletion").args[0]);
		// stop() detaches the view and releases the media player, which ends in state END.
		player.stop();
		assertNull(view.getParent());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}

	@Test
	public void missingVideoFileEndsAtOnceAndLetsItsPlayerGo() {
		GameHarness.start();
		VideoPlayer player = new VideoPlayer(7L);
		// The path does not exist, so opening it fails once the surface is created.
		player.init("/no/such/clip.mp4", false);
		player.play();
		VideoPlayerView view = ReflectionHelpers.getField(player, "m_view");
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7L, Engine.last("VideoPlayer.onCompletion").args[0]);
		// The failed media player is dropped from the view, and the duration reads -1 afterwards.
		assertNull(ReflectionHelpers.getField(view, "m_mediaPlayer"));
		assertEquals(-1, player.getDuration());
	}
}
