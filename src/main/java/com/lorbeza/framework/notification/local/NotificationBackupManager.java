/*
 * Keeps a copy of every scheduled local notification in a private SharedPreferences file, one JSON
 * string per alarm, keyed by the decimal alarm id. This lets alarms be recreated after the system
 * loses them. Writes use commit, which blocks until the file is written and returns whether it
 * succeeded. restoreNotificationsFromBackup replays the stored entries through AlarmScheduler.
 */
package com.lorbeza.framework.notification.local;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public final class NotificationBackupManager {

	private NotificationBackupManager(){}

	private static final String BACKUP_FILE = "NOTIF_BACKUP";

	public static final boolean persistNotification(Context context, NotificationData notification)
	{
		SharedPreferences.Editor alarmSettingsEditor = getSharedPreferences(context).edit();
		// Saving the same id again overwrites the earlier entry, so each alarm id has at most one
		// backup.
		alarmSettingsEditor.putString(Integer.toString(notification.alarmId), notification.toJsonString());
		return alarmSettingsEditor.commit();
	}

	public static final boolean unpersistNotification(Context context, int alarmId)
	{
		SharedPreferences.Editor alarmSettingsEditor = getSharedPreferences(context).edit();
		alarmSettingsEditor.remove(Integer.toString(alarmId));
		return alarmSettingsEditor.commit();
	}
	
	public static final boolean unpersistAllNotifications(Context context)
	{
		SharedPreferences.Editor alarmSettingsEditor = getSharedPreferences(context).edit();
		// Removes every entry in the backup file in one commit.
		alarmSettingsEditor.clear();
		return alarmSettingsEditor.commit();	
	}

	public static final void restoreNotificationsFromBackup(Context context)
	{
		// restore the notifications from backup
		SharedPreferences alarmSettings = getSharedPreferences(context);
		Map<String, ?> allAlarms = alarmSettings.getAll();
		Set<String> alarmIds = allAlarms.keySet();
		for(String alarmId: alarmIds)
		{
			AlarmScheduler alarm = new AlarmScheduler(context);
			NotificationData notification = new NotificationData();

			// retrieve the alarm data from JSON string
			if(notification.initializeWithJson(alarmSettings.getString(alarmId, "")))
			{
				// check if the original fire time of a non-repeating notification has passed
				if(notification.isExpired() && !notification.isRepeating())
				{
					// alarm has expired, unpersist it
					unpersistNotification(context, notification.alarmId);
				}
				else
				{
					alarm.scheduleNotification(notification);
				}
			}
		}
	}

	public static final NotificationData getNotificationFromBackup(Context context, String alarmId)
	{
		try{
			NotificationData notification;
			SharedPreferences alarmSettings = getSharedPreferences(context);

			notification = new NotificationData();
			// A missing id reads as an empty string, and a parse failure or any exception yields
			// null, so callers get null rather than an exception.
			if(notification.initializeWithJson(alarmSettings.getString(alarmId, "")))
			{
				return notification;
			}
			else{
				return null;
			}
		}catch(Exception e)
		{
			return null;
		}
	}

	public static final Set<String> getAlarmIdsInBackup(Context context)
	{
		SharedPreferences alarmSettings = getSharedPreferences(context);
		Map<String, ?> allAlarms = alarmSettings.getAll();
		// The keys are the decimal alarm ids written by persistNotification.
		return allAlarms.keySet();
	}

	private static final SharedPreferences getSharedPreferences(Context context)
	{
		return context.getSharedPreferences(BACKUP_FILE, Context.MODE_PRIVATE);
	}
}
