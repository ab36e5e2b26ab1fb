/*
 * Drives Achievement under Robolectric by signing the player in or out through the sign-in screen,
 * answering each screen the game starts for a result, and then checking the engine callbacks that
 * Engine records. setUp signs out and clears the defined achievements before it starts a fresh
 * game, so every test begins disconnected. Most callbacks are posted to the main looper, so idle()
 * has to run before they can be asserted on. Reset reports asynchronously, so its callback is
 * polled for.
 */
package com.lorbeza.framework.achievement;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.lorbeza.GameHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AchievementTest {
	private ShadowActivity activity;
	private Achievement achievement;

	@Before
	public void setUp() {
		// Signing out and clearing happen before the harness starts, so state left by an earlier
		// test can neither leave the player connected nor add entries to the loaded list.
		GoogleApiClient.signOut();
		Achievements.clear();
		activity = shadowOf(GameHarness.start().activity);
		achievement = new Achievement();
	}

	/**
	 * Runs every task queued on the main looper; a callback posted there is recorded in Engine
	 * only after this has run.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The screen the game opened last: `action` started for request `code`.
	private ShadowActivity.IntentForResult screen(String action, int code) {
		// Idling first means a screen whose start was posted to the main looper is recorded before
		// it is read.
		idle();
		ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
		assertEquals(action, screen.intent.getAction());
		assertEquals(code, screen.requestCode);
		return screen;
	}

	private void answer(ShadowActivity.IntentForResult screen, int result, Intent data) {
		// Delivers the result as if the started screen had finished, and the idle afterwards lets
		// the callbacks this triggers reach Engine.
		activity.receiveResult(screen.intent, result, data);
		idle();
	}

	private void signIn(int result) {
		// Starts authentication and answers the sign-in screen for request 9009. Only RESULT_OK
		// carries the account intent built by GoogleApiClient.signIn; any other result passes no
		// data.
		achievement.authenticatePlayer();
		ShadowActivity.IntentForResult screen = screen(GoogleApiClient.ACTION_SIGN_IN, 9009);
		answer(screen, result, result == Activity.RESULT_OK ? GoogleApiClient.signIn("me@x") : null);
	}

	// The success flags of the engine's onAuthentificationComplete calls, in order.
	private static List<Object> auths() {
		// Keeps args[0] of each recorded call, oldest first, so a test can check the whole history
		// of sign-in outcomes rather than only the last one.
		List<Object> flags = new ArrayList<Object>();
		for (Engine.Call call : Engine.named("AchievementBase.onAuthentificationComplete"))
			flags.add(call.args[0]);
		return flags;
	}

	@Test
	public void signedInPlayerUnlocksAndStepsAndLoadGivesThemAsJson() {
		Achievements.define("a", "A", "first", 1);
		Achievements.define("b", "B", "five", 5);
		signIn(Activity.RESULT_OK);
		// A successful sign-in reports true with an empty second argument.
		assertEquals(Arrays.asList(true, ""), Arrays.asList(Engine.last("AchievementBase.onAuthentificationComplete").args));
		assertTrue(achievement.isConnectedToSystem());

		// One step of one unlocks a, while three of five leaves b locked and incremental, as the
		// JSON below shows.
		achievement.updateAchievement("a", 0, 1, 1);
		achievement.updateAchievement("b", 0, 3, 5);
		achievement.loadAchievements();
		idle();
		// The loaded achievements arrive as a JSON array in definition order, with true as the
		// success flag.
		assertEquals(Arrays.asList(true, "[{\"id\":\"a\",\"title\":\"A\",\"description\":\"first\",\"isIncremental\":false,"
				+ "\"currentSteps\":1,\"totalSteps\":1,\"isHidden\":false,\"isUnlocked\":true},{\"id\":\"b\",\"title\":\"B\","
				+ "\"description\":\"five\",\"isIncremental\":true,\"currentSteps\":3,\"totalSteps\":5,\"isHidden\":false,"
				+ "\"isUnlocked\":false}]"), Arrays.asList(Engine.last("AchievementBase.onAchievementLoaded").args));
	}

	@Test
	public void cancelledSignInFailsAndTheAchievementsScreenNeedsAConnectionAndCanSignOut() {
		signIn(Activity.RESULT_CANCELED);
		// A cancelled sign-in reports a single false, and with no connection showAchievements
		// starts no screen.
		assertEquals(Arrays.asList(false), auths());
		achievement.showAchievements();
		assertNull(activity.getNextStartedActivityForResult());

		signIn(Activity.RESULT_OK);
		// Authenticating again while already connected still reports, which adds a second true.
		achievement.authenticatePlayer();
		assertEquals(Arrays.asList(false, true, true), auths());
		achievement.showAchievements();
		// The client is signed out underneath the manager, and the achievements screen (request
		// 9010) is then answered with 10001. The manager reports false and drops its connection,
		// so the next showAchievements starts nothing.
		GoogleApiClient.signOut();
		answer(screen(Achievements.ACTION_VIEW_ACHIEVEMENTS, 9010), 10001, null);
		assertEquals(Arrays.asList(false, true, true, false), auths());
		assertFalse(achievement.isConnectedToSystem());
		achievement.showAchievements();
		assertNull(activity.getNextStartedActivityForResult());
	}

	@Test
	public void loadAndResetWithoutAConnectionReportFailure() throws Exception {
		achievement.loadAchievements();
		idle();
		// Without a connection, load reports false together with an empty JSON array.
		assertEquals(Arrays.asList(false, "[]"), Arrays.asList(Engine.last("AchievementBase.onAchievementLoaded").args));
		achievement.resetAchievements("r");
		// Reset reports on its own, so this loop waits up to 500 × 10 ms = 5 s for the callback
		// without idling the looper.
		for (int i = 0; i < 500 && Engine.last("AchievementBase.onAchievementUpdated") == null; i++) {
			Thread.sleep(10);
		}
		// The callback carries the id given to reset, followed by false for not updated.
		assertEquals(Arrays.asList("r", false), Arrays.asList(Engine.last("AchievementBase.onAchievementUpdated").args));
	}

	@Test
	public void resetPostsToGoogleAndReportsAFailedRequestAsNotUpdated() throws Exception {
		// The network's part: www.googleapis.com reached only through a proxy on 127.0.0.1 that refuses the tunnel.
		ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// A StringBuffer is used because the proxy thread appends to it while the test thread
		// reads it.
		StringBuffer tunnel = new StringBuffer();
		// Serves one connection: it records the first request line and answers 502, so the HTTPS
		// request fails before it reaches the real host.
		new Thread(() -> {
			try (Socket socket = proxy.accept()) {
				tunnel.append(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
				socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes());
			} catch (Exception closed) { }
		}).start();
		// These JVM properties route HTTPS connections through the local proxy. They are cleared
		// in finally so that later tests are not affected.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		try {
			signIn(Activity.RESULT_OK);
			achievement.resetAchievements("r");
			// This loop also idles, because after a connected sign-in the callback may be posted
			// to the main looper.
			for (int i = 0; i < 500 && Engine.last("AchievementBase.onAchievementUpdated") == null; i++) {
				Thread.sleep(10);
				idle();
			}
			assertEquals(Arrays.asList("r", false), Arrays.asList(Engine.last("AchievementBase.onAchievementUpdated").args));
			assertEquals("CONNECT www.googleapis.com:443 HTTP/1.1", tunnel.toString());
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			proxy.close();
		}
	}
}
