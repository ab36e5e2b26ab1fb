/*
 * Exercises MessageManager and AddressBookManager on a Robolectric device whose package manager
 * and contacts provider the tests set up. handles registers composer activities, so the manager's
 * capability checks and the intents it starts can be read from the activity's started-activity
 * queue. Contacts answers phone, e-mail and photo queries from fixed tables. smsBook starts the
 * game, installs the provider and grants READ_CONTACTS before it builds a book, so every
 * address-book test but the permission one runs in that order. A Phaser in Contacts lets one test
 * hold the background e-mail load in the middle of its query and check what the book shows
 * meanwhile.
 */
package com.lorbeza.framework.message;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.Phaser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	// The device's contacts provider: rows of data (contact id, name, phone or e-mail) sorted by contact id, and photos.
	public static class Contacts extends ContentProvider {
		/**
		 * The first test expects two SMS records, Ann then record 4, with 555-1 for id 1. So Ann's
		 * two rows fold into one record that keeps the first number, and Cid's empty number leaves
		 * him out of the SMS list.
		 */
		private static final Object[][] PHONES = { { 1L, "Ann", "555-1" }, { 1L, "Ann", "555-2" }, { 3L, "Cid", "" }, { 4L, "Dee", "555-4" } };
		/**
		 * After setupForEmail the book lists Bob (2) then Cid (3), which is exactly what
		 * emailsLoaded waits for.
		 */
		private static final Object[][] EMAILS = { { 2L, "Bob", "bob@x.org" }, { 3L, "Cid", "cid@x.org" } };
		// When set, the next e-mail query waits at it twice: until the test sees it started, and until the test lets it go on.
		static volatile Phaser s_gate;

		/**
		 * Photo paths return a one-column row only for contact 2. Every other path must ask for
		 * exactly the three data columns, or the assert fails the test from inside the provider.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			MatrixCursor rows = new MatrixCursor(projection);
			if (path.endsWith("/photo")) { // only Bob (2) has one
				if (path.equals("/contacts/2/photo")) {
					rows.addRow(new Object[] { new byte[] { 1, 2, 3 } });
				}
				return rows;
			}
			assertArrayEquals(new String[] { "contact_id", "display_name", "data1" }, projection);
			// The gate is read once and cleared before waiting, so only the first e-mail query
			// after the test sets it blocks, and later queries run straight through.
			Phaser gate = s_gate;
			if (gate != null && path.equals("/data/emails")) {
				s_gate = null;
				// The first wait meets the test's own arriveAndAwaitAdvance, which shows the query
				// has started. The second wait ends when the test calls arrive in its finally
				// block.
				gate.arriveAndAwaitAdvance();
				gate.arriveAndAwaitAdvance();
			}
			// Any data path other than phones or e-mails gets an empty cursor.
			for (Object[] row : path.equals("/data/phones") ? PHONES : path.equals("/data/emails") ? EMAILS : new Object[0][]) {
				rows.addRow(row);
			}
			return rows;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	// An app on the device whose composer handles the filter.
	private static void handles(String app, IntentFilter filter) throws Exception {
		// The composer is registered under com.example plus the app name, and the filter is
		// attached to it. addActivityIfNotPresent keeps a repeated app name from adding the
		// activity twice.
		ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName composer = new ComponentName("com.example." + app, "Composer");
		device.addActivityIfNotPresent(composer);
		device.addIntentFilterForActivity(composer, filter);
	}

	@Test
	public void composersStartOnlyWhereAnAppHandlesThem() throws Exception {
		// getNextStartedActivity returns the intents the manager started, oldest first, or null
		// once none are left.
		ShadowActivity device = shadowOf(GameHarness.start().activity);
		// With no app registered, both capability checks are false and neither composer starts
		// anything.
		MessageManager none = new MessageManager();
		assertFalse(none.isSmsCapable());
		assertFalse(none.isEmailCapable(false));
		none.showSMSComposer(new String[] { "1" }, "hi");
		none.showEmailComposer(new String[] { "a@x.org" }, "s", "b", false);
		assertNull(device.getNextStartedActivity());

		// With only a text/plain sender, an HTML e-mail starts nothing, while a plain one is sent
		// with its body unchanged, tags included.
		handles("mail", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
		MessageManager plainOnly = new MessageManager();
		assertTrue(plainOnly.isEmailCapable(false));
		assertFalse(plainOnly.isEmailCapable(true));
		plainOnly.showEmailComposer(new String[] { "a@x.org" }, "s", "<b>b</b>", true);
		assertNull(device.getNextStartedActivity());
		plainOnly.showEmailComposer(new String[] { "a@x.org", "b@x.org" }, "Hello", "<b>b</b>", false);
		Intent plain = device.getNextStartedActivity();
		assertEquals("text/plain", plain.getType());
		assertArrayEquals(new String[] { "a@x.org", "b@x.org" }, plain.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", plain.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("<b>b</b>", plain.getStringExtra(Intent.EXTRA_TEXT));

		// Once a text/html sender exists, the HTML body arrives as styled text whose plain string
		// is "bold news", so the tags are parsed rather than kept.
		handles("html", new IntentFilter(Intent.ACTION_SEND, "text/html"));
		IntentFilter sms = new IntentFilter(Intent.ACTION_SENDTO);
		sms.addDataScheme("smsto");
		handles("sms", sms);
		MessageManager all = new MessageManager();
		assertTrue(all.isSmsCapable());
		all.showEmailComposer(new String[] { "a@x.org" }, "s", "<b>bold</b> news", true);
		Intent html = device.getNextStartedActivity();
		assertEquals("text/html", html.getType());
		assertEquals("bold news", html.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// Recipients are joined with ';' into one smsto URI, the text travels in the sms_body
		// extra, and the action is ACTION_VIEW.
		all.showSMSComposer(new String[] { "111", "222" }, "Join me");
		Intent composer = device.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, composer.getAction());
		assertEquals("smsto:111;222", composer.getDataString());
		assertEquals("Join me", composer.getStringExtra("sms_body"));
	}

	// The background load is over once both e-mail contacts are listed.
	private static boolean emailsLoaded(AddressBookManager book) {
		try {
			// A second id of 3 tells the e-mail list (Bob, Cid) apart from the SMS list, whose
			// second id is 4. An index error while the list is being rebuilt counts as not loaded
			// yet.
			return book.getRecordCount() == 2 && book.getRecordID(1) == 3;
		} catch (IndexOutOfBoundsException e) {
			return false;
		}
	}

	// The game with the device's contacts, readable, and its address book set up for SMS.
	private static AddressBookManager smsBook() {
		GameHarness.start();
		// The provider must be registered under the contacts authority before the book runs its
		// first query.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		AddressBookManager book = new AddressBookManager();
		book.setupForSMS(false);
		return book;
	}

	@Test
	public void addressBookListsContactsWithPhoneOrEmail() throws Exception {
		AddressBookManager book = smsBook();
		assertEquals(2, book.getRecordCount());
		assertEquals("Ann", book.getName(0));
		assertEquals(4, book.getRecordID(1));
		// getPhoneForRecord and getEmailForRecord take contact ids, not list positions: id 2 (Bob)
		// has no phone, so it gives "".
		assertEquals("555-1", book.getPhoneForRecord(1));
		assertEquals("", book.getPhoneForRecord(2));
		assertEquals("", book.getEmailForRecord(1));

		book.setupForEmail(true);
		// The load runs in the background. The loop polls up to 500 times, 10 ms apart, and idles
		// the main looper so that results posted back to it are applied.
		for (int i = 0; i < 500 && !emailsLoaded(book); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("Bob", book.getName(0));
		assertEquals("cid@x.org", book.getEmailForRecord(3));
		// Id 4 (Dee) has no e-mail row, so it gives "".
		assertEquals("", book.getEmailForRecord(4));
		assertArrayEquals(new byte[] { 1, 2, 3 }, book.getImageDataForRecordId(2));
		// Only contact 2 has a photo, so contact 3 gives null.
		assertNull(book.getImageDataForRecordId(3));
	}

	@Test
	public void addressBookKeepsItsRecordsWhileLoadingAndASetupWhileBusyIsNotLost() throws Exception {
		AddressBookManager book = smsBook();
		// The Phaser has two parties, the test and the held e-mail query.
		Phaser gate = Contacts.s_gate = new Phaser(2);
		book.setupForEmail(true);
		// Returns once the e-mail query has started and is held inside the provider.
		gate.arriveAndAwaitAdvance();
		try {
			// While the load is held, the book still serves the earlier SMS records, and a new SMS
			// setup is requested in the middle of it.
			assertEquals("Dee", book.getName(1));
			book.setupForSMS(false);
		} finally {
			// Releasing the query in finally means the background thread is not left blocked if an
			// assertion above fails.
			gate.arrive();
		}
		for (int i = 0; i < 500 && !emailsLoaded(book); i++) {
			Thread.sleep(10);
		}
		// A further SMS setup brings the SMS list back, with Dee's id 4 at index 1.
		book.setupForSMS(false);
		assertEquals(4, book.getRecordID(1));
	}

	@Test
	public void addressBookWithoutContactsPermissionIsRefusedInDebug() {
		GameHarness.start();
		Application app = RuntimeEnvironment.getApplication();
		// With READ_CONTACTS denied, setupForSMS must throw a RuntimeException whose message names
		// the permission.
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
		try {
			new AddressBookManager().setupForSMS(false);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("android.permission.READ_CONTACTS"));
		}
	}
}
