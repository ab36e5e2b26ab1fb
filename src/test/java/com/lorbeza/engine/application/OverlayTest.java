/*
 * Exercises GameActivity's overlay and platform helpers. Views are added to one RelativeLayout
 * root, either at margins or centered, then moved and removed, while the debug view stays the last
 * child. Also covered: the activity indicator flag, the keep-screen-on window flag, and URL
 * opening that depends on the package manager resolving the intent. Activity results reach
 * callbacks by request code. Launch arguments, created folders and file-manager paths are passed
 * to the engine.
 */
package com.lorbeza.engine.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
	/**
	 * Describes a view's RelativeLayout params as "left,top WxH" and appends " centered" when
	 * CENTER_IN_PARENT is set, for example "10,20 300x50".
	 */
	private static String place(View view) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
		return p.leftMargin + "," + p.topMargin + " " + p.width + "x" + p.height + (p.getRule(RelativeLayout.CENTER_IN_PARENT) != 0 ? " centered" : "");
	}

	@Test
	public void viewsIndicatorAndScreenFlagAreShownOverTheGame() {
		GameActivity activity = GameHarness.start().activity;
		// The debug view is created before the banner and popup are added, yet the check below
		// still finds it as the root's last, topmost-drawn child.
		activity.createDebugView();
		View banner = new View(activity);
		View popup = new View(activity);
		activity.addView(banner, 10, 20, 300, 50);
		// A centered view gets only a size: both margins stay 0 and the CENTER_IN_PARENT rule
		// places it.
		activity.addCenteredView(popup, 200, 100);
		RelativeLayout root = (RelativeLayout) banner.getParent();
		assertSame(root, popup.getParent());
		assertSame(activity.getDebugView(), root.getChildAt(root.getChildCount() - 1));
		assertEquals("10,20 300x50", place(banner));
		assertEquals("0,0 200x100 centered", place(popup));
		// moveView rewrites the margins and size of the existing params in the same root.
		activity.moveView(banner, 30, 40, 320, 60);
		assertEquals("30,40 320x60", place(banner));
		activity.removeView(popup);
		assertNull(popup.getParent());

		activity.setActivityIndicatorEnabled(true);
		assertTrue(activity.isActivityIndicatorEnabled());
		activity.setActivityIndicatorEnabled(false);
		assertFalse(activity.isActivityIndicatorEnabled());

		// keepScreenOn(true) sets FLAG_KEEP_SCREEN_ON on the window attributes, and
		// keepScreenOn(false) clears it.
		activity.keepScreenOn(true);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		activity.keepScreenOn(false);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void urlsOpenOnlyWhereSomethingCanOpenThem() {
		GameActivity activity = GameHarness.start().activity;
		String url = "https://example.com/news";
		// With no activity resolving the VIEW intent, canOpenUrl and openUrl both return false and
		// no activity is started.
		assertFalse(activity.canOpenUrl(url));
		assertFalse(activity.openUrl(url));
		assertNull(shadowOf(activity).getNextStartedActivity());

		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.browser";
		browser.activityInfo.name = "com.browser.Main";
		// Registering a resolver for exactly this ACTION_VIEW intent is enough to make the URL
		// openable. openUrl then starts an intent whose data is the URL.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
		assertTrue(activity.canOpenUrl(url));
		assertTrue(activity.openUrl(url));
		assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void activityResultsGoToTheirCallbackUntilRemoved() {
		GameActivity activity = GameHarness.start().activity;
		final List<String> results = new ArrayList<String>();
		// The callback is registered for request code 7 only.
		activity.addActivityResultCallback(7, new IActivityResultCallback() {
			public void onActivityResult(int code, int result, Intent data) {
				results.add(code + " " + result + " " + data.getAction());
			}
		});
		Intent pick = new Intent(Intent.ACTION_PICK);
		activity.startActivityForResult(pick, 7);
		// RESULT_OK is -1, so this result is recorded as "7 -1 picked". The result for code 8 has
		// no callback, and the second code-7 result comes after removal, so neither is recorded.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent("picked"));
		activity.startActivityForResult(pick, 8);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent("other"));
		activity.removeActivityResultCallback(7);
		activity.startActivityForResult(pick, 7);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent("late"));
		assertEquals("[7 -1 picked]", results.toString());
	}

	@Test
	public void launchArgumentsFoldersAndFileManagerForTheEngine() {
		// The "args" string extra of the launch intent is returned unchanged by
		// getLaunchArguments.
		GameActivity activity = GameHarness.launch(new Intent().putExtra("args", "-level 3")).activity;
		assertEquals("-level 3", activity.getLaunchArguments());
		File folder = new File(activity.createWorldReadableFolder("shots"));
		assertTrue(folder.isDirectory());
		// The returned path names an existing directory called "app_shots".
		assertEquals("app_shots", folder.getName());
		activity.initializeFileManager();
		// initializeFileManager passes the asset manager, then the files directory path, then the
		// cache directory path.
		Object[] args = Engine.last("GameActivity.initializeFileManagerInternal").args;
		assertSame(activity.getAssets(), args[0]);
		assertEquals(activity.getFilesDir().getAbsolutePath(), args[1]);
		assertEquals(activity.getCacheDir().getAbsolutePath(), args[2]);
	}
}
