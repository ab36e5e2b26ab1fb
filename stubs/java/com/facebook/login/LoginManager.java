// Stand-in for the Facebook SDK (sign-in / social service): LoginManager. Logging in starts Facebook's login screen (the
// service's and the player's part) for result with request code 64206: an Intent with action ACTION_LOGIN carrying the asked
// permissions (EXTRA_PERMISSIONS) and whether they are publish ones (EXTRA_PUBLISH). An OK result makes a new current
// AccessToken: its permissions are the result's EXTRA_PERMISSIONS, or else those asked (plus those already granted); its
// token is the result's EXTRA_TOKEN, or else a made-up one.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager
{
	public static final int REQUEST_CODE = 64206;
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	// Login intent and result extra (String[]): the permissions asked / granted.
	public static final String EXTRA_PERMISSIONS = "com.facebook.PERMISSIONS";
	// Login intent extra (boolean): the permissions asked are publish permissions.
	public static final String EXTRA_PUBLISH = "com.facebook.PUBLISH";
	// Result extra (String): the access token given.
	public static final String EXTRA_TOKEN = "com.facebook.TOKEN";

	private static final LoginManager s_instance = new LoginManager();

	private Collection<String> m_askedPermissions = new HashSet<String>();

	public static LoginManager getInstance()
	{
		return s_instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
		callbackManager.registerCallback(REQUEST_CODE, callback, new CallbackManager.ResultMaker<LoginResult>() {
			@Override
			public LoginResult make(Intent data)
			{
				AccessToken token = new AccessToken(grantedToken(data), grantedPermissions(data));
				AccessToken.setCurrentAccessToken(token);
				return new LoginResult();
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		logIn(activity, permissions, false);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions)
	{
		logIn(activity, permissions, true);
	}

	public void logOut()
	{
		AccessToken.setCurrentAccessToken(null);
	}

	private void logIn(Activity activity, Collection<String> permissions, boolean publish)
	{
		m_askedPermissions = new HashSet<String>(permissions);
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putExtra(EXTRA_PERMISSIONS, permissions.toArray(new String[permissions.size()]));
		intent.putExtra(EXTRA_PUBLISH, publish);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	private String grantedToken(Intent data)
	{
		if (data != null && data.hasExtra(EXTRA_TOKEN))
		{
			return data.getStringExtra(EXTRA_TOKEN);
		}
		return UUID.randomUUID().toString();
	}

	private Set<String> grantedPermissions(Intent data)
	{
		if (data != null && data.hasExtra(EXTRA_PERMISSIONS))
		{
			return new HashSet<String>(Arrays.asList(data.getStringArrayExtra(EXTRA_PERMISSIONS)));
		}
		Set<String> granted = new HashSet<String>(m_askedPermissions);
		AccessToken current = AccessToken.getCurrentAccessToken();
		if (current != null)
		{
			granted.addAll(current.getPermissions());
		}
		return granted;
	}
}
