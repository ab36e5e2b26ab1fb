/*
 * Checks that a view link and a push notification, given at launch or later through a new intent,
 * reach the engine as recorded GameActivity calls. A launch link goes only to
 * verifyCampaignLaunch. A link arriving later goes to both verifyCampaignLaunch and
 * notifyUrlOpened. Push data waits until the surface exists and then arrives as source and
 * parameter.
 */
package com.lorbeza.engine.application;

import android.content.Intent;
import android.net.Uri;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	/**
	 * The URL goes into both the launch intent and the later intent, and the expected call strings
	 * are built from it.
	 */
	private static final String URL = "bsg://campaign?id=42";

	/**
	 * Joins both recorded call lists with a space, so a launch that only verified the campaign
	 * reads as "[GameActivity.verifyCampaignLaunch(...)] []".
	 */
	private static String urlCalls() {
		return Engine.named("GameActivity.verifyCampaignLaunch") + " " + Engine.named("GameActivity.notifyUrlOpened");
	}

	@Test
	public void linkLaunchAndLinkOpenedLaterReachTheEngine() {
		GameHarness game = GameHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
		assertEquals("[GameActivity.verifyCampaignLaunch(" + URL + ")] []", urlCalls());
		game.createSurface();
		// Clearing after the surface is created leaves only the calls caused by newIntent for the
		// next assertion.
		Engine.clear();
		game.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
		assertEquals("[GameActivity.verifyCampaignLaunch(" + URL + ")] [GameActivity.notifyUrlOpened(" + URL + ")]", urlCalls());
	}

	@Test
	public void pushOpenReachesTheEngineOnceGraphicsAreUp() {
		Intent push = new Intent().putExtra("PushNotification", true).putExtra("utm_source", "push").putExtra("utm_param", "gift");
		GameHarness game = GameHarness.launch(push);
		// Before createSurface no notification call has been recorded, although the push intent
		// was the launch intent.
		assertEquals(null, Engine.last("GameActivity.onNotificationInternal"));
		game.createSurface();
		assertEquals("[GameActivity.onNotificationInternal(push, gift)]", Engine.named("GameActivity.onNotificationInternal").toString());

		Engine.clear();
		game.controller.newIntent(new Intent().putExtra("PushNotification", true).putExtra("utm_source", "mail"));
		// A missing utm_param arrives as an empty string, and a push intent with no data makes no
		// campaign check.
		assertEquals("[GameActivity.onNotificationInternal(mail, )] []", Engine.named("GameActivity.onNotificationInternal") + " " + Engine.named("GameActivity.verifyCampaignLaunch"));
	}
}
