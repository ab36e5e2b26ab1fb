/*
 * Follows a push message from the broadcast the device's push service sends, to the notification
 * bar, and into the game engine. push builds that broadcast. The test checks the receiver declared
 * in the manifest, that a message with no text posts nothing, that one with text shows a
 * notification whose tap intent launches the game, and that the campaign source and parameter
 * reach the engine through GameActivity.onNotificationInternal. On a cold launch they arrive only
 * once the surface exists, and while the game runs they arrive at once.
 */
package com.lorbeza.framework.notification.remote;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import standin.Engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	// As the device's push service sends it: to the game's package, with its category.
	private static Intent push(String message, String source, String param) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("com.lorbeza.bsg").addCategory("com.lorbeza.bsg")
				.putExtra("message", message).putExtra("utm_source", source).putExtra("utm_param", param);
	}

	@Test
	public void pushIsShownAndOpensTheGameWithItsCampaign() {
		assertNotNull(RemoteNotificationManager.instance());
		Application app = RuntimeEnvironment.getApplication();
		// Extras play no part in resolving a receiver, so empty strings are enough here.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push("", "", ""), 0);
		assertEquals(1, receivers.size()); // declared in the manifest, so a push reaches a game that is not running
		// The receiver only accepts broadcasts from senders that hold the c2dm SEND permission.
		assertEquals("com.google.android.c2dm.permission.SEND", receivers.get(0).activityInfo.permission);
		ShadowNotificationManager bar = shadowOf(app.getSystemService(NotificationManager.class));
		app.sendBroadcast(push(null, "mail", null));
		ShadowLooper.idleMainLooper();
		// A push with a null message posts no notification.
		assertEquals(0, bar.size());

		app.sendBroadcast(push("Your gift awaits", "mail", "gift7"));
		ShadowLooper.idleMainLooper();
		assertEquals(1, bar.getAllNotifications().size());
		// Pushes are posted under id 2.
		Notification shown = bar.getNotification(2);
		assertEquals("BSG", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your gift awaits", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The game launched from the tap intent does not tell the engine about the notification
		// until its surface is created.
		GameHarness game = GameHarness.launch(shadowOf(shown.contentIntent).getSavedIntent());
		assertFalse(GameHarness.calls().contains("GameActivity.onNotificationInternal"));
		game.createSurface();
		assertArrayEquals(new Object[] { "mail", "gift7" }, Engine.last("GameActivity.onNotificationInternal").args);

		// a second push tapped while the game runs reaches the engine at once
		app.sendBroadcast(push("Again", "sms", "p2"));
		ShadowLooper.idleMainLooper();
		// Both pushes use id 2, so the bar now holds the second one, and its intent is delivered
		// to the running activity.
		game.controller.newIntent(shadowOf(bar.getNotification(2).contentIntent).getSavedIntent());
		assertArrayEquals(new Object[] { "sms", "p2" }, Engine.last("GameActivity.onNotificationInternal").args);
	}
}
