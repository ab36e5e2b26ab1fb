// Replacement for MobileAppTracker's install referrer receiver (no registry serves it): it keeps the referrer it receives.
package com.mobileapptracker;

import android.content.Context;
import android.content.Intent;

public class Tracker {
	private static String s_referrer;

	public static String getReferrer() { return s_referrer; }

	public void onReceive(Context context, Intent intent) {
		s_referrer = intent.getStringExtra("referrer");
	}
}
