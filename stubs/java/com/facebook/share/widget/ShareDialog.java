// Stand-in for the Facebook SDK (sign-in / social service): ShareDialog. show starts Facebook's share screen (the service's
// and the player's part) for result with request code 64207: an Intent with action ACTION_SHARE carrying the link, the
// description and the image URL (as strings). An OK result gives a Sharer.Result with the result's EXTRA_POST_ID.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog
{
	public static final int REQUEST_CODE = 64207;
	public static final String ACTION_SHARE = "com.facebook.SHARE";
	// Share intent extras (String).
	public static final String EXTRA_LINK = "com.facebook.share.LINK";
	public static final String EXTRA_DESCRIPTION = "com.facebook.share.DESCRIPTION";
	public static final String EXTRA_IMAGE = "com.facebook.share.IMAGE";
	// Result extra (String): the id of the post made.
	public static final String EXTRA_POST_ID = "com.facebook.share.POST_ID";

	private final Activity m_activity;

	public ShareDialog(Activity activity)
	{
		m_activity = activity;
	}

	public static boolean canShow(Class<?> contentType)
	{
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback)
	{
		callbackManager.registerCallback(REQUEST_CODE, callback, new CallbackManager.ResultMaker<Sharer.Result>() {
			@Override
			public Sharer.Result make(Intent data)
			{
				return new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID));
			}
		});
	}

	public void show(ShareLinkContent content)
	{
		Intent intent = new Intent(ACTION_SHARE);
		intent.putExtra(EXTRA_LINK, asString(content.getContentUrl()));
		intent.putExtra(EXTRA_DESCRIPTION, content.getContentDescription());
		intent.putExtra(EXTRA_IMAGE, asString(content.getImageUrl()));
		m_activity.startActivityForResult(intent, REQUEST_CODE);
	}

	private static String asString(Uri uri)
	{
		return uri == null ? null : uri.toString();
	}
}
