/*
 * Drives LocalNotificationManager through Robolectric's AlarmManager and NotificationManager
 * shadows and through NotificationBackupManager. Each scheduled notification becomes an alarm
 * whose PendingIntent has the notification id as its action, which is how alarm finds it, plus a
 * backup entry keyed by the same id. fire sends that PendingIntent as the device would and returns
 * what was posted under id 1. The tests cover firing, the sound and vibration settings,
 * cancelling, and rebuilding the alarms from the backup after a boot.
 */
package com.lorbeza.framework.notification.local;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.lorbeza.GameHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private Application app;
	private LocalNotificationManager local;

	@Before
	public void setUp() {
		GameHarness.start();
		app = RuntimeEnvironment.getApplication();
		local = new LocalNotificationManager();
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	private ScheduledAlarm alarm(int id) {
		for (ScheduledAlarm alarm : alarms()) {
			// An alarm matches when its intent's action is the id written in decimal. alarm
			// returns null when none matches.
			if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(Integer.toString(id))) {
				return alarm;
			}
		}
		return null;
	}

	private Set<String> backup() {
		return new HashSet<String>(NotificationBackupManager.getAlarmIdsInBackup(app));
	}

	// The device fires the alarm: its PendingIntent is sent; returns what was posted.
	private Notification fire(int id) throws Exception {
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// Clearing the bar first means getNotification(1) shows only what this firing posted, and
		// null when it posted nothing.
		manager.cancelAll();
		alarm(id).operation.send();
		ShadowLooper.idleMainLooper();
		return shadowOf(manager).getNotification(1);
	}

	@Test
	public void scheduledNotificationsFireIntoTheBarAndTheBackupFollows() throws Exception {
		// The sixth argument is a delay in seconds and the seventh a repeat interval in seconds.
		// Here 60 s puts alarm 7 about 60000 ms after alarm 8, and 3600 s gives alarm 8 an
		// interval of 3600000 ms.
		local.scheduleNotification("Come back", "tick", 7, true, "default", 60, 0);
		local.scheduleNotification("Daily gift", "tick", 8, true, "default", 0, 3600);
		assertEquals(2, alarms().size());
		assertEquals(0, alarm(7).interval);
		assertEquals(3600000, alarm(8).interval);
		// The two trigger times differ by the 60 s delay, with 5 s of slack for the time between
		// the two calls.
		assertTrue(Math.abs(alarm(7).triggerAtTime - alarm(8).triggerAtTime - 60000) < 5000);
		assertEquals(new HashSet<String>(Arrays.asList("7", "8")), backup());

		Notification shown = fire(7);
		// The title is BSG whatever the second argument says.
		assertEquals("BSG", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, shown.defaults);
		// A fired one-shot leaves the backup. A repeating one stays there, with its fire time
		// moved on by one interval, here first + 3600000.
		assertFalse(backup().contains("7"));

		long first = alarm(8).triggerAtTime;
		assertEquals("Daily gift", fire(8).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(first + 3600000, NotificationBackupManager.getNotificationFromBackup(app, "8").fireTime);
	}

	@Test
	public void settingsShapeTheNotification() throws Exception {
		local.scheduleNotification("a", "t", 1, true, "chime", 0, 60);
		local.scheduleNotification("b", "t", 2, false, "default", 0, 60);
		Notification chime = fire(1);
		// A sound name other than "default" becomes a resource URI in the game's package, and
		// DEFAULT_SOUND is dropped from the defaults.
		assertEquals("android.resource://com.lorbeza.bsg/0", chime.sound.toString());
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, chime.defaults);
		// A false fourth argument also drops DEFAULT_SOUND, even with the "default" sound.
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, fire(2).defaults);

		// The settings apply when an alarm fires, so the already scheduled alarm 1 now posts with
		// no sound and lights only.
		local.setSoundEnabled(false);
		local.setVibrationEnabled(false);
		Notification quiet = fire(1);
		assertNull(quiet.sound);
		assertEquals(Notification.DEFAULT_LIGHTS, quiet.defaults);

		local.setNotificationEnabled(false);
		// With notifications disabled, firing posts nothing.
		assertNull(fire(2));
	}

	@Test
	public void cancelOneAllRepeatingAndAll() {
		local.scheduleNotification("once", "t", 1, true, "default", 60, 0);
		local.scheduleNotification("rep", "t", 2, true, "default", 60, 60);
		local.scheduleNotification("rep", "t", 3, true, "default", 60, 60);
		local.scheduleNotification("rep", "t", 4, true, "default", 60, 60);
		local.cancelNotification(2);
		assertNull(alarm(2));
		assertEquals(3, alarms().size());
		// Called with 2, it removes the remaining repeating alarms 3 and 4 and their backup
		// entries and keeps one-shot 1. Called with 0, it removes everything, including the
		// rescheduled 3.
		local.cancelAllNotifications(2);
		assertEquals(1, alarms().size());
		assertEquals(new HashSet<String>(Arrays.asList("1")), backup());
		local.scheduleNotification("rep", "t", 3, true, "default", 60, 60);
		local.cancelAllNotifications(0);
		assertTrue(alarms().isEmpty());
		assertTrue(backup().isEmpty());
	}

	@Test
	public void bootRestoresThePendingNotificationsAndDropsAPassedOneShot() throws Exception {
		// A delay of -60 puts alarm 1 in the past.
		local.scheduleNotification("past", "t", 1, true, "default", -60, 0);
		local.scheduleNotification("future", "t", 2, true, "default", 60, 0);
		local.scheduleNotification("rep", "t", 3, true, "default", 60, 60);
		// A backup entry that does not parse must not stop the restore.
		app.getSharedPreferences("NOTIF_BACKUP", 0).edit().putString("9", "{broken").commit();
		// The trigger times are saved, then every alarm is cancelled, as a reboot would clear
		// them.
		long[] before = { alarm(1).triggerAtTime, alarm(2).triggerAtTime, alarm(3).triggerAtTime };
		AlarmManager manager = app.getSystemService(AlarmManager.class);
		for (ScheduledAlarm alarm : alarms()) {
			manager.cancel(alarm.operation);
		}

		// The boot broadcast restores alarms 2 and 3 with their original trigger times and 60000
		// ms interval, and drops the past one-shot from both the alarms and the backup.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(2, alarms().size());
		assertNull(alarm(1));
		for (int id = 2; id <= 3; id++) {
			assertEquals(before[id - 1], alarm(id).triggerAtTime);
		}
		assertEquals(60000, alarm(3).interval);
		assertFalse(backup().contains("1"));
	}
}
