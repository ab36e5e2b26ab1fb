package com.lorbeza.framework.chartboost;

import android.graphics.Bitmap;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.InPlay.CBInPlay;
import com.chartboost.sdk.Model.CBError;
import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;
import com.lorbeza.engine.application.HconfHelper;
import com.lorbeza.engine.application.IActivityStateListener;

import java.io.ByteArrayOutputStream;

/**
 * Bridges Chartboost delegate callbacks and activity lifecycle events to native code. The
 * constructor registers this object as an activity state listener, so lifecycle events are
 * forwarded to Chartboost.
 */
public class ChartboostManager extends ChartboostDelegate implements IActivityStateListener
{
    /**
     * In-play ad from the last getInPlay call. It is overwritten with null when no ad is found,
     * which turns clickInPlay and showInPlay into no-ops.
     */
    CBInPlay m_inPlayAd;

    public ChartboostManager()
    {
        Application.trace("ChartBoostManager.<init>()");
        ActivityManager.addActivityStateListener( this );
    }

    /**
     * Order matters here: onRecreate starts the SDK and calls onCreate before the delegate is set,
     * then resume and start follow. Video prefetching is switched off only after the session has
     * started.
     */
    public void startSession ()
    {
        onRecreate();
        Chartboost.setDelegate(this);
        onResume();
        onStart();
        setShouldPrefetchVideoContent(false);
    }

    // Caching Interstitial
    public void cacheInterstitial(String location)
    {
        Chartboost.cacheInterstitial(location);
    }

    // Whether interstitial is loaded or not.
	// If interstitial has been cached, return true, otherwise, return false;
    public boolean hasCachedInterstitial (String location)
    {
        return Chartboost.hasInterstitial(location);
    }

    // Showing interstitial when that is cached.
    public void showInterstitial(String location)
    {
        // If nothing is cached for this location, nothing is shown and no callback reaches native
        // code.
        if (hasCachedInterstitial(location))
        {
            Chartboost.showInterstitial(location);
        }
    }

    // Closing interstitial
    public void closeInterstitial()
    {
        // Closing goes through Chartboost's back-press handling.
        Chartboost.onBackPressed();
    }

    // Caching In-PLay video ad
    public void cacheInPlay( String location )
    {
        CBInPlay.cacheInPlay( location );
    }

    /**
     * Fetches the cached in-play ad for the location. Native code gets its PNG icon and app name,
     * or onGetInPlayVoid when there is none.
     */
    public void getInPlay(String location)
    {
        m_inPlayAd = CBInPlay.getInPlay( location );
        if (m_inPlayAd != null)
        {
            // Convert Bitmap to byte
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            m_inPlayAd.getAppIcon().compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            onGetInPlay(byteArray, m_inPlayAd.getAppName(), location);
        }
        else
        {
            onGetInPlayVoid();
        }
    }

    public void clickInPlay()
    {
        if (m_inPlayAd != null)
            m_inPlayAd.click();
    }

    public void showInPlay()
    {
        if (m_inPlayAd != null)
        {
            Application.trace("Chartboostmanager: showInPlay");
            m_inPlayAd.show();
        }
        else
            Application.trace("Chartboostmanager: InplayAd is null...can't show");
    }

    // Whether ads are cached automatically by the Chartboost SDK
    public void setAutoCacheAds(boolean autoCache)
    {
        Application.trace("Chartboostmanager: setAutoCacheAds");
        Chartboost.setAutoCacheAds(autoCache);
    }

    // Whether video content is prefetched by the Chartboost SDK
    public void setShouldPrefetchVideoContent(boolean prefetch)
    {
        Application.trace("Chartboostmanager: setShouldPrefetchVideoContent");
        Chartboost.setShouldPrefetchVideoContent(prefetch);
    }

    // ********************************************************************
    // Delegate method for android
    // ********************************************************************

    @Override
    public void didDismissInterstitial( String location )
    {
        Application.trace("ChartboostListener: dismiss interstitial");
    }

    // A click on the interstitial is reported to native code as a close by click.
    @Override
    public void didClickInterstitial(String location)
    {
        Application.trace("ChartboostListener: click interstitial");
        onInterstitialClosed(true);
    }

    @Override
    public void didCloseInterstitial(String location)
    {
        Application.trace("ChartboostListener: closed interstitial");
        // A close without a click is reported as on_click = false.
        onInterstitialClosed(false);
    }

    /*
        Delegate method for ChartBoost.
        Triggered when a specified interstitial has been cached.
    */
    @Override
    public void didCacheInterstitial(String location)
    {
        Application.trace("ChartboostListener: cached interstitial");
        // Caching success and load failure both go through onDidCacheInterstitial, with true and
        // false.
        onDidCacheInterstitial(true);
    }

    // Allow to display the interstitial ad.
    @Override
    public boolean shouldDisplayInterstitial(String location)
    {
        return true;
    }

    // Allow the interstitial to be requested and cached.
    @Override
    public boolean shouldRequestInterstitial(String location)
    {
        return true;
    }

    /*
        Triggered when a specified interstitial has failed to load, including data about the type of error.
    */
    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
    {
        Application.trace("ChartboostListener: fail to load interstitial with error: " + error.toString());
        // Load failure is reported to native code as a failed cache.
        onDidCacheInterstitial(false);
    }

    @Override
    public void didFailToRecordClick(String url, CBError.CBClickError error)
    {
        Application.trace("ChartboostListener: Failed to open ad url %s with error: %s", url, error.toString());
    }

    /*
        Delegate method for ChartBoost.
        Triggered when a specified in play has been cached.
     */
    @Override
    public void didCacheInPlay(String location)
    {
        onDidCacheInPlay(true);
    }

    /*
        Triggered when a specified in play has failed to load, including data about the type of error.
     */
    @Override
    public void didFailToLoadInPlay(String location, CBError.CBImpressionError error)
    {
        Application.trace("ChartboostListener: Failed to load ad in play %s with error: %s", location, error.toString());
        onDidCacheInPlay(false);
    }

    // ********************************************************************
    // Activity listener
    // ********************************************************************
    @Override
    public void onStart()
    {
        Chartboost.onStart( ActivityManager.getActivity() );
    }

    @Override
    public void onStop()
    {
        Chartboost.onStop( ActivityManager.getActivity() );
    }

    @Override
    public void onRecreate()
    {
        // The app id and signature are read from the network config every time the activity is
        // recreated.
        Chartboost.startWithAppId(ActivityManager.getActivity(),
                HconfHelper.readNetwork( "chartboost app id" ),
                HconfHelper.readNetwork( "chartboost signature" ) );
        Chartboost.onCreate( ActivityManager.getActivity() );
    }

    @Override
    public void onResume()
    {
        Chartboost.onResume( ActivityManager.getActivity() );
    }

    @Override
    public void onDestroy()
    {
        Chartboost.onDestroy( ActivityManager.getActivity() );
    }

    @Override
    public void onPause()
    {
        Chartboost.onPause( ActivityManager.getActivity() );
    }

    /**
     * Chartboost gets no call on restart.
     */
    @Override
    public void onRestart()
    {

    }

    // native methods
    public native void onInterstitialClosed( boolean on_click );

    public native void onDidCacheInterstitial( boolean result );

    public native void onDidCacheInPlay( boolean result );

    public native void onGetInPlay( byte[] appIcon, String appName, String location );

    public native void onGetInPlayVoid();
}
