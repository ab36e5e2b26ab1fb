// Stand-in for the AppLovin SDK (ad service): the event service; each tracked in-app purchase is kept
// (its intent and its parameters, in the same order).
package com.applovin.sdk;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLovinEventService
{
	public static final List<Intent> s_purchaseIntents = new ArrayList<Intent>();
	public static final List<Map<String, String>> s_purchaseParameters = new ArrayList<Map<String, String>>();

	public void trackInAppPurchase(Intent purchaseIntent, Map<String, String> parameters)
	{
		s_purchaseIntents.add(purchaseIntent);
		s_purchaseParameters.add(new HashMap<String, String>(parameters));
	}
}
