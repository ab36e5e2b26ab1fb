/*
 * Handles a fired local-notification alarm. It rebuilds the notification data from the intent
 * extras written by AlarmScheduler, shows a system notification if the user's settings allow it,
 * and then updates the backup so the alarm survives a reboot. Non-repeating alarms are removed
 * from the backup. Repeating ones have their fire time moved and are saved again. Icon and sound
 * resources are looked up by name in the app package at run time.
 */
package com.lorbeza.framework.notification.local;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.lorbeza.engine.application.Application;
import com.lorbeza.engine.application.GameActivity;

public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * Extra keys shared with AlarmScheduler, which writes them into the alarm intent; both sides
	 * must agree on keys and types, such as long for the times and int for the id.
	 */
	public static final String TICKER_TEXT = "ALARM_TICKER";
	public static final String TITLE = "ALARM_TITLE";
	public static final String SUBTITLE = "ALARM_SUBTITLE";
	public static final String SOUND_NAME = "ALARM_SOUND_NAME";
	public static final String SOUND_ENABLED = "ALARM_SOUND_ENABLED";
	public static final String ALARM_ID = "ALARM_ID";
	public static final String REPEAT_INTERVAL = "ALARM_REPEAT_INTERVAL";
	public static final String FIRE_TIME = "ALARM_FIRE_TIME";

	/**
	 * Set at the start of each onReceive and read by showNotification during that same call.
	 */
	private Context m_context;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// save the context
		m_context = context;

		Bundle bundle = intent.getExtras();

		// read the notification from bundle
		final NotificationData notification = new NotificationData();
		// Missing extras fall back to Bundle defaults: null strings, 0 for longs and ints, false
		// for booleans.
		notification.ticker = bundle.getString(TICKER_TEXT);
		notification.title = bundle.getString(TITLE);
		notification.subTitle = bundle.getString(SUBTITLE);
		notification.repeatInterval = bundle.getLong(REPEAT_INTERVAL);
		notification.fireTime = bundle.getLong(FIRE_TIME);
		notification.alarmId = bundle.getInt(ALARM_ID);
		notification.soundEnabled = bundle.getBoolean(SOUND_ENABLED);
		notification.soundfileName = bundle.getString(SOUND_NAME);

		Application.trace("Notification alarm fired: %d", notification.alarmId);

		// show the notification to the user
		showNotification(notification);

		// remove it from the backup
		// make sure to delete no repeating notifications
		if (!notification.isRepeating())
		{
			// A one-shot alarm is finished, so its backup entry is dropped and it will not be
			// rescheduled on restore.
			NotificationBackupManager.unpersistNotification(context, notification.alarmId);
		}
		else
		{
			// move the fire time to the next repeat and save
			// this information
			notification.updateFireTimeToNextRepeat();
			// The backup is rewritten after the fire time is moved, so a later restore reads the
			// advanced time rather than the one that just fired.
			NotificationBackupManager.persistNotification(context, notification);
		}
	}

	private final void showNotification(NotificationData notificationData)
	{
		// When notifications are disabled nothing is shown, but onReceive still updates the backup
		// afterwards.
		if (NotificationSettings.isNotificationEnabled(m_context))
		{
			NotificationManager notificationMgr = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);

			// Find the resource identifier associated with the passed name
			int ic_notif = m_context.getResources().getIdentifier("ic_notif", "drawable", m_context.getPackageName());
			// getIdentifier returns 0 when no resource has that name, so "ic_notif" falls back to
			// "icon".
			if (ic_notif == 0)
			{
				// Try this one
				ic_notif = m_context.getResources().getIdentifier("icon", "drawable", m_context.getPackageName());
			}
			int ic_notif_bar = m_context.getResources().getIdentifier("ic_notif_bar", "drawable", m_context.getPackageName());
			// The status-bar icon falls back to whichever large icon was found above.
			if (ic_notif_bar == 0)
			{
				ic_notif_bar = ic_notif;
			}

			// Create Intent & PendingIntent
			Intent intent = new Intent(m_context, GameActivity.class);
			// Tapping the notification opens GameActivity; with request code 0 and no flags, every
			// notification from here reuses the same PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(m_context, 0, intent, 0);

			// Create Notification
			Notification notification = null;

			// Store common parameters
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(m_context)
								.setLargeIcon(BitmapFactory.decodeResource(m_context.getResources(), ic_notif))
								.setSmallIcon(ic_notif_bar).setContentTitle(notificationData.title).setContentText(notificationData.subTitle)
								.setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).setOnlyAlertOnce(true).setAutoCancel(true);

			// Add JELLY_BEAN support
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				// BigTextStyle lets a long subtitle expand in full on API 16 and above.
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationData.subTitle));
			}

			// Lights are always on, and sound and vibration are OR-ed in, e.g. default sound plus
			// vibration gives DEFAULT_LIGHTS|DEFAULT_SOUND|DEFAULT_VIBRATE.
			int defaults = Notification.DEFAULT_LIGHTS;
			// Set Sound
			if (notificationData.soundEnabled && NotificationSettings.isSoundEnabled(m_context))
			{
				// The name "default" selects the system sound; any other name is resolved as a raw
				// resource and played through an android.resource URI built from the package name
				// and the resource id.
				if (notificationData.soundfileName.equals("default"))
				{
					defaults |= Notification.DEFAULT_SOUND;
				}
				else
				{
					mBuilder.setSound(Uri.parse("android.resource://" + m_context.getPackageName() + "/" + m_context.getResources().getIdentifier(notificationData.soundfileName, "raw", m_context.getPackageName())));
				}
			}
			if (NotificationSettings.isVibrationEnabled(m_context))
			{
				defaults |= Notification.DEFAULT_VIBRATE;
			}
			mBuilder.setDefaults(defaults);
			// Send Notification
			notification = mBuilder.build();
			// A fixed id is used, so each new notification replaces the one currently shown
			// instead of stacking.
			notificationMgr.notify(LocalNotificationManager.NOTIFICATION_ID, notification);
		}
	}
}
