/*
 * Opens the store listing for the running app's package. It tries the market: scheme first, and if
 * no activity can handle it, opens the same listing over https in a browser. Both links are built
 * from a fixed prefix plus the package name.
 */
package com.lorbeza.framework.rateapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;

public class StorePageManager
{
	private static String linkBase = "market://details?id=";
	private static String webLinkBase = "https://play.google.com/store/apps/details?id=";

	   
	public static final void openStorePage()
	{
		String	appPackage = ActivityManager.getActivity().getPackageName();
		String	storeLink = linkBase + appPackage;
        
		Application.trace( "Opening store page: %s", storeLink );
        Intent goToStore = new Intent( Intent.ACTION_VIEW, Uri.parse( storeLink ) );
        // NEW_TASK starts the store or browser in its own task, not on top of the game's activity
        // stack.
        goToStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ActivityManager.getActivity().startActivity(goToStore);
        } catch (ActivityNotFoundException e) {
            // no app for the store link: the same page in the browser
            goToStore.setData( Uri.parse( webLinkBase + appPackage ) );
            ActivityManager.getActivity().startActivity(goToStore);
        }
	}
}
