/*
 * Wraps the Facebook Audience Network banner, interstitial and native ad objects for an engine
 * that receives results through the native methods `callback`, `nativeAdLoaded` and
 * `nativeAdError`. The class is the listener for all three ad objects, and `onError` and
 * `onAdLoaded` tell them apart by comparing references against the current fields. The banner
 * lives in a RelativeLayout container that `onRecreate` creates, which `configure` calls. So
 * `configure`, or an activity recreation, must come before `prepareBanner`. `onDestroy` detaches
 * the container and destroys every ad object that exists.
 */
package com.lorbeza.framework.facebookads;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;
import com.lorbeza.engine.application.IActivityStateListener;

public class FacebookAdsManager implements InterstitialAdListener, IActivityStateListener  {
	private AdView	m_adView	= null; 
	/**
	 * Holds the banner view and is attached to the activity by `prepareBanner`. It is null until
	 * `onRecreate` runs and again after `onDestroy`.
	 */
	private RelativeLayout	m_container = null;
	private InterstitialAd	m_interstitialAd	= null;
	private NativeAd	m_nativeAd	= null;
	/**
	 * Set by `configure` and read only when `prepareBanner` builds the banner's layout rules.
	 */
	private boolean 	m_alignBannerBottom;

    public FacebookAdsManager() {
        // Registering here lets activity recreation and destruction reach `onRecreate` and
        // `onDestroy`. The container is not created yet.
        ActivityManager.addActivityStateListener(this);
    }
    
    public void configure(boolean alignBannerBottom, String testDeviceId)
    {
        // testDeviceId must be non-null. An empty string skips test-device registration.
        if (!testDeviceId.isEmpty()) {
            AdSettings.addTestDevice(testDeviceId);
        }
        m_alignBannerBottom = alignBannerBottom;
        // Creates the banner container, which `prepareBanner` dereferences without a null check.
        onRecreate();
    }

	public void prepareBanner(String banner_id) {

        // On a repeat call, empties the container and detaches it from the activity, so it is
        // added exactly once further down.
        if (m_container.getChildCount() != 0) {
            m_container.removeAllViews();
            ActivityManager.getActivity().removeView(m_container);
        }

		// The previous banner is destroyed before its field is overwritten, because the listener
		// would otherwise still be attached to an orphaned view.
		if (m_adView != null) {
			m_adView.destroy();
		}
		m_adView = new AdView(ActivityManager.getActivity(), banner_id, AdSize.BANNER_320_50);
		m_adView.setAdListener(this);

        Resources r = ActivityManager.getActivity().getResources();
        // Converts the banner's height from dp to pixels. For example, 50 dp on a screen with
        // density 2.0 gives 100 px. The width spans the whole parent.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AdSize.BANNER_320_50.getHeight(), r.getDisplayMetrics());
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, px);

        if (m_alignBannerBottom) {
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        m_container.addView(m_adView, layout);
        ActivityManager.getActivity().addView(m_container);

        try {
            m_adView.loadAd();
        } catch (Exception ex) {
            // A synchronous load failure is reported the same way as an asynchronous `onError`,
            // with the exception message as text.
            callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_BANNER_ERROR.ordinal(), ex.getMessage());
        }
        
        // The banner starts hidden while it loads and appears only after `showBanner`.
        m_container.setVisibility(View.GONE);
	}
	
	public void showBanner()
	{
        if (m_container != null)
        {
	        m_container.setVisibility(View.VISIBLE);
        }
    }
	
	public void hideBanner()
	{
		if (m_container != null)
		{
			Application.trace("FacebookAdsManager remove banner");
			m_container.setVisibility(View.GONE);
		}

	}

    // Intertital
    public void prepareInterstitial(String intertitial_id) {
    	// Replaces any earlier interstitial, so only the most recently prepared one is shown or
    	// reported.
    	if (m_interstitialAd != null) {
    		m_interstitialAd.destroy();
    	}
    	m_interstitialAd = new InterstitialAd(ActivityManager.getActivity(), intertitial_id);
        // Set the listener to this manager. It will be notified with callbacks for events
    	m_interstitialAd.setAdListener(this);
        // Initiate loading the ad.
        try {
        	m_interstitialAd.loadAd();
        } catch (Exception ex) {
            callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_INTERTITIAL_ERROR.ordinal(), ex.getMessage());
        }
    }

    public void showInterstitial() {
        if (m_interstitialAd != null) {
            // `show` is posted to the UI thread. The field is read when the runnable runs, so a
            // later `prepareInterstitial` call in between changes which ad is shown.
            Application.runInUiThread(new Runnable() {
                public void run() {
                    m_interstitialAd.show();
                }
            });
        }
    }
    
    // Native Ad

    public void loadNativeAd(String nativeId)
    {
        if (m_nativeAd != null) {
            m_nativeAd.destroy();
        }
        m_nativeAd = new NativeAd(ActivityManager.getActivity(), nativeId);

        // Set a listener to get notified on changes or when the user interact with the ad.
        m_nativeAd.setAdListener(this);

        // Initiate a request to load an ad.
        m_nativeAd.loadAd();
    }

    public void showNativeAd()
    {
        if (m_nativeAd != null) {
            // Sends a local broadcast whose action joins an impression prefix with the loaded ad's
            // id. Without a loaded ad, it only traces.
            Intent intent = new Intent("com.facebook.ads.native.impression:" + m_nativeAd.getId());
            LocalBroadcastManager.getInstance(ActivityManager.getActivity()).sendBroadcast(intent);
        } else {
            Application.trace("Facebook native ad hasn't been loaded");
        }
    }

    public void clickNativeAd()
    {
        if (m_nativeAd != null) {
            Intent intent = new Intent("com.facebook.ads.native.click:" + m_nativeAd.getId());
            LocalBroadcastManager.getInstance(ActivityManager.getActivity()).sendBroadcast(intent);
        } else {
            Application.trace("Facebook native ad hasn't been loaded");
        }
    }
 


    /**
     * Native code receives these as ordinals (banner loaded 0, banner error 1, interstitial loaded
     * 2 through interstitial error 6), so reordering or inserting constants changes the numbers it
     * sees.
     */
    enum FACEBOOK_ADS_STATUS {
    	FACEBOOK_ADS_BANNER_LOADED,
    	FACEBOOK_ADS_BANNER_ERROR,
    	
    	FACEBOOK_ADS_INTERTITIAL_LOADED,
    	FACEBOOK_ADS_INTERTITIAL_DISPLAYED,
    	FACEBOOK_ADS_INTERTITIAL_DISMISSED,
    	FACEBOOK_ADS_INTERTITIAL_CLICKED,
        FACEBOOK_ADS_INTERTITIAL_ERROR
    }
    
    /**
     * Implemented in native code. `status` is a FACEBOOK_ADS_STATUS ordinal, and `msg` is empty
     * except for errors.
     */
    public native void callback(int status, String msg);
    public native void nativeAdLoaded(String title, String socialContext, String callToAction, String description, String cover_url, int cover_height, int cover_width, String icon_url, int icon_height, int icon_width, double stars_count);
    public native void nativeAdError(String message);

	@Override
	public void onError(Ad ad, AdError error) {
            // The reference checks mean events from an ad that has since been replaced match no
            // field and are ignored.
            if(ad == m_adView) {
            	callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_BANNER_ERROR.ordinal(), error.getErrorMessage());
                Application.trace("FacebookAds Banner error : " + error.getErrorMessage());
            } else if(ad == m_interstitialAd) {
            	callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_INTERTITIAL_ERROR.ordinal(), error.getErrorMessage());
                Application.trace("FacebookAds Interstitial error : " + error.getErrorMessage());
            }

            // Native-ad errors are checked separately from the banner/interstitial chain and go to
            // `nativeAdError` instead of `callback`.
            if(ad == m_nativeAd) {
                nativeAdError(error.getErrorMessage());
                Application.trace("FacebookAds native error : " + error.getErrorMessage());
            }
	}


	@Override
	public void onAdLoaded(Ad ad) {
		if(ad == m_adView) {
			callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_BANNER_LOADED.ordinal(), "");
		} else if(ad == m_interstitialAd) {
			callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_INTERTITIAL_LOADED.ordinal(), "");
		} else if(ad == m_nativeAd) {
            if (m_nativeAd.getAdCoverImage() != null) {
                Application.trace("FacebookAds native getAdCoverImage url : %s", m_nativeAd.getAdCoverImage().getUrl());
            }
            if (m_nativeAd.getAdIcon() != null) {
                Application.trace("FacebookAds native getAdIcon url : %s", m_nativeAd.getAdIcon().getUrl());
            }
            // Missing fields become "", 0 or 0.0, so native code always receives non-null strings.
            nativeAdLoaded(
                    m_nativeAd.getAdTitle() == null ? "" : m_nativeAd.getAdTitle(),
                    m_nativeAd.getAdSocialContext() == null ? "" : m_nativeAd.getAdSocialContext(),
                    m_nativeAd.getAdCallToAction() == null ? "" : m_nativeAd.getAdCallToAction(),
                    m_nativeAd.getAdBody() == null ? "" : m_nativeAd.getAdBody(),
                    m_nativeAd.getAdCoverImage() == null ? "" : m_nativeAd.getAdCoverImage().getUrl(),
                    m_nativeAd.getAdCoverImage() == null ? 0 : m_nativeAd.getAdCoverImage().getHeight(),
                    m_nativeAd.getAdCoverImage() == null ? 0 : m_nativeAd.getAdCoverImage().getWidth(),
                    m_nativeAd.getAdIcon() == null ? "" : m_nativeAd.getAdIcon().getUrl(),
                    m_nativeAd.getAdIcon() == null ? 0 : m_nativeAd.getAdIcon().getHeight(),
                    m_nativeAd.getAdIcon() == null ? 0 : m_nativeAd.getAdIcon().getWidth(),
                    m_nativeAd.getAdStarRating() == null ? 0.0 : m_nativeAd.getAdStarRating().getValue()
            );
        }
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
		callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_INTERTITIAL_DISPLAYED.ordinal(), "");
		Application.trace("FacebookAds Interstitial Displayed");
	}


	@Override
	public void onInterstitialDismissed(Ad ad) {
		callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_INTERTITIAL_DISMISSED.ordinal(), "");
		Application.trace("FacebookAds Interstitial Dismissed");
	}


	@Override
	public void onAdClicked(Ad ad) {
		// Only interstitial clicks reach native code. The trace below runs for a click on any ad.
		if(ad == m_interstitialAd)
			callback(FACEBOOK_ADS_STATUS.FACEBOOK_ADS_INTERTITIAL_CLICKED.ordinal(), "");
                Application.trace("FacebookAds clicked");
	}
	
	@Override
	public void onRecreate() {
		// Each activity recreation gets a fresh container bound to the current activity. Any
		// banner must then be prepared again to be placed in it.
		m_container = new RelativeLayout(ActivityManager.getActivity());
	}

	@Override
	public void onResume() {
	}

        @Override
        public void onStart() {
        }

	@Override
	public void onRestart() {
	}

	@Override
	public void onPause() {
	}

        @Override
        public void onStop() {
        }

	@Override
	public void onDestroy() {
		// The container is removed from the activity before its children are cleared and the field
		// is nulled. `showBanner` and `hideBanner` then become no-ops until `onRecreate`.
		if (m_container != null)
		{
	                ActivityManager.getActivity().removeView(m_container);
			m_container.removeAllViews();
			m_container = null;
		}
		
		if (m_adView != null) {
			m_adView.destroy();
		}
		
		if (m_interstitialAd != null) {
			m_interstitialAd.destroy();
		}

		if (m_nativeAd != null) {
			m_nativeAd.destroy();
		}
	}
}
