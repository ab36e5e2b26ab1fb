/*
 * Reschedules every backed-up local notification whenever this receiver gets a broadcast, since
 * AlarmManager alarms do not survive a device reboot.
 */
package com.lorbeza.framework.notification.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmRestoreOnBoot extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationBackupManager.restoreNotificationsFromBackup(context);
	}

}
