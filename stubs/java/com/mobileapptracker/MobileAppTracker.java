// Replacement for MobileAppTracker, HasOffers' install and event measurement SDK (no registry serves it):
// it keeps the profile it is given and records each measurement with the profile at that moment. Nothing is sent.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Setters write named keys into one profile map on the instance made by init; each measureAction
 * appends a Measurement with its own copies of the item list and profile, and measureSession
 * records action "session" with revenue 0.
 */
public class MobileAppTracker {
	public static class Measurement {
		public String action;
		public double revenue;
		public String currencyCode;
		public String refId;
		public List<MATEventItem> items;
		public String purchaseData;
		public String signature;
		public Map<String, Object> profile;
	}

	private static MobileAppTracker s_instance;
	private final Map<String, Object> m_profile = new HashMap<String, Object>();
	private final List<Measurement> m_measurements = new ArrayList<Measurement>();

	/**
	 * Each call replaces the instance, so earlier profile values and measurements are dropped;
	 * getInstance gives null until the first call.
	 */
	public static void init(Context context, String advertiserId, String conversionKey) {
		s_instance = new MobileAppTracker();
		s_instance.m_profile.put("advertiserId", advertiserId);
		s_instance.m_profile.put("conversionKey", conversionKey);
		s_instance.m_profile.put("packageName", context.getPackageName());
	}

	public static MobileAppTracker getInstance() { return s_instance; }

	public Map<String, Object> getProfile() { return m_profile; }

	public List<Measurement> getMeasurements() { return m_measurements; }

	public void setReferralSources(Activity activity) { m_profile.put("referralSource", activity.getCallingPackage()); }
	public void setExistingUser(boolean existing) { m_profile.put("existingUser", existing); }
	public void setGoogleAdvertisingId(String id, boolean limitAdTracking) {
		m_profile.put("googleAdvertisingId", id);
		m_profile.put("limitAdTracking", limitAdTracking);
	}
	public void setAge(int age) { m_profile.put("age", age); }
	public void setGender(int gender) { m_profile.put("gender", gender); }
	public void setAppAdTrackingEnabled(boolean enabled) { m_profile.put("appAdTrackingEnabled", enabled); }
	public void setDebugMode(boolean debug) { m_profile.put("debugMode", debug); }
	public void setCurrencyCode(String code) { m_profile.put("currencyCode", code); }
	public void setEventAttribute1(String value) { m_profile.put("eventAttribute1", value); }
	public void setEventAttribute2(String value) { m_profile.put("eventAttribute2", value); }
	public void setEventAttribute3(String value) { m_profile.put("eventAttribute3", value); }
	public void setEventAttribute4(String value) { m_profile.put("eventAttribute4", value); }
	public void setEventAttribute5(String value) { m_profile.put("eventAttribute5", value); }
	public void setFacebookUserId(String id) { m_profile.put("facebookUserId", id); }
	public void setGoogleUserId(String id) { m_profile.put("googleUserId", id); }
	public void setTwitterUserId(String id) { m_profile.put("twitterUserId", id); }
	public void setUserEmail(String email) { m_profile.put("userEmail", email); }
	public void setUserId(String id) { m_profile.put("userId", id); }
	public void setAltitude(double altitude) { m_profile.put("altitude", altitude); }
	public void setLatitude(double latitude) { m_profile.put("latitude", latitude); }
	public void setLongitude(double longitude) { m_profile.put("longitude", longitude); }
	public void setPackageName(String packageName) { m_profile.put("packageName", packageName); }

	public void measureAction(String action, double revenue, String currencyCode, String refId) {
		measureAction(action, null, revenue, currencyCode, refId, null, null);
	}

	public void measureAction(String action, List<MATEventItem> items, double revenue, String currencyCode, String refId,
			String purchaseData, String signature) {
		Measurement m = new Measurement();
		m.action = action;
		m.items = items == null ? null : new ArrayList<MATEventItem>(items);
		m.revenue = revenue;
		m.currencyCode = currencyCode;
		m.refId = refId;
		m.purchaseData = purchaseData;
		m.signature = signature;
		m.profile = new HashMap<String, Object>(m_profile);
		m_measurements.add(m);
	}

	public void measureSession() {
		measureAction("session", 0, null, null);
	}
}
