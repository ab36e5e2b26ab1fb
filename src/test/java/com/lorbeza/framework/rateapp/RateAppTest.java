/*
 * Drives RateAppManager's rating popup through Robolectric's dialog and package-manager shadows.
 * After init(7, 30), "Later" holds the next prompt off for 7 days and "Never" for 30, while "Rate"
 * opens the store page and stops prompts until the installed version code rises. ask compares the
 * count of shown dialogs to tell whether a call showed one, and daysPass ages the stored
 * last-prompt time. A second test checks that the store page falls back to an https link when only
 * a browser can open it.
 */
package com.lorbeza.framework.rateapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateAppTest {
	private GameHarness game;
	private RateAppManager rate;

	// Asks for the popup; returns it when one was shown.
	private AlertDialog ask(String later, String cancel) {
		// Counting dialogs before and after keeps an older dialog from being taken for a new one.
		int before = ShadowDialog.getShownDialogs().size();
		rate.tryToShowPopup("Enjoying BSG?", "Rate", later, cancel);
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getShownDialogs().size() > before ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	// The clock moves on (the code reads System.currentTimeMillis, real time that Robolectric does not shift for app classes): the last prompt goes back.
	private void daysPass(int days) {
		SharedPreferences prefs = game.activity.getSharedPreferences("apprater", 0);
		// Moving lastPrompt back by days times 86400000 ms stands for that many days passing. The
		// long literal keeps 400 days, 34560000000 ms, from overflowing int.
		prefs.edit().putLong("lastPrompt", prefs.getLong("lastPrompt", 0) - days * 86400000L).commit();
	}

	@Test
	public void popupFollowsThePlayersAnswerAndTheirDelays() {
		game = GameHarness.start();
		rate = new RateAppManager();
		rate.init(7, 30);
		AlertDialog dialog = ask("Later", "Never");
		assertEquals("Rate", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		assertEquals("Never", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		// Straight after "Later" there is no popup, and none after 6 days. At 7 days it comes
		// back.
		assertNull(ask("Later", "Never"));
		daysPass(6);
		assertNull(ask("Later", "Never"));
		daysPass(1);
		click(ask("Later", "Never"), DialogInterface.BUTTON_NEGATIVE);
		daysPass(29);
		assertNull(ask("Later", "Never"));
		daysPass(1);
		click(ask("Later", "Never"), DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.lorbeza.bsg", store.getDataString());

		daysPass(400);
		assertNull(ask("Later", "Never"));
		// Raising the installed version code brings the popup back, and empty labels hide the
		// neutral and negative buttons.
		shadowOf(game.activity.getPackageManager()).getInternalMutablePackageInfo("com.lorbeza.bsg").versionCode++;
		dialog = ask("", "");
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void storePageOpensInTheBrowserWhereNoAppTakesTheStoreLink() {
		game = GameHarness.start();
		// With checkActivities on, starting an activity that nothing resolves throws. The market
		// link has no handler here, so the page must open through the https link the browser's
		// filter accepts.
		shadowOf(game.activity.getApplication()).checkActivities(true);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		ComponentName browser = new ComponentName("com.example.browser", "Browser");
		ShadowPackageManager device = shadowOf(game.activity.getPackageManager());
		device.addActivityIfNotPresent(browser);
		device.addIntentFilterForActivity(browser, web);
		StorePageManager.openStorePage();
		assertEquals("https://play.google.com/store/apps/details?id=com.lorbeza.bsg", shadowOf(game.activity).getNextStartedActivity().getDataString());
	}
}
