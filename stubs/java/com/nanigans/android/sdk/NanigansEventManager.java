// Replacement for the Nanigans SDK's event manager (no registry serves it): it keeps what it is told. Nothing is sent.
package com.nanigans.android.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NanigansEventManager {
	private static final NanigansEventManager s_instance = new NanigansEventManager();

	public Context context;
	public String facebookAppId;
	public int appId;
	public String userId;
	public boolean debug;
	public boolean destroyed;
	public final List<String> appLaunches = new ArrayList<String>();

	public static NanigansEventManager getInstance() { return s_instance; }

	public void onActivityCreate(Context context, String facebookAppId, int appId) {
		this.context = context;
		this.facebookAppId = facebookAppId;
		this.appId = appId;
		destroyed = false;
	}

	public void setUserId(String userId) { this.userId = userId; }

	public void trackAppLaunch(String url) { appLaunches.add(url); }

	public void setDebug(boolean debug) { this.debug = debug; }

	public void onDestroy() { destroyed = true; }
}
