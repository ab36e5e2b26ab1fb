/*
 * Forwards game calls to the NanigansEventManager singleton. init also registers this object for
 * activity lifecycle callbacks and passes the SDK the application context. onDestroy is the only
 * lifecycle callback that reaches the SDK; the rest are empty.
 */
package com.lorbeza.framework.nanigans;

import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.IActivityStateListener;
import com.nanigans.android.sdk.NanigansEventManager;

class NanigansManager implements IActivityStateListener
{

	public void init(String nanigansAppId, String facebookAppId)
	{
		ActivityManager.addActivityStateListener(this);
		// The app id arrives as a string and is parsed here, so a non-numeric id throws
		// NumberFormatException out of init after the listener is already registered.
		NanigansEventManager.getInstance().onActivityCreate(
				ActivityManager.getActivity().getApplicationContext(), facebookAppId, Integer.parseInt(nanigansAppId));
	}

	public void setUserId(String userId)
	{
		NanigansEventManager.getInstance().setUserId(userId);
	}

	public void trackAppLaunch(String url)
	{
		NanigansEventManager.getInstance().trackAppLaunch(url);
	}

	public void setDebugMode(boolean enable)
	{
		NanigansEventManager.getInstance().setDebug(enable);
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onRestart()
	{
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onStop()
	{
	}

	/**
	 * The activity's destruction is passed on so the SDK can finish its own work.
	 */
	@Override
	public void onDestroy()
	{
		NanigansEventManager.getInstance().onDestroy();
	}

	@Override
	public void onRecreate()
	{
	}


}
