package com.lorbeza.engine.application;

import android.content.Intent;

import com.mobileapptracker.Tracker;
import com.tapjoy.InstallReferrerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
	@Test
	public void thePlayStoresReferrerReachesBothInstallTrackers() {
		ReflectionHelpers.setStaticField(Tracker.class, "s_referrer", null);
		InstallReferrerReceiver.s_referrer = null;
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad");
		RuntimeEnvironment.getApplication().sendBroadcast(referrer);
		ShadowLooper.idleMainLooper();
		assertEquals("utm_source=ad", Tracker.getReferrer());
		assertEquals("utm_source=ad", InstallReferrerReceiver.s_referrer);
	}
}
