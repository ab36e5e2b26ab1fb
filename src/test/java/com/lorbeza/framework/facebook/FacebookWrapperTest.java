/*
 * Drives FacebookWrapper through the Facebook SDK classes under Robolectric. Login, permission,
 * share and game-request calls start screens for a result, and answer() completes them as the
 * player would. The outcome reaches Engine as a token or request id together with a success,
 * cancel or error string. Token checks and executeRequest report back on the main thread after
 * background work, so await() polls while idling the looper, and network access goes only to local
 * servers. setUp clears the current access token first, so no session carries over between tests.
 */
package com.lorbeza.framework.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.lorbeza.GameHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookWrapperTest {
	private GameHarness game;
	private ShadowActivity activity;
	private FacebookWrapper facebook;

	@Before
	public void setUp() {
		AccessToken.setCurrentAccessToken(null);
		game = GameHarness.start();
		activity = shadowOf(game.activity);
		facebook = new FacebookWrapper("app-1");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Waits (at most 5 s) for a background request to be answered on the main thread.
	private static void await(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 10 ms give a 5 s limit, and idling in each round delivers results posted
		// to the main thread. The final assert fails the test if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	// The player answers the Facebook screen the game opened last, which must be `action` for request `code`.
	private Intent answer(String action, int code, int result, Intent data) {
		idle();
		// Idling first records a screen whose start was posted. The returned intent lets tests
		// check the extras that the wrapper put on it.
		ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
		assertEquals(action, screen.intent.getAction());
		assertEquals(code, screen.requestCode);
		activity.receiveResult(screen.intent, result, data);
		idle();
		return screen.intent;
	}

	private Intent login(int result, Intent data) {
		// 64206 is the request code the login screen must carry.
		return answer(LoginManager.ACTION_LOGIN, 64206, result, data);
	}

	private static List<Object> last(String name) {
		return Arrays.asList(Engine.last("FacebookWrapper." + name).args);
	}

	private static Intent error() {
		// The error extra makes a result count as an error even with RESULT_OK, as the login and
		// game-request cases show.
		return new Intent().putExtra(CallbackManager.EXTRA_ERROR, "failed");
	}

	@Test
	public void loginWithoutTokenOpensTheLoginScreenAndReportsSuccessCancelAndError() {
		facebook.login(new String[] {"email"});
		// Login asks for the given permissions for reading, not publishing. The publish extra is
		// read with a default of true, so false shows that it was set.
		Intent asked = login(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "tok"));
		assertArrayEquals(new String[] {"email"}, asked.getStringArrayExtra(LoginManager.EXTRA_PERMISSIONS));
		assertFalse(asked.getBooleanExtra(LoginManager.EXTRA_PUBLISH, true));
		assertEquals(Arrays.asList("tok", "success_callback"), last("onFacebookAuthorizeComplete"));
		// A successful login also sets the app-events application id to the one passed to the
		// constructor.
		assertEquals("app-1", AppEventsLogger.getApplicationId());

		facebook.logout();
		// logout clears the current token, so the next login opens the screen again.
		assertNull(AccessToken.getCurrentAccessToken());
		facebook.login(new String[] {"email"});
		login(Activity.RESULT_CANCELED, null);
		// Cancel and error both report an empty token.
		assertEquals(Arrays.asList("", "cancel_callback"), last("onFacebookAuthorizeComplete"));
		facebook.login(new String[] {"email"});
		login(Activity.RESULT_OK, error());
		assertEquals(Arrays.asList("", "error_callback"), last("onFacebookAuthorizeComplete"));
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void aTokenIsCheckedWithTheGraphApiAndWhenThatFailsTheLoginScreenComesAgain() throws Exception {
		// The network's part: graph.facebook.com reached only through a proxy on 127.0.0.1 that refuses every tunnel.
		final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// A StringBuffer is used because the proxy thread appends to it while the test thread
		// reads it.
		final StringBuffer tunnels = new StringBuffer();
		// Serves connections until the server socket closes. For each one it records the request
		// line, skips the headers up to the blank line and answers 502. Closing the proxy in
		// finally ends the loop through the caught exception.
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = proxy.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					tunnels.append(in.readLine()).append('\n');
					while (!in.readLine().isEmpty()) { }
					socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes());
					socket.close();
				}
			} catch (Exception closed) { }
		}).start();
		// These properties route HTTPS through the local proxy and are cleared in finally so that
		// later tests are not affected.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		try {
			// With a token already present, login first checks it against the Graph API. The
			// refused check clears the token, and only then does the login screen open.
			AccessToken.setCurrentAccessToken(new AccessToken("old", Arrays.asList("email")));
			facebook.login(new String[] {"email"});
			await(() -> AccessToken.getCurrentAccessToken() == null);
			login(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "new"));
			assertEquals(Arrays.asList("new", "success_callback"), last("onFacebookAuthorizeComplete"));

			// attachCredentialsToLuna takes the same path but reports through
			// onFacebookAuthorizeAttachComplete.
			facebook.attachCredentialsToLuna(new String[] {"email"});
			await(() -> AccessToken.getCurrentAccessToken() == null);
			login(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "again"));
			assertEquals(Arrays.asList("again", "success_callback"), last("onFacebookAuthorizeAttachComplete"));
			// Exactly two tunnels are made, one for each token check, both to
			// graph.facebook.com:443.
			assertEquals("CONNECT graph.facebook.com:443 HTTP/1.1\nCONNECT graph.facebook.com:443 HTTP/1.1\n", tunnels.toString());
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			proxy.close();
		}
	}

	@Test
	public void newPermissionsReportTheGrantedOnes() {
		AccessToken.setCurrentAccessToken(new AccessToken("tok", Arrays.asList("email")));
		// This request opens the login screen with the publish extra set to true. The callback
		// gives back request id 7 and the token's permissions plus the granted one, here email and
		// publish_actions.
		facebook.newPermissions(7, new String[] {"publish_actions"}, false);
		assertTrue(login(Activity.RESULT_OK, null).getBooleanExtra(LoginManager.EXTRA_PUBLISH, false));
		assertEquals(7, last("onFacebookNewPermissionComplete").get(0));
		assertEquals(new HashSet<Object>(Arrays.asList("email", "publish_actions")),
				new HashSet<Object>(Arrays.asList((Object[]) last("onFacebookNewPermissionComplete").get(1))));
		facebook.newPermissions(8, new String[] {"user_friends"}, true);
		// Here the publish extra is false. The cancelled request still reports id 8 with two
		// permissions.
		assertFalse(login(Activity.RESULT_CANCELED, null).getBooleanExtra(LoginManager.EXTRA_PUBLISH, true));
		assertEquals(8, last("onFacebookNewPermissionComplete").get(0));
		assertEquals(2, ((Object[]) last("onFacebookNewPermissionComplete").get(1)).length);
	}

	@Test
	public void executeRequestGivesTheBodyOfAnOkAnswerElseAnOpenBrace() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"id\":\"1\"}".getBytes();
			// Only /me gets 200; every other path gets 404 with the same body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/me") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			facebook.executeRequest(3, url + "/me");
			// Request 3 returns the body of the 200 answer.
			await(() -> Engine.last("FacebookWrapper.onFacebookRequestComplete") != null);
			assertEquals(Arrays.asList(3, "{\"id\":\"1\"}"), last("onFacebookRequestComplete"));
			facebook.executeRequest(4, url + "/nobody");
			// The test waits for id 4 specifically, because request 3's callback is already
			// recorded. A 404 answer gives "{" instead of the body.
			await(() -> last("onFacebookRequestComplete").get(0).equals(4));
			assertEquals("{", last("onFacebookRequestComplete").get(1));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void shareAndAppRequestScreensReportTheirOutcomeAndNeedASession() {
		Bundle params = new Bundle();
		params.putString("link", "http://game/x");
		params.putString("picture", "http://game/x.png");
		params.putString("message", "join");
		// Without a token, both calls report error_callback at once, without any screen being
		// answered.
		facebook.publishStreamDialog(1, params);
		assertEquals(Arrays.asList(1, "error_callback"), last("onFacebookRequestComplete"));
		facebook.appRequests(2, params, new String[] {"f1"});
		assertEquals(Arrays.asList(2, "error_callback"), last("onFacebookRequestComplete"));

		AccessToken.setCurrentAccessToken(new AccessToken("tok", Arrays.asList("email")));
		facebook.publishStreamDialog(3, params);
		// The share screen (request 64207) gets its link and picture from params, and a post id in
		// the answer reports success.
		Intent shared = answer(ShareDialog.ACTION_SHARE, 64207, Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "p"));
		assertEquals("http://game/x", shared.getStringExtra(ShareDialog.EXTRA_LINK));
		assertEquals("http://game/x.png", shared.getStringExtra(ShareDialog.EXTRA_IMAGE));
		assertEquals(Arrays.asList(3, "success_callback"), last("onFacebookRequestComplete"));
		facebook.publishStreamDialog(4, params);
		answer(ShareDialog.ACTION_SHARE, 64207, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(4, "cancel_callback"), last("onFacebookRequestComplete"));

		facebook.appRequests(5, params, new String[] {"f1", "f2"});
		// Game requests (request 64210) carry the message and the recipients. RESULT_OK without
		// data reports success, and RESULT_OK with an error extra reports error.
		Intent request = answer(GameRequestDialog.ACTION_GAME_REQUEST, 64210, Activity.RESULT_OK, null);
		assertEquals("join", request.getStringExtra(GameRequestDialog.EXTRA_MESSAGE));
		assertArrayEquals(new String[] {"f1", "f2"}, request.getStringArrayExtra(GameRequestDialog.EXTRA_RECIPIENTS));
		assertEquals(Arrays.asList(5, "success_callback"), last("onFacebookRequestComplete"));
		facebook.appRequests(6, params, new String[] {"f1"});
		answer(GameRequestDialog.ACTION_GAME_REQUEST, 64210, Activity.RESULT_OK, error());
		assertEquals(Arrays.asList(6, "error_callback"), last("onFacebookRequestComplete"));
	}

	@Test
	public void pauseAndResumeDeactivateAndActivateAppEvents() {
		// Pausing deactivates app-event logging and resuming activates it again.
		game.controller.pause();
		assertFalse(AppEventsLogger.isActive());
		game.controller.resume();
		assertTrue(AppEventsLogger.isActive());
	}
}
