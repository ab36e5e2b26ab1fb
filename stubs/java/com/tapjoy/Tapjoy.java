// Stand-in for the Tapjoy SDK (ad service). connect keeps the API key and flags and reports success on the main thread;
// the user id, GCM sender, debug flag, completed actions, tracked purchases and activity start/stop calls are kept in
// the public static fields below. reset() forgets everything (for tests).
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Tapjoy
{
	public static String s_apiKey;
	public static Hashtable<String, ?> s_connectFlags;
	public static String s_userId;
	public static String s_gcmSender;
	public static boolean s_debugEnabled;
	public static final List<String> s_completedActions = new ArrayList<String>();
	// each: { skuDetails, purchaseData, dataSignature, campaignId }
	public static final List<String[]> s_purchases = new ArrayList<String[]>();
	// "onActivityStart" / "onActivityStop", in call order
	public static final List<String> s_lifecycle = new ArrayList<String>();

	private static boolean s_connected;

	public static synchronized void reset()
	{
		s_apiKey = null;
		s_connectFlags = null;
		s_userId = null;
		s_gcmSender = null;
		s_debugEnabled = false;
		s_completedActions.clear();
		s_purchases.clear();
		s_lifecycle.clear();
		s_connected = false;
	}

	public static boolean connect(Context context, String apiKey, Hashtable<String, ?> flags, final TJConnectListener listener)
	{
		s_apiKey = apiKey;
		s_connectFlags = flags;
		new Handler(Looper.getMainLooper()).post(() -> {
			s_connected = true;
			if (listener != null)
			{
				listener.onConnectSuccess();
			}
		});
		return true;
	}

	public static boolean isConnected()
	{
		return s_connected;
	}

	public static void setDebugEnabled(boolean enabled)
	{
		s_debugEnabled = enabled;
	}

	public static void setUserID(String userId)
	{
		s_userId = userId;
	}

	public static void setGcmSender(String senderId)
	{
		s_gcmSender = senderId;
	}

	public static void actionComplete(String actionId)
	{
		s_completedActions.add(actionId);
	}

	public static void trackPurchase(String skuDetails, String purchaseData, String dataSignature, String campaignId)
	{
		s_purchases.add(new String[] { skuDetails, purchaseData, dataSignature, campaignId });
	}

	public static void onActivityStart(Activity activity)
	{
		s_lifecycle.add("onActivityStart");
	}

	public static void onActivityStop(Activity activity)
	{
		s_lifecycle.add("onActivityStop");
	}
}
