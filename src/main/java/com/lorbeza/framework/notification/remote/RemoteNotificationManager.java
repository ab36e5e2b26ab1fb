package com.lorbeza.framework.notification.remote;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.lorbeza.engine.application.Application;
import com.lorbeza.engine.application.GameActivity;

// Receives the pushes that the device's push service delivers and shows each one as a notification;
// tapping it opens GameActivity with the push's campaign extras (see GameActivity.checkForPushNotification).
public class RemoteNotificationManager
{
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_SOURCE = "utm_source";
	public static final String EXTRA_PARAM = "utm_param";
	public static final String EXTRA_PUSH_NOTIFICATION = "PushNotification";
	// LocalNotificationManager/AlarmReceiver use id 1
	public static final int PUSH_NOTIFICATION_ID = 2;

	private static RemoteNotificationManager s_instance;

	// Declared in the manifest: the device's push service delivers each push to it, also when the game is not running
	public static class PushReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			s_instance.onPushReceived(context, intent);
		}
	}

	private RemoteNotificationManager()
	{
	}

	public static void createInstance(Context context)
	{
		s_instance = new RemoteNotificationManager();
	}

	public static RemoteNotificationManager instance()
	{
		return s_instance;
	}

	public void initialize(Context context)
	{
		// nothing to register: pushes reach PushReceiver, which the manifest declares
	}

	@SuppressWarnings("deprecation")
	private void onPushReceived(Context context, Intent intent)
	{
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		if (message == null)
		{
			return;
		}
		String source = intent.getStringExtra(EXTRA_SOURCE);
		String param = intent.getStringExtra(EXTRA_PARAM);
		Application.trace("Push notification received: %s (%s, %s)", message, source, param);

		// Opening the notification brings the game up with the push's campaign data
		Intent openIntent = new Intent(context, GameActivity.class);
		openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		openIntent.putExtra(EXTRA_PUSH_NOTIFICATION, true);
		if (source != null)
		{
			openIntent.putExtra(EXTRA_SOURCE, source);
		}
		if (param != null)
		{
			openIntent.putExtra(EXTRA_PARAM, param);
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		ApplicationInfo appInfo = context.getApplicationInfo();
		CharSequence title = context.getPackageManager().getApplicationLabel(appInfo);

		Notification notification = new Notification.Builder(context)
						.setSmallIcon(appInfo.icon).setContentTitle(title).setContentText(message)
						.setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).setAutoCancel(true)
						.setDefaults(Notification.DEFAULT_ALL).build();

		NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMgr.notify(PUSH_NOTIFICATION_ID, notification);
	}
}
