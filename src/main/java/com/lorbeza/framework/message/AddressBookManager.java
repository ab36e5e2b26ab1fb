/*
 * Wraps ContactsProvider to give callers an indexed view of the device contacts that have a phone
 * number or an email. The READ_CONTACTS grant is checked once, at construction. A setup call picks
 * SMS or Email mode and starts a load. The record getters then read whatever contact list the
 * provider holds at that moment, and lookups by record ID go through the provider's linear search.
 */
package com.lorbeza.framework.message;

import android.Manifest;
import android.content.pm.PackageManager;

import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;

import java.util.List;

public class AddressBookManager {

	private static final int MODE_NONE = 0;
	private static final int MODE_SMS = 1;
	private static final int MODE_EMAIL = 2;

	/**
	 * Captured once, so a grant or revoke after construction is not seen.
	 */
	private final boolean m_hasReadContactsPermission;
	private final ContactsProvider m_contactsProvider;
	private int m_mode;

	public AddressBookManager() {
		Application.trace( "Create AddressBookManager." );

		final String permission = Manifest.permission.READ_CONTACTS;
		final int res = ActivityManager.getActivity().checkCallingOrSelfPermission( permission );
		m_hasReadContactsPermission = (res == PackageManager.PERMISSION_GRANTED);
		Application.trace( "READ_CONTACTS permission: %s", m_hasReadContactsPermission ? "granted" : "denied" );
		m_contactsProvider = new ContactsProvider();

		m_mode = MODE_NONE;
	}

	/**
	 * Does nothing when already in SMS mode or while a load is running, and the mode is left
	 * unchanged in that case. To reload in the same mode, call refreshAddressBook.
	 */
	public final void setupForSMS(boolean async) {
		Application.trace( "Setup AddressBookManager for SMS/Phone." );
		if( m_mode != MODE_SMS && !m_contactsProvider.isBusy() ){
			m_mode = MODE_SMS;
			refreshAddressBook( async );
		}
	}

	public final void setupForEmail(boolean async) {
		Application.trace( "Setup AddressBookManager for Email." );
		if( m_mode != MODE_EMAIL && !m_contactsProvider.isBusy() ){
			m_mode = MODE_EMAIL;
			refreshAddressBook( async );
		}
	}

	/**
	 * With async true the provider loads on a new thread, and the getters keep returning the
	 * previous list until that load finishes. In MODE_NONE nothing is loaded.
	 */
	public final void refreshAddressBook(boolean async){
		Application.trace( "Refresh AddressBookManager cache." );
		if( hasPermission() ){
			switch( m_mode ){
			case MODE_SMS:		m_contactsProvider.loadContactsWithPhone( async ); break;
			case MODE_EMAIL:	m_contactsProvider.loadContactsWithEmail( async ); break;
			default: Application.trace( "AddressBook mode must be SMS or Email." );
			}
		}
	}

	/**
	 * When the permission is missing, debug builds throw so the missing manifest entry is noticed.
	 * Other builds just return false, and no load happens.
	 */
	protected final boolean hasPermission() {
		boolean bPermission = false;

		if( !m_hasReadContactsPermission ){
			if( Application.isDebug() ){
				String error = "You need to add this in your AndroidManifest to retrieve contacts: <uses-permission android:name=\"android.permission.READ_CONTACTS\" />";
				Application.trace( error );
				throw new RuntimeException( error );
			}
		}
		else {
			bPermission = true;
		}

		return bPermission;
	}

	private final List<ContactsProvider.Contact> getContacts() {
		return m_contactsProvider.getContacts();
	}

	public final int getRecordCount() {
		Application.trace( "Request AddressBookManager record count." );
		return getContacts().size();
	}

	/**
	 * The index is into the list that is current at call time. A reload that finishes between
	 * getRecordCount and this call can change what an index points to.
	 */
	public final String getName(final int index) {
		return getContacts().get( index ).name;
	}

	public final long getRecordID(final int index) {
		return getContacts().get( index ).recordId;
	}

	private final int getIndex(final long recordId) {
		return m_contactsProvider.getIndex( recordId );
	}

	public final byte[] getImageDataForRecordId(final long recordId) {
		return m_contactsProvider.getContactPhoto( recordId );
	}

	/**
	 * Returns "" for an unknown ID. In SMS mode the email field is also "", because only the phone
	 * value is filled.
	 */
	public final String getEmailForRecord(final long recordId) {
		final int index = getIndex( recordId );
		return (index < 0) ? "" : getContacts().get( index ).email;
	}

	public final String getPhoneForRecord(final long recordId) {
		final int index = getIndex( recordId );
		return (index < 0) ? "" : getContacts().get( index ).phone;
	}

}
