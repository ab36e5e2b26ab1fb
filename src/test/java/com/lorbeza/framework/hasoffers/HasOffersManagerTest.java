/*
 * Checks HasOffersManager against the MobileAppTracker profile. init writes the engine's keys, the
 * existing-user flag and the advertising id, tracking calls add measurements, and each setter id
 * writes one profile key while the setters of other types leave it alone. The setter test depends
 * on KEYS following the order of the setter values.
 */
package com.lorbeza.framework.hasoffers;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lorbeza.GameHarness;
import com.lorbeza.framework.hasoffers.HasOffersManager.HasOffers_Setter;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.mobileapptracker.MobileAppTracker.Measurement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HasOffersManagerTest {
	// The tracker's profile key each setter reaches, in the order of the setter ids.
	private static final String[] KEYS = { "age", "appAdTrackingEnabled", "currencyCode", "debugMode", "eventAttribute1",
			"eventAttribute2", "eventAttribute3", "eventAttribute4", "eventAttribute5", "facebookUserId", "gender",
			"googleUserId", "twitterUserId", "userEmail", "userId" };
	private final HasOffersManager hasOffers = new HasOffersManager();

	private static Map<String, Object> profile() {
		// Every assertion reads the profile map of the one shared tracker instance.
		return MobileAppTracker.getInstance().getProfile();
	}

	// Started as the engine starts it, once its background thread has given the tracker the advertising id.
	@Before
	public void init() throws Exception {
		GameHarness.start();
		hasOffers.init(true);
		// The wait is 500 × 10 ms = 5 s. It does not fail on its own, so a missing key surfaces in
		// the assertions instead.
		for (int i = 0; i < 500 && !profile().containsKey("limitAdTracking"); i++) Thread.sleep(10);
	}

	@Test
	public void initGivesTheTrackerTheEnginesKeysAnExistingUserAndTheAdvertisingId() throws Exception {
		assertEquals("value-of-hasoffers advertiser id", profile().get("advertiserId"));
		assertEquals("value-of-hasoffers conversion key", profile().get("conversionKey"));
		assertEquals(true, profile().get("existingUser"));
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId(), profile().get("googleAdvertisingId"));
		assertEquals(false, profile().get("limitAdTracking"));
		// A second init with false removes existingUser rather than setting it to false.
		new HasOffersManager().init(false);
		assertFalse(profile().containsKey("existingUser"));
	}

	@Test
	public void actionsItemsAndSessionsAreMeasured() {
		hasOffers.trackAction("buy", "r1", 1.5, "EUR");
		// plain keeps quantity 2, unit price 0.5 and revenue 1 as passed, and its empty attribute
		// strings end up null, hence new String[5].
		hasOffers.addMATEventItem("plain", 2, 0.5, 1, "", "", "", "", "");
		hasOffers.addMATEventItem("rich", 1, 3, 3, "a1", "a2", "a3", "a4", "a5");
		// gift is passed quantity 1, price -1 and revenue 0, but is stored with quantity 0 and
		// unit price 0.0.
		hasOffers.addMATEventItem("gift", 1, -1, 0, "g1", "g2", "g3", "g4", "g5");
		hasOffers.trackActionWithItems("cart", "r2", 4, "USD", "data", "sig");
		// The call for "none" adds no measurement, so the list holds only buy, cart and session.
		hasOffers.trackActionWithItems("none", "r3", 0, "USD", "data", "sig");
		hasOffers.trackSession();
		List<Measurement> measured = MobileAppTracker.getInstance().getMeasurements();
		assertEquals(3, measured.size());
		Measurement buy = measured.get(0), cart = measured.get(1);
		// trackAction leaves items null, while the cart gets the three items added before it, in
		// the order they were added.
		assertEquals(Arrays.asList("buy", 1.5, "EUR", "r1", null), Arrays.asList(buy.action, buy.revenue, buy.currencyCode, buy.refId, buy.items));
		assertEquals(Arrays.asList("cart", 4.0, "USD", "r2", "data", "sig"),
				Arrays.asList(cart.action, cart.revenue, cart.currencyCode, cart.refId, cart.purchaseData, cart.signature));
		assertEquals(3, cart.items.size());
		MATEventItem plain = cart.items.get(0), rich = cart.items.get(1), gift = cart.items.get(2);
		assertEquals(Arrays.asList("plain", 2, 0.5, 1.0), Arrays.asList(plain.item, plain.quantity, plain.unitPrice, plain.revenue));
		assertArrayEquals(new String[5], plain.attributes);
		assertEquals(Arrays.asList("rich", 1, 3.0, 3.0), Arrays.asList(rich.item, rich.quantity, rich.unitPrice, rich.revenue));
		assertArrayEquals(new String[] { "a1", "a2", "a3", "a4", "a5" }, rich.attributes);
		assertEquals(Arrays.asList("gift", 0, 0.0), Arrays.asList(gift.item, gift.quantity, gift.unitPrice));
		assertArrayEquals(new String[] { "g1", "g2", "g3", "g4", "g5" }, gift.attributes);
		assertEquals("session", measured.get(2).action);
	}

	@Test
	public void eachSetterReachesItsProfileValueAndIgnoresTheOtherTypes() {
		for (HasOffers_Setter setter : HasOffers_Setter.values()) {
			int id = setter.value();
			// The setter's type is the text after the last underscore of its name; a name ending
			// in _Bool, for example, gives Bool.
			String type = setter.name().substring(setter.name().lastIndexOf('_') + 1);
			Map<String, Object> before = new HashMap<String, Object>(profile());
			// Calling the setters of the two other types with this id must leave the profile
			// unchanged.
			if (!type.equals("Int")) hasOffers.setInt(id, 1);
			if (!type.equals("Bool")) hasOffers.setBool(id, true);
			if (!type.equals("String")) hasOffers.setString(id, "x");
			assertEquals(setter.name(), before, profile());
			// Each id gets a distinct value: an Int setter expects 100 + id (id 7 would give 107),
			// a Bool setter expects true only for id 3, and a String setter expects its own name.
			Object value = type.equals("Int") ? (Object) (100 + id) : type.equals("Bool") ? (Object) (id == 3) : setter.name();
			if (type.equals("Int")) hasOffers.setInt(id, (Integer) value);
			else if (type.equals("Bool")) hasOffers.setBool(id, (Boolean) value);
			else hasOffers.setString(id, (String) value);
			// Indexing KEYS with the id requires every setter value to lie between 0 and 14.
			assertEquals(setter.name(), value, profile().get(KEYS[id]));
		}
		hasOffers.setLocation(48.8, 2.3, 35);
		hasOffers.setPackageName("com.other");
		hasOffers.setGoogleAdvertisingId("ad", true);
		// The altitude passed as 35 is stored as 35.0, and setGoogleAdvertisingId also sets
		// limitAdTracking.
		assertEquals(Arrays.asList(48.8, 2.3, 35.0, "com.other", "ad", true), Arrays.asList(profile().get("latitude"),
				profile().get("longitude"), profile().get("altitude"), profile().get("packageName"),
				profile().get("googleAdvertisingId"), profile().get("limitAdTracking")));
	}
}
