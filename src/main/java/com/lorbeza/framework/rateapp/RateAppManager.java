/*
 * Decides whether to show a rate-this-app dialog, keeping its memory in the private "apprater"
 * shared preferences: a state (later, rated or canceled), the time of the last prompt, and the
 * version code that was rated. tryToShowPopup first runs checkVersion, which turns a rated state
 * back into later once the installed version code is higher than the rated one. It then shows the
 * dialog if no prompt time is stored, or if now has reached the last prompt time plus a delay in
 * days picked by the state. showRateDialog stores the prompt time in the caller's editor, and each
 * button's listener writes the new state and commits. The rate button also opens the store page
 * through StorePageManager.
 */
package com.lorbeza.framework.rateapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RateAppManager
{	
	/**
	 * The states are stored as ints, and STATE_LATER is also the default when no state is stored,
	 * so a fresh install acts like "later" with no prompt time yet.
	 */
	private static final int STATE_LATER		= 0;
	private static final int STATE_RATED		= 1;
	private static final int STATE_CANCELED		= 2;
	
	private static final String STATE_KEY			= "rateState";
	private static final String RATED_VERSION_KEY	= "ratedVersion";
	private static final String LAST_PROMPT_KEY		= "lastPrompt";
	
	/**
	 * Days to wait after the user chose "later"; it also applies in the default state and after
	 * checkVersion resets a rated state.
	 */
	private int		mLaterReminderDelay = 7;
	/**
	 * Days to wait after the user chose the cancel button.
	 */
	private	int		mCancelReminderDelay = 30;
	
	
	/**
	 * No range check: with a delay of 0 the next prompt time equals the last one, so the dialog is
	 * shown again on every later call.
	 */
	public void init ( int laterReminderDelay, int cancelReminderDelay )
	{
		Application.trace( "Initialise RateAppManager. LaterReminderDelay: %d, CancelReminderDelay: %d", laterReminderDelay, cancelReminderDelay );
		mLaterReminderDelay = laterReminderDelay;
		mCancelReminderDelay = cancelReminderDelay;
	}
	
	
    /**
     * Needs a current activity from ActivityManager, both for the preferences and for the dialog.
     * An empty laterBtn or cancelBtn leaves that button off the dialog.
     */
    public final void tryToShowPopup(final String title, final String rateBtn, final String laterBtn, final String cancelBtn) 
    {
    	// Runs before the state is read, so that the first call after an upgrade already sees the
    	// reset state.
    	checkVersion();
    	
    	Application.trace( "Trying to show rating popup..." );
        final SharedPreferences    preferences		= ActivityManager.getActivity().getSharedPreferences( "apprater", Context.MODE_PRIVATE );
        int							state			= preferences.getInt( STATE_KEY, STATE_LATER );
        
		Application.trace( "RateAppState: %d", state );
        if ( state == STATE_RATED )
        {
        	Application.trace( "Application was already rated by player. Canceling." );
        }
        else
        {	
	        SharedPreferences.Editor	editor			= preferences.edit();
	        // Zero is the "never prompted" value, because it is the default when the key is
	        // absent.
	        Long						lastPromptLaunch = preferences.getLong( LAST_PROMPT_KEY, 0 );
	        boolean						showPopup		= false;
	        if ( lastPromptLaunch == 0 )
	        {
	        	// If last prompt launch is not defined it means that the prompt
	        	// has never been shown. So shows it now and set the last prompt launch
	        	// date to now;
	            showPopup = true;
	        }
	        else
	        {
	        	Application.trace( "Last rating promt was: %s", getFormatedDate( lastPromptLaunch ) );
	        	
	        	// The 24L makes the product long arithmetic: for 30 days, 30*24*60*60*1000 =
	        	// 2,592,000,000 ms, which is larger than Integer.MAX_VALUE (2,147,483,647) and
	        	// would wrap as an int.
	        	int		reminderDelay = state == STATE_CANCELED ? mCancelReminderDelay : mLaterReminderDelay;
			        
	            // Calculate the time the prompt should be shown again
	            // according to the reminderDelay (in days)
	            long nextPromptLaunch = lastPromptLaunch + reminderDelay*24L*60*60*1000;
	            
	            Application.trace( "Next rating prompt scheduled: %s", getFormatedDate( nextPromptLaunch ) );
	            // The test uses >=, so a call that lands exactly on the scheduled time already
	            // shows the dialog.
	            if ( System.currentTimeMillis() >= nextPromptLaunch )
	            {
	                // The next prompt time was reached, so we can prompt again
	                showPopup = true;
	            }
	        }
	        
	        if ( showPopup )
	        {
	        	// showRateDialog puts the current time under LAST_PROMPT_KEY in this editor, and
	        	// the commit below saves it before the user has picked a button.
	        	showRateDialog( editor, title, rateBtn, laterBtn, cancelBtn );
	        }
	        
			// Saves the prompt time if the dialog was shown; if it was not, the editor holds no
			// changes. The button listeners later write to and commit this same editor again.
			editor.commit();
        }
    }

    /**
     * The listeners write their state through the editor passed in and commit it themselves,
     * because they run after tryToShowPopup has already committed.
     */
    public final void showRateDialog(final SharedPreferences.Editor editor, String title, String rateBtn, String laterBtn, String cancelBtn) 
    {
    	Application.trace( "Showing rating popup." );
    	editor.putLong( LAST_PROMPT_KEY, System.currentTimeMillis() );

        // Now create the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityManager.getActivity());
        // setCancelable(false) means the dialog can only be closed by a button, so every close
        // records a state. If both other labels are empty, rating is the only way out.
        builder
        	.setMessage(title)
        	.setCancelable(false)
            .setPositiveButton(rateBtn, new DialogInterface.OnClickListener() 
	            { 
            	    public void onClick(DialogInterface dialog, int id)
            	    {
	        	        if (editor != null)
	        	        {
	        	        	editor.putInt( STATE_KEY, STATE_RATED );
	        	        	// Storing the version code lets checkVersion ask again once a higher
	        	        	// version is installed.
	        	        	editor.putInt( RATED_VERSION_KEY, getCurrentVersion() );
	        	            editor.commit();
	        	        }
	        	        StorePageManager.openStorePage();
	        	        // Done : rate now, no more reminder
	        	        dialog.dismiss();
            	    }
	            } );
        // When the label is empty the button is left off, and the stored state does not change.
        if ( laterBtn.length() > 0 )
        {
	        builder.setNeutralButton( laterBtn, new DialogInterface.OnClickListener() 
		        { 
	    	        public void onClick(DialogInterface dialog, int id)
	    	        {
	    	        	if (editor != null)
	        	        {
	        	        	// With LATER, the wait is counted from the prompt time that was stored
	        	        	// when this dialog opened.
	        	        	editor.putInt( STATE_KEY, STATE_LATER );
	        	            editor.commit();
	        	        }
	        	        dialog.dismiss();
	    	        }
		        } );
        }
        
        if ( cancelBtn.length() > 0 )
        {
	        builder.setNegativeButton( cancelBtn, new DialogInterface.OnClickListener() 
		        { 
	    	        public void onClick(DialogInterface dialog, int id)
	    	        {
	    	        	if (editor != null)
	        	        {
	        	        	editor.putInt( STATE_KEY, STATE_CANCELED );
	        	            editor.commit();
	        	        }
	        	        dialog.dismiss();
	    	        }
		        } );
	    }        
        
        
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Used only for trace output. It builds a new formatter on each call and formats with the
     * device's default time zone.
     */
    private final String getFormatedDate( long timeInMs ) 
    {
    	DateFormat	formatter = new SimpleDateFormat( "dd/MM/yyyy hh:mm:ss.SSS" );
    	
    	Calendar	calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(timeInMs);
    	return formatter.format( calendar.getTime() );
    }
    
    /**
     * Example: rated at version code 12 and now running 13, the state goes back to LATER. The
     * stored prompt time is kept, so the next prompt comes at that time plus the later delay.
     */
    private final void checkVersion()
    {
    	SharedPreferences preferences = ActivityManager.getActivity().getSharedPreferences( "apprater", Context.MODE_PRIVATE );
    	
    	if ( preferences.getInt( STATE_KEY, STATE_LATER ) == STATE_RATED )
    	{
    		// Falls back to 0 when no version is stored, so any real version code above 0 counts
    		// as newer.
    		int		ratedVersion = preferences.getInt( RATED_VERSION_KEY, 0 );
    		
    		if ( getCurrentVersion() > ratedVersion )
    		{
    			Application.trace( "New version not already rated. Resetting rating history." );
    			SharedPreferences.Editor editor = preferences.edit();
    			editor.putInt( STATE_KEY, STATE_LATER );
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Reads versionCode from the package manager for the app's own package name; 0 is returned if
     * the lookup throws NameNotFoundException.
     */
    private final int getCurrentVersion()
    {
        int				version = 0;
        
        try
        {
        	version = ActivityManager.getActivity().getPackageManager().getPackageInfo( ActivityManager.getActivity().getPackageName(), 0 ).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
    	    // just use default value 0
        }
        
        return version;
    }
    
	
}
