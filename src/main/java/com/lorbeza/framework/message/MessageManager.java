/*
 * Opens the device's email or SMS composer through intents and reports whether any installed
 * activity can handle each kind. The constructor picks the recipient separator and queries the
 * package manager once each for SMS, plain-text email and HTML email handlers. The show methods
 * then do nothing, without any error, when the capability they need is missing.
 */
package com.lorbeza.framework.message;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;

import java.util.List;

public class MessageManager {

	/**
	 * Set once in the constructor, so apps installed or removed later are not reflected.
	 */
	private boolean m_isSmsCapable;
	private boolean m_isEmailCapable;
	private boolean m_isHtmlEmailCapable;
	private char m_contactSeparator;

	public MessageManager() {
		Application.trace( "MessageManager.<ctor>()" );
		m_contactSeparator = getContactSeparator();
		checkSmsCapability();
		checkEmailCapability();
	}

	public final void showEmailComposer(final String[] recipients, final String subj, final String body, final boolean asHTML) {
		// Together these two checks require HTML capability for an HTML message and plain-text
		// capability otherwise. Without the required capability, no composer opens.
		if( asHTML || m_isEmailCapable ){
			if( !asHTML || m_isHtmlEmailCapable ){
				final String adresses = formatRecipients( recipients );
				Application.trace(  "Show email composer: \n        recipients:" + adresses + "\n        subj:" + subj + "\n        body:" + body );

				Intent intent = new Intent( Intent.ACTION_SEND );
				// The raw array goes into EXTRA_EMAIL; the joined string is used only for the
				// trace.
				intent.putExtra( Intent.EXTRA_EMAIL, recipients );
				intent.putExtra( Intent.EXTRA_SUBJECT, subj );

				if( asHTML ){
					intent.setType( "text/html" );
					// The body is converted from HTML into styled text before it is handed over.
					intent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( body ) );
				}
				else {
					intent.setType( "text/plain" );
					intent.putExtra( Intent.EXTRA_TEXT, body );
				}

				intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				ActivityManager.getActivity().startActivity( intent );
			}
		}
	}

	public final void showSMSComposer(final String[] recipients, final String body) {
		if( m_isSmsCapable ){
			final String adresses = formatRecipients( recipients );
			Application.trace( "Show SMS composer\n        recipients:" + adresses + "\n        body:" + body );
			// Recipients are joined into the URI. For example, {"111","222"} becomes
			// "smsto:111;222" with the default separator.
			final Uri smsUri = Uri.parse( "smsto:" + adresses );

			final Intent composer = new Intent( Intent.ACTION_VIEW, smsUri );
			composer.putExtra( "sms_body", body );
			composer.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			ActivityManager.getActivity().startActivity( composer );
		}
	}

	public final boolean isSmsCapable() {
		Application.trace( "Check if device is SMS capable: " + m_isSmsCapable );
		return m_isSmsCapable;
	}

	public final boolean isEmailCapable(final boolean asHTML) {
		Application.trace( "Check if device is Email capable: " + m_isEmailCapable + " | HTML Email Capable: " + m_isHtmlEmailCapable );
		return asHTML ? m_isHtmlEmailCapable : m_isEmailCapable;
	}

	/**
	 * Joins the recipients with the device separator, with no trailing separator. An empty array
	 * gives "".
	 */
	private final String formatRecipients(final String[] recipients) {
		String adresses = new String();
		for( int i = 0; i < recipients.length; i++ ){
			if( i > 0 ){
				adresses += m_contactSeparator;
			}
			adresses += recipients[i];
		}
		return adresses;
	}

	private final void checkSmsCapability() {
		final PackageManager pm = ActivityManager.getActivity().getPackageManager();
		// The device counts as SMS capable when at least one activity resolves this SMS send-to
		// intent.
		Intent smsIntent = new Intent( android.content.Intent.ACTION_SENDTO, Uri.parse( "smsto:000000" ) );
		List<ResolveInfo> resInfos = pm.queryIntentActivities( smsIntent, 0 );
		m_isSmsCapable = (resInfos.size() > 0);
	}

	private final void checkEmailCapability() {
		final PackageManager pm = ActivityManager.getActivity().getPackageManager();
		Intent emailIntent = new Intent( Intent.ACTION_SEND );
		emailIntent.putExtra( Intent.EXTRA_EMAIL, "test@mail.com" );
		emailIntent.putExtra( Intent.EXTRA_SUBJECT, "Subject" );
		emailIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

		emailIntent.setType( "text/plain" );
		List<ResolveInfo> plainTextActivities = pm.queryIntentActivities( emailIntent, 0 );
		m_isEmailCapable = (plainTextActivities.size() > 0);

		// The same intent is reused with only its type switched, so the two queries differ only in
		// MIME type.
		emailIntent.setType( "text/html" );
		List<ResolveInfo> htmlActivities = pm.queryIntentActivities( emailIntent, 0 );
		m_isHtmlEmailCapable = (htmlActivities.size() > 0);
	}

	private final char getContactSeparator() {
		char separator = ';';
		// A case-insensitive match on the manufacturer string switches the separator to a comma.
		// Every other device uses a semicolon.
		boolean bIsSamsung = (Build.MANUFACTURER.compareToIgnoreCase( "samsung" ) == 0);
		if( bIsSamsung )
			separator = ',';
		return separator;
	}
 
}
