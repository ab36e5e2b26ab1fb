// Stand-in for the Tapjoy SDK (ad service): its install referrer receiver; it keeps the referrer it receives.
package com.tapjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver
{
	public static String s_referrer;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		s_referrer = intent.getStringExtra("referrer");
	}
}
