package com.lorbeza.framework.rateapp;

import android.content.Intent;
import android.net.Uri;

import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;

public class StorePageManager
{
	private static String linkBase = "market://details?id=";

	   
	public static final void openStorePage()
	{
		String	appPackage = ActivityManager.getActivity().getPackageName();
		String	storeLink = linkBase + appPackage;
        
		Application.trace( "Opening store page: %s", storeLink );
        Intent goToStore = new Intent( Intent.ACTION_VIEW, Uri.parse( storeLink ) );
        goToStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityManager.getActivity().startActivity(goToStore);
	}
}
