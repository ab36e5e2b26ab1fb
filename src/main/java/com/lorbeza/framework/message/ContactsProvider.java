/*
 * Loads the contacts that have either a phone number or an email from the platform contacts
 * provider into a list of Contact records, and also fetches contact photos as bytes. A load sets
 * the busy flag and picks the query by mode. It then fills a fresh list from a cursor sorted by
 * contact ID and publishes it with one reference swap, so readers on other threads see either the
 * whole old list or the whole new one. Loads run on the caller's thread or on a new thread.
 */
package com.lorbeza.framework.message;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactsProvider {

	private static final int IMAGE_BUFFER_SIZE = 4096;
	private static final int CURSOR_CONTACT_ID = 0;
	private static final int CURSOR_CONTACT_NAME = 1;
	/**
	 * Phone and email share column 2 because both projections put the data value third.
	 */
	private static final int CURSOR_CONTACT_PHONE = 2;
	private static final int CURSOR_CONTACT_EMAIL = 2;
	private final Runnable loadContactsRunnable = new Runnable() {
		@Override
		public void run() {
			loadContacts();
		}
	};
	/**
	 * Replaced, never edited in place, once a load completes. getIndex copies the reference first
	 * so its loop stays on a single list.
	 */
	private volatile List<Contact> m_contacts = new ArrayList<Contact>();
	private volatile boolean m_isBusy = false;
	/**
	 * Written before the loader starts, and Thread.start makes the value visible to the new
	 * thread.
	 */
	private boolean m_phoneNumberMode = false;

	public class Contact {
		long recordId = 0;
		String name = "";
		String email = "";
		String phone = "";
	};

	private final ContentResolver getContentResolver(){
		return ActivityManager.getActivity().getContentResolver();
	}

	public final List<Contact> getContacts(){
		return m_contacts;
	}

	/**
	 * Returns null when the contact has no photo or when reading the stream fails.
	 */
	public final byte[] getContactPhoto(final long contactId) {
		final Uri uri = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, contactId );
		final InputStream imageStream = ContactsContract.Contacts.openContactPhotoInputStream( getContentResolver(), uri );
		return (imageStream != null) ? convertToByteArray( imageStream ) : null;
	}

	public final boolean isBusy(){
		return m_isBusy;
	}

	/**
	 * Linear search that returns -1 when the ID is absent, for example when the list is empty.
	 */
	public final int getIndex(final long recordId){
		final List<Contact> contacts = m_contacts;
		int index = -1;
		for( int i = 0; i < contacts.size(); ++i ){
			if( contacts.get( i ).recordId == recordId ){
				return i;
			}
		}
		return index;
	}

	/**
	 * Ignored while a load is already running, so a second request made during a load is dropped
	 * rather than queued.
	 */
	public final void loadContactsWithEmail(final boolean multithread){
		if( !m_isBusy ){
			m_isBusy = true;
			m_phoneNumberMode = false;
			startLoading( multithread );
		}
	}

	public final void loadContactsWithPhone(final boolean multithread){
		if( !m_isBusy ){
			m_isBusy = true;
			m_phoneNumberMode = true;
			startLoading( multithread );
		}
	}

	private final void startLoading(final boolean multithread){
		if( multithread ){
			final Thread loadContactsThread = new Thread( null, loadContactsRunnable );
			loadContactsThread.setPriority( Thread.NORM_PRIORITY );
			loadContactsThread.start();
		}
		else {
			loadContacts();
		}
	}

	private final void loadContacts() {
		final List<Contact> contacts = new ArrayList<Contact>();
		final Cursor contactCursor;

		if( m_phoneNumberMode )
			contactCursor = getContactsWithPhoneCursor();
		else
			contactCursor = getContactsWithEmailCursor();

		// The list is published only if filling completes. On an exception the old list stays, and
		// the finally block still clears busy so later loads can start.
		try {
			fillContactsWithCursor( contactCursor, contacts );
			m_contacts = contacts;
		}
		finally {
			contactCursor.close();
			m_isBusy = false;
		}
	}

	/**
	 * Rows arrive sorted by contact ID, so all rows of one contact are adjacent, and lastContactId
	 * keeps only the first row per contact that has a non-empty value. For example, rows (5,a@x),
	 * (5,b@x), (7,c@x) give contact 5 with a@x and contact 7 with c@x. A row with an empty value
	 * does not update lastContactId, so a later non-empty row for the same contact is still taken.
	 */
	private final void fillContactsWithCursor(Cursor cursor, List<Contact> contacts) {
		long lastContactId = -1;
		try {
			if( cursor.moveToFirst() ){
				do {
					final long id = cursor.getLong( CURSOR_CONTACT_ID );
					if( id != lastContactId &&
							(m_phoneNumberMode && cursor.getString( CURSOR_CONTACT_PHONE ).length() > 0 ||
							 !m_phoneNumberMode && cursor.getString( CURSOR_CONTACT_EMAIL ).length() > 0) ){
						Contact contact = new Contact();
						contact.recordId = cursor.getLong( CURSOR_CONTACT_ID );
						contact.name = cursor.getString( CURSOR_CONTACT_NAME );
						if( m_phoneNumberMode )
							contact.phone = cursor.getString( CURSOR_CONTACT_PHONE );
						else
							contact.email = cursor.getString( CURSOR_CONTACT_EMAIL );
						contacts.add( contact );
						lastContactId = contact.recordId;
						Application.trace( "%s | %s | %s | %d", contact.name, contact.email, contact.phone, contact.recordId );
					}
				} while( cursor.moveToNext() );
			}
		} finally {
			cursor.close();
		}
	}

	private final Cursor getContactsWithEmailCursor() {
		Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		String[] projection = new String[]{ ContactsContract.CommonDataKinds.Email.CONTACT_ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.DATA
		};
		String sortOrder = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " ASC";
		return getContentResolver().query( uri, projection, null, null, sortOrder );
	}

	private final Cursor getContactsWithPhoneCursor() {
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[]{ ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.DATA
		};
		String sortOrder = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " ASC";
		return getContentResolver().query( uri, projection, null, null, sortOrder );
	}

	/**
	 * Reads 4096-byte chunks until the end of the stream. Returns null on a read error, and closes
	 * the stream in every case.
	 */
	private static final byte[] convertToByteArray(InputStream stream) {
		final byte[] buffer = new byte[IMAGE_BUFFER_SIZE];
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			while( true ){
				final int readLength = stream.read( buffer );
				if( -1 != readLength )
					output.write( buffer, 0, readLength );
				else
					break;
			}
		}
		catch( IOException e ) {
			e.printStackTrace();
			return null;
		}
		finally {
			try {
				stream.close();
			}
			catch( IOException e ) {
			}
		}

		return output.toByteArray();
	}
}
