// Stand-in for the Android support library v4 (android.support.v4.content.LocalBroadcastManager): broadcasts
// within the process; a sent intent goes, on the main looper, to each receiver whose filter has its action.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager
{
	private static LocalBroadcastManager s_instance;

	private final Context m_context;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final List<BroadcastReceiver> m_receivers = new ArrayList<BroadcastReceiver>();
	private final List<IntentFilter> m_filters = new ArrayList<IntentFilter>();

	private LocalBroadcastManager(Context context)
	{
		m_context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context)
	{
		if (s_instance == null)
		{
			Context appContext = context.getApplicationContext();
			s_instance = new LocalBroadcastManager(appContext != null ? appContext : context);
		}
		return s_instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		m_receivers.add(receiver);
		m_filters.add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver)
	{
		for (int i = m_receivers.size() - 1; i >= 0; i--)
		{
			if (m_receivers.get(i) == receiver)
			{
				m_receivers.remove(i);
				m_filters.remove(i);
			}
		}
	}

	public synchronized boolean sendBroadcast(final Intent intent)
	{
		final List<BroadcastReceiver> targets = new ArrayList<BroadcastReceiver>();
		for (int i = 0; i < m_receivers.size(); i++)
		{
			// Only the action is matched. The support library instead runs the full IntentFilter
			// match, which also checks data, type and categories.
			if (intent.getAction() != null && m_filters.get(i).matchAction(intent.getAction()))
			{
				targets.add(m_receivers.get(i));
			}
		}
		if (targets.isEmpty())
		{
			return false;
		}
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (BroadcastReceiver receiver : targets)
				{
					receiver.onReceive(m_context, intent);
				}
			}
		});
		return true;
	}
}
