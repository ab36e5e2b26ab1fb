// Stand-in for the Facebook Audience Network SDK (ad service): settings; the test devices added are kept.
package com.facebook.ads;

import java.util.ArrayList;
import java.util.List;

public class AdSettings
{
	public static final List<String> s_testDevices = new ArrayList<String>();

	public static void addTestDevice(String deviceIdHash)
	{
		s_testDevices.add(deviceIdHash);
	}
}
