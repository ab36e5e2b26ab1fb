package com.lorbeza.framework.notification.local;

import org.json.JSONException;
import org.json.JSONObject;

// One scheduled local notification: what is shown, when it fires and how often it repeats.
public class NotificationData
{
	private static final String KEY_TICKER = "ticker";
	private static final String KEY_TITLE = "title";
	private static final String KEY_SUBTITLE = "subTitle";
	private static final String KEY_SOUND_FILE = "soundfileName";
	private static final String KEY_FIRE_TIME = "fireTime";
	private static final String KEY_REPEAT_INTERVAL = "repeatInterval";
	private static final String KEY_ALARM_ID = "alarmId";
	private static final String KEY_SOUND_ENABLED = "soundEnabled";

	public String ticker;
	public String title;
	public String subTitle;
	public String soundfileName;
	// wall clock time (ms) of the next firing
	public long fireTime;
	// ms between two firings; 0 or less: fires once
	public long repeatInterval;
	public int alarmId;
	public boolean soundEnabled;

	public boolean isRepeating()
	{
		return repeatInterval > 0;
	}

	public boolean isExpired()
	{
		return fireTime <= System.currentTimeMillis();
	}

	// Moves the fire time on by whole repeat intervals until it lies in the future.
	public void updateFireTimeToNextRepeat()
	{
		if (!isRepeating())
		{
			return;
		}
		long now = System.currentTimeMillis();
		if (fireTime <= now)
		{
			fireTime += ((now - fireTime) / repeatInterval + 1) * repeatInterval;
		}
	}

	public String toJsonString()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put(KEY_TICKER, jsonString(ticker));
			json.put(KEY_TITLE, jsonString(title));
			json.put(KEY_SUBTITLE, jsonString(subTitle));
			json.put(KEY_SOUND_FILE, jsonString(soundfileName));
			json.put(KEY_FIRE_TIME, fireTime);
			json.put(KEY_REPEAT_INTERVAL, repeatInterval);
			json.put(KEY_ALARM_ID, alarmId);
			json.put(KEY_SOUND_ENABLED, soundEnabled);
		}
		catch (JSONException e)
		{
			// only thrown for non-finite doubles, which are never put here
		}
		return json.toString();
	}

	// Reads every field from a string made by toJsonString(); false (and nothing changed) when it is empty or invalid.
	public boolean initializeWithJson(String jsonString)
	{
		if (jsonString == null || jsonString.length() == 0)
		{
			return false;
		}
		try
		{
			JSONObject json = new JSONObject(jsonString);
			long newFireTime = json.getLong(KEY_FIRE_TIME);
			long newRepeatInterval = json.getLong(KEY_REPEAT_INTERVAL);
			int newAlarmId = json.getInt(KEY_ALARM_ID);
			boolean newSoundEnabled = json.getBoolean(KEY_SOUND_ENABLED);

			ticker = readString(json, KEY_TICKER);
			title = readString(json, KEY_TITLE);
			subTitle = readString(json, KEY_SUBTITLE);
			soundfileName = readString(json, KEY_SOUND_FILE);
			fireTime = newFireTime;
			repeatInterval = newRepeatInterval;
			alarmId = newAlarmId;
			soundEnabled = newSoundEnabled;
			return true;
		}
		catch (JSONException e)
		{
			return false;
		}
	}

	private static Object jsonString(String value)
	{
		return value == null ? JSONObject.NULL : value;
	}

	private static String readString(JSONObject json, String key) throws JSONException
	{
		return json.isNull(key) ? null : json.getString(key);
	}
}
