// Stand-in for the Facebook SDK (sign-in / social service): GameRequestDialog. show starts Facebook's game request screen (the
// service's and the player's part) for result with request code 64210: an Intent with action ACTION_GAME_REQUEST carrying the
// message (EXTRA_MESSAGE) and the recipients (EXTRA_RECIPIENTS, String[]). An OK result gives a GameRequestDialog.Result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog
{
	public static final int REQUEST_CODE = 64210;
	public static final String ACTION_GAME_REQUEST = "com.facebook.GAME_REQUEST";
	public static final String EXTRA_MESSAGE = "com.facebook.request.MESSAGE";
	public static final String EXTRA_RECIPIENTS = "com.facebook.request.RECIPIENTS";

	public static final class Result
	{
	}

	private final Activity m_activity;

	public GameRequestDialog(Activity activity)
	{
		m_activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback)
	{
		callbackManager.registerCallback(REQUEST_CODE, callback, new CallbackManager.ResultMaker<Result>() {
			@Override
			public Result make(Intent data)
			{
				return new Result();
			}
		});
	}

	public void show(GameRequestContent content)
	{
		Intent intent = new Intent(ACTION_GAME_REQUEST);
		intent.putExtra(EXTRA_MESSAGE, content.getMessage());
		List<String> recipients = content.getRecipients();
		if (recipients != null)
		{
			intent.putExtra(EXTRA_RECIPIENTS, recipients.toArray(new String[recipients.size()]));
		}
		m_activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
