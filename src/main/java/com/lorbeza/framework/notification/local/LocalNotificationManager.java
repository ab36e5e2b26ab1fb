/*
 * Lets game code schedule, cancel and configure local notifications using the current activity.
 * Scheduling turns relative seconds into absolute alarm data handed to AlarmScheduler. Cancelling
 * goes through the scheduler and the backup. The on/off switches for notifications, sound and
 * vibration are stored through NotificationSettings, which AlarmReceiver reads when an alarm
 * fires.
 */
package com.lorbeza.framework.notification.local;

import android.app.Activity;
import android.app.NotificationManager;

import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;

import java.util.Set;

public class LocalNotificationManager {
	
	/**
	 * Flag values for cancelAllNotifications; only CANCEL_ALL and CANCEL_ALL_REPEAT have a case,
	 * and any other value is traced and ignored.
	 */
	private static final int CANCEL_ALL = 0;
	private static final int CANCEL_ALL_EXCEPT_FIRST = 1;
	private static final int CANCEL_ALL_REPEAT = 2;
	/**
	 * Also used by AlarmReceiver as the system notification id.
	 */
	public static final int NOTIFICATION_ID = 1;
	
	private final NotificationManager  m_notificationManager;
	private final int                  m_labelID;
	private final AlarmScheduler	   m_alarmScheduler;
	
	public LocalNotificationManager()
	{
		Application.trace("AndroidLocalNotificationManager.<ctor>()");

		NotificationManager notificationManager = (NotificationManager)ActivityManager.getActivity().getSystemService(Activity.NOTIFICATION_SERVICE);

		// Construction fails at once if the activity returns no notification service.
		if(notificationManager == null)
			throw new NullPointerException();

        m_alarmScheduler = new AlarmScheduler(ActivityManager.getActivity());
		m_notificationManager = notificationManager;
		// The app's label resource, used as the title of every scheduled notification.
		m_labelID = ActivityManager.getActivity().getApplicationInfo().labelRes;
	}
	
    public final void cancelAllNotifications(int cancelFlag)
    {    	
    	switch(cancelFlag)
    	{
    	case CANCEL_ALL:
    		{
	    		Application.trace("Canceling all notifications.");
				// Cancels only alarms recorded in the backup.
				m_alarmScheduler.unscheduleAllAlarms();
	    	}
    		break;
    	case CANCEL_ALL_REPEAT:
    	{
    		// Reads each backed-up notification and cancels those that repeat, leaving one-shot
    		// alarms scheduled.
    		Set<String> alarmIds = NotificationBackupManager.getAlarmIdsInBackup(ActivityManager.getActivity());
    		for(String alarmId : alarmIds)
    		{
    			NotificationData notification = NotificationBackupManager.getNotificationFromBackup(ActivityManager.getActivity(), alarmId);
    			if(notification.isRepeating())
    			{	
    				cancelNotification(Integer.parseInt(alarmId));
    			}
    		}
    	}
			break;
    	default:
    		Application.trace("Cancel notification flag not supported: " + cancelFlag);
    	}
    } 
    
    public final void cancelNotification(int alarmId)
    {
    	Application.trace("Canceling notification with id: " +alarmId);
    	m_alarmScheduler.unscheduleAlarm(alarmId);
    }
    
    public final void scheduleNotification(String msg, String ticker, int notificationId,
    		boolean soundEnabled, String soundFileName, long timeFromNowInSecs, long repeatTime)
    {
    	NotificationData notification = new NotificationData();
    	notification.title = ActivityManager.getActivity().getString(m_labelID);
        notification.subTitle = msg; 
    	notification.ticker = ticker;
    	notification.alarmId = notificationId;
    	// Seconds become milliseconds, e.g. timeFromNowInSecs 60 at current time T gives fireTime
    	// T+60000, and repeatTime 3600 gives repeatInterval 3600000.
    	notification.fireTime = timeFromNowInSecs * 1000 + System.currentTimeMillis();
    	notification.repeatInterval = repeatTime * 1000;
    	notification.soundEnabled = soundEnabled;
    	notification.soundfileName = soundFileName;
		
		m_alarmScheduler.scheduleNotification(notification);
    	
    	return; 
    }

	
	/**
	 * These switches are read when an alarm fires, so they also apply to notifications already
	 * scheduled.
	 */
	public final void setSoundEnabled(boolean enabled) {
		NotificationSettings.setSoundEnabled(ActivityManager.getActivity(), enabled);

	}

	public final void setVibrationEnabled(boolean enabled) {
		NotificationSettings.setVibrationEnabled(ActivityManager.getActivity(), enabled);

	}

	public final void setNotificationEnabled(boolean enabled) {
		NotificationSettings.setNoficationEnabled(ActivityManager.getActivity(), enabled);
	}
}
