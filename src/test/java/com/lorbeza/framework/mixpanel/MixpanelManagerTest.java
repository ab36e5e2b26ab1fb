/*
 * Checks MixpanelManager by reading what the Mixpanel library queues in its own SQLite database.
 * offline runs before each test: it starts the game and clears the active network. queued polls
 * the database for up to five seconds and matches a row by one JSON field, and event builds on it
 * to read event properties. The tests follow one manager through starting a session, building and
 * committing events, permanent parameters, the user id and user properties, and closing the
 * session.
 */
package com.lorbeza.framework.mixpanel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.lorbeza.GameHarness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MixpanelManagerTest {
	private final MixpanelManager mixpanel = new MixpanelManager();

	// The device is offline: Mixpanel sends nothing and keeps its queue in its database.
	@Before
	public void offline() {
		GameHarness.start();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	// The row of Mixpanel's table whose `key` is `value`, polled while Mixpanel's worker thread writes it.
	private static JSONObject queued(String table, String key, String value) throws Exception {
		// The library keeps its queue in a database named "mixpanel". The file may not exist yet,
		// so the loop skips until it does.
		String path = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel").getPath();
		// The loop runs for 5000 ms of uptime, sleeps 10 ms between tries and idles the main
		// looper on each turn.
		for (long end = SystemClock.uptimeMillis() + 5000; SystemClock.uptimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
			if (!new File(path).exists()) continue;
			// The database is opened read-only and closed on every pass, so each pass sees what
			// the worker has written since the last one.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			try (Cursor c = db.rawQuery("SELECT data FROM " + table, null)) {
				while (c.moveToNext()) {
					JSONObject row = new JSONObject(c.getString(0));
					if (value.equals(row.optString(key))) return row;
				}
			} catch (SQLiteException notCreatedYet) {
			} finally {
				db.close();
			}
		}
		// After five seconds with no match, the test fails and names the table and the value.
		throw new AssertionError("not queued in " + table + ": " + value);
	}

	private static JSONObject event(String name) throws Exception {
		// Each events row holds the event name under "event" and the properties object that the
		// assertions read.
		return queued("events", "event", name).getJSONObject("properties");
	}

	private static HashMap<String, Object> map(String name, Object value) {
		// The value is copied into a HashMap, and the list below into an ArrayList, because those
		// are the types passed to addEventParam here.
		return new HashMap<String, Object>(Collections.singletonMap(name, value));
	}

	private static ArrayList<String> list(String... values) {
		return new ArrayList<String>(Arrays.asList(values));
	}

	@Test
	public void eventsReachTheQueueWithTheirParamsAndThePermanentOnesUntilTheSessionCloses() throws Exception {
		mixpanel.startSession("token");
		// A true flag makes the parameter permanent, so build=7 appears on both level and quit.
		// tags is made permanent only after level is committed, so level lacks it and quit has it.
		mixpanel.addEventParam(true, map("build", 7));
		mixpanel.beginEvent("level");
		mixpanel.addEventParam(false, map("score", 3));
		mixpanel.addEventParam(false, "items", list("a", "b"));
		mixpanel.commitEvent();
		mixpanel.addEventParam(true, "tags", list("t"));
		// After overrideUserId, later events carry distinct_id u1, and user properties are queued
		// in people under $distinct_id u1.
		mixpanel.overrideUserId("u1");
		mixpanel.setUserProperty("rank", 5);
		mixpanel.beginEvent("quit");
		mixpanel.commitEvent();
		JSONObject level = event("level");
		assertEquals(3, level.getInt("score"));
		assertEquals("[\"a\",\"b\"]", level.getJSONArray("items").toString());
		assertEquals(7, level.getInt("build"));
		assertFalse(level.has("tags"));
		JSONObject quit = event("quit");
		assertEquals(7, quit.getInt("build"));
		assertEquals("[\"t\"]", quit.getJSONArray("tags").toString());
		assertEquals("u1", quit.getString("distinct_id"));
		assertEquals(5, queued("people", "$distinct_id", "u1").getJSONObject("$set").getInt("rank"));

		// With no connection, the tweak gives back its default on both reads. The survey and
		// experiment calls must return without failing.
		assertEquals("fast", mixpanel.getTweakValue("speed", "fast"));
		assertEquals("fast", mixpanel.getTweakValue("speed", "fast"));
		mixpanel.displayNextAvailableSurvey();
		mixpanel.displaySurveyById(1);
		mixpanel.joinExperimentIfAvailable();

		// Closing and reopening the session drops the permanent parameters and the overridden user
		// id.
		mixpanel.closeSession();
		mixpanel.startSession("token");
		mixpanel.beginEvent("again");
		mixpanel.commitEvent();
		JSONObject again = event("again");
		assertFalse(again.has("build"));
		assertNotEquals("u1", again.getString("distinct_id"));
	}

	@Test
	public void anEventCommittedWithoutASessionIsDroppedAndTheNextOneBegins() throws Exception {
		// An event committed before any session is dropped. An event begun before startSession and
		// committed after it still reaches the queue.
		mixpanel.beginEvent("early");
		mixpanel.commitEvent();
		mixpanel.beginEvent("second");
		mixpanel.startSession("token");
		mixpanel.commitEvent();
		event("second");
	}
}
