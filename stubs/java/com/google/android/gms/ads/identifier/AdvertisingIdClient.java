// Stand-in for Google Play services (ads identifier): AdvertisingIdClient gives an advertising id that stays the same for the
// install (a UUID made on first use and kept in the app's SharedPreferences), ad tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
	private static final String PREFS_NAME = "com.google.android.gms.ads.identifier";
	private static final String KEY_ID = "advertising_id";

	public static final class Info
	{
		private final String m_id;
		private final boolean m_limitAdTrackingEnabled;

		public Info(String id, boolean limitAdTrackingEnabled)
		{
			m_id = id;
			m_limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId()
		{
			return m_id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return m_limitAdTrackingEnabled;
		}
	}

	public static synchronized Info getAdvertisingIdInfo(Context context)
		throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return new Info(id, false);
	}
}
