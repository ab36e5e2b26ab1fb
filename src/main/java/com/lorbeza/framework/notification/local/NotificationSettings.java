/*
 * Three on/off flags for local notifications live in one private preferences file. Each getter
 * reads its key with a default of true, so a flag never written reads as enabled. Each setter goes
 * through setValue, which writes that single key synchronously and returns whether the write
 * succeeded. Nothing is cached, so every call reads or writes the preferences again.
 */
package com.lorbeza.framework.notification.local;

import android.content.Context;
import android.content.SharedPreferences;

// The player's choices for local notifications, kept in SharedPreferences; everything is on until set otherwise.
public final class NotificationSettings
{
	private static final String SETTINGS_FILE = "NOTIF_SETTINGS";
	private static final String KEY_NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED";
	private static final String KEY_SOUND_ENABLED = "SOUND_ENABLED";
	private static final String KEY_VIBRATION_ENABLED = "VIBRATION_ENABLED";

	/**
	 * Only the static methods are meant for use; no instance can be made from outside.
	 */
	private NotificationSettings() {}

	public static boolean isNotificationEnabled(Context context)
	{
		// Reads true until setNoficationEnabled has stored false.
		return getSharedPreferences(context).getBoolean(KEY_NOTIFICATION_ENABLED, true);
	}

	public static boolean isSoundEnabled(Context context)
	{
		return getSharedPreferences(context).getBoolean(KEY_SOUND_ENABLED, true);
	}

	public static boolean isVibrationEnabled(Context context)
	{
		return getSharedPreferences(context).getBoolean(KEY_VIBRATION_ENABLED, true);
	}

	public static boolean setNoficationEnabled(Context context, boolean enabled)
	{
		return setValue(context, KEY_NOTIFICATION_ENABLED, enabled);
	}

	public static boolean setSoundEnabled(Context context, boolean enabled)
	{
		return setValue(context, KEY_SOUND_ENABLED, enabled);
	}

	public static boolean setVibrationEnabled(Context context, boolean enabled)
	{
		return setValue(context, KEY_VIBRATION_ENABLED, enabled);
	}

	private static boolean setValue(Context context, String key, boolean enabled)
	{
		// commit writes before returning and gives false when the write fails, which is what each
		// setter passes back to its caller.
		return getSharedPreferences(context).edit().putBoolean(key, enabled).commit();
	}

	private static SharedPreferences getSharedPreferences(Context context)
	{
		// Every flag shares this one file, so the three keys must stay distinct.
		return context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
	}
}
