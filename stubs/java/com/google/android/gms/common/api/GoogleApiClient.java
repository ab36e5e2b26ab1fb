// Stand-in for Google Play services (common): GoogleApiClient. The device's Play services keep the signed-in account in
// static state; the player starts signed out. connect() tells, on the main thread, onConnected when an account is signed in,
// else onConnectionFailed(SIGN_IN_REQUIRED), whose resolution starts the sign-in screen (action ACTION_SIGN_IN). That screen
// is the service's and the player's part: a test (or the start) plays it by calling signIn(account), which records the
// account on the device's Play services and gives the result data, and handing RESULT_OK back to the activity (the project
// then calls connect() again); for a cancel it just hands back RESULT_CANCELED. signOut() is the player signing out.
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";
	// Sign-in result extra (String): the account the player signed in with.
	public static final String EXTRA_ACCOUNT_NAME = AccountManager.KEY_ACCOUNT_NAME;

	private static volatile String s_signedInAccountName;

	public interface ConnectionCallbacks
	{
		int CAUSE_SERVICE_DISCONNECTED = 1;
		int CAUSE_NETWORK_LOST = 2;

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final List<ConnectionCallbacks> m_connectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> m_failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context)
		{
		}

		public Builder addApi(Api api)
		{
			return this;
		}

		public Builder addScope(Scope scope)
		{
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			m_connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			m_failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(m_connectionCallbacks, m_failedListeners);
		}
	}

	private final List<ConnectionCallbacks> m_connectionCallbacks;
	private final List<OnConnectionFailedListener> m_failedListeners;
	private volatile boolean m_connected;
	private volatile boolean m_connecting;

	private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks, List<OnConnectionFailedListener> failedListeners)
	{
		m_connectionCallbacks = connectionCallbacks;
		m_failedListeners = failedListeners;
	}

	// The player signs in on the sign-in screen with this account: returns the screen's result data (for RESULT_OK).
	public static Intent signIn(String accountName)
	{
		s_signedInAccountName = accountName;
		return new Intent().putExtra(EXTRA_ACCOUNT_NAME, accountName);
	}

	public static void signOut()
	{
		s_signedInAccountName = null;
	}

	public static String getSignedInAccountName()
	{
		return s_signedInAccountName;
	}

	public void connect()
	{
		if (m_connected || m_connecting)
		{
			return;
		}
		m_connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				if (!m_connecting)
				{
					return; // disconnected meanwhile
				}
				m_connecting = false;
				if (s_signedInAccountName != null)
				{
					m_connected = true;
					for (ConnectionCallbacks callbacks : m_connectionCallbacks)
					{
						callbacks.onConnected(null);
					}
				}
				else
				{
					for (OnConnectionFailedListener listener : m_failedListeners)
					{
						listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
					}
				}
			}
		});
	}

	public void disconnect()
	{
		m_connected = false;
		m_connecting = false;
	}

	public boolean isConnected()
	{
		return m_connected;
	}

	public boolean isConnecting()
	{
		return m_connecting;
	}
}
