/*
 * Forwards every broadcast it is registered for to one listener fixed at construction, without
 * looking at the intent's action or extras.
 */
package com.lorbeza.framework.store.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives the billing service's PURCHASES_UPDATED broadcast and tells its listener.
public class IabBroadcastReceiver extends BroadcastReceiver
{
	public interface IabBroadcastListener
	{
		void receivedBroadcast();
	}

	private final IabBroadcastListener	m_listener;

	public IabBroadcastReceiver( IabBroadcastListener listener )
	{
		m_listener = listener;
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		// A null listener makes each broadcast a no-op.
		if ( m_listener != null )
			m_listener.receivedBroadcast();
	}
}
