/*
 * Turns NotificationData into AlarmManager alarms aimed at AlarmReceiver and keeps the backup in
 * step: scheduling persists the notification, and unscheduling removes it. Each alarm is
 * identified by its id, placed in the intent action. That lets a later call rebuild a matching
 * PendingIntent and cancel the same alarm.
 */
package com.lorbeza.framework.notification.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Set;

public class AlarmScheduler {
	
	private final Context m_context;

	public AlarmScheduler(Context context)
	{
		m_context = context;
	}
	
	public final void scheduleNotification(NotificationData notification)
	{
		// Create the intent and set the alarm
		PendingIntent intent = createIntentForNotification(notification);
		// Times are wall-clock milliseconds under RTC, which does not wake the device; an alarm
		// that falls due while the device sleeps is delivered when it next wakes.
		if(notification.isRepeating())
		{
			getAlarmManager().setRepeating(AlarmManager.RTC, notification.fireTime, notification.repeatInterval, intent);
		}else
		{
			getAlarmManager().set(AlarmManager.RTC, notification.fireTime, intent);
		}
		
		// backup the notification so that we can restore later
		NotificationBackupManager.persistNotification(m_context, notification);
	}
	
	private final PendingIntent createIntentForNotification(NotificationData notification)
	{
		// Save the notification to bundle
		Intent intent = new Intent(m_context, AlarmReceiver.class);
		// PendingIntent matching looks at the action but not at extras, so the id in the action
		// keeps alarms with different ids apart even though all use request code 0.
		intent.setAction(Integer.toString(notification.alarmId));
		intent.putExtra(AlarmReceiver.TITLE, notification.title);
		intent.putExtra(AlarmReceiver.SUBTITLE, notification.subTitle);
		intent.putExtra(AlarmReceiver.TICKER_TEXT, notification.ticker);
		intent.putExtra(AlarmReceiver.ALARM_ID, notification.alarmId);
		intent.putExtra(AlarmReceiver.FIRE_TIME, notification.fireTime);
		intent.putExtra(AlarmReceiver.REPEAT_INTERVAL, notification.repeatInterval);
		intent.putExtra(AlarmReceiver.SOUND_ENABLED, notification.soundEnabled);
		intent.putExtra(AlarmReceiver.SOUND_NAME, notification.soundfileName);
		
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same id, so scheduling an
		// id again overwrites its previous alarm and extras.
		return PendingIntent.getBroadcast(m_context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	public boolean unscheduleAlarm(int alarmId)
	{	
		Intent intent = new Intent(m_context, AlarmReceiver.class);
		// Only the component and action need to match the scheduled intent; the extras are left
		// out.
		intent.setAction(Integer.toString(alarmId));
		
		PendingIntent pi = PendingIntent.getBroadcast(m_context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// remove the notification from backup
		NotificationBackupManager.unpersistNotification(m_context, alarmId);

		try{
			getAlarmManager().cancel(pi);
		}catch(Exception e)
		{
			return false;
		}
			
		return true;
	}
	
	public boolean unscheduleAllAlarms()
	{
		Set<String> alarmIds = NotificationBackupManager.getAlarmIdsInBackup(m_context);
		
		boolean success = true;
		for(String alarmId : alarmIds)
		{
			// Every id in the backup is cancelled; success stays true only if each cancel
			// succeeded. The keys parse as ints because persistNotification writes them with
			// Integer.toString.
			success &= unscheduleAlarm(Integer.parseInt(alarmId));
		}
		return success;
	}

	private AlarmManager	getAlarmManager()	{ return (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);	}	
}
