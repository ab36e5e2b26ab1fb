/*
 * Connects the AppLovin SDK to native code for interstitials, rewarded videos, a single native ad
 * and in-app purchase tracking. Each ad outcome goes back through a native method as an int pair:
 * a state ordinal and an ErrorType ordinal. init creates m_video, which the rewarded-video methods
 * then read. loadNativeAd stores m_nativeAd, which the click and impression methods check ids
 * against. init also registers this object with IabHelper, so onPurchaseSuccess can forward
 * purchases to the SDK event service.
 */
package com.lorbeza.framework.applovin;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPostbackListener;
import com.applovin.sdk.AppLovinSdk;
import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;
import com.lorbeza.framework.store.util.IPurchaseListener;
import com.lorbeza.framework.store.util.IabHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements IPurchaseListener so that IabHelper can call onPurchaseSuccess once init has
 * registered this instance.
 */
public class AppLovinManager implements IPurchaseListener {
	public AppLovinManager() {
		Application.trace("AppLovinManager.<init>()");
	}

	/**
	 * Order matters here: the SDK is initialized before the rewarded interstitial is created.
	 * cacheRewardedVideo, isRewardedVideoCached and showRewardedVideo dereference m_video, so
	 * calling them before init throws NullPointerException.
	 */
	public final void init() {
		AppLovinSdk.initializeSdk(ActivityManager.getActivity());
		IabHelper.addPurchaseListener(this);

		m_video = AppLovinIncentivizedInterstitial
				.create(ActivityManager.getActivity());
	}

	/**
	 * Holds only the most recent native ad. Each successful load replaces it, and click and
	 * impression calls are matched against its id.
	 */
	private AppLovinNativeAd m_nativeAd;
	/**
	 * A new dialog is created, with fresh listeners, on every showInterstitial call that finds an
	 * ad ready.
	 */
	private AppLovinInterstitialAdDialog interstitialAdDialog;
	private AppLovinIncentivizedInterstitial m_video;

	/**
	 * If no interstitial is ready, only NotAvailable is reported and nothing is shown.
	 * placementTrigger must not be null, because isEmpty is called on it.
	 */
	public final void showInterstitial(String placementTrigger) {

		Application.trace("Lovin - Showing interstitial...");

		if (AppLovinInterstitialAd.isAdReadyToDisplay(ActivityManager.getActivity())) {
			AppLovinSdk ls = AppLovinSdk.getInstance(ActivityManager.getActivity());

			interstitialAdDialog = AppLovinInterstitialAd.create(ls, ActivityManager.getActivity());

			interstitialAdDialog.setAdVideoPlaybackListener(new AppLovinAdVideoPlaybackListener() {
				@Override
				public void videoPlaybackBegan(AppLovinAd ad) {
					onInterstitialStateChanged(InterstitialState.BeganPlayback.ordinal(),
							ErrorType.None.ordinal());
				}

				@Override
				public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean wasFullyViewed) {
					if (wasFullyViewed) {
						onInterstitialStateChanged(InterstitialState.FullPlayback.ordinal(),
								ErrorType.None.ordinal());
					}
					else {
						onInterstitialStateChanged(InterstitialState.PartialPlayback.ordinal(),
								ErrorType.None.ordinal());
					}
				}
			});

			interstitialAdDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
			@Override
				public void adDisplayed(AppLovinAd appLovinAd) {
					onInterstitialStateChanged(InterstitialState.Shown.ordinal(),
							ErrorType.None.ordinal());
				}

			@Override
				public void adHidden(AppLovinAd appLovinAd) {
					onInterstitialStateChanged(InterstitialState.Hidden.ordinal(),
							ErrorType.None.ordinal());
				}
			});

			interstitialAdDialog.setAdClickListener(new AppLovinAdClickListener() {
				@Override
				public void adClicked(AppLovinAd appLovinAd) {
					onInterstitialStateChanged(InterstitialState.Clicked.ordinal(),
							ErrorType.None.ordinal());
				}
			});

			// An empty placement string selects the show overload that takes no placement.
			if (!placementTrigger.isEmpty()) {
				interstitialAdDialog.show(placementTrigger);
			} else {
				interstitialAdDialog.show();
			}
		} else {
			// NotAvailable carries ErrorType.None, which lets the native side tell "nothing
			// cached" apart from a PreloadError that has a real code.
			onInterstitialStateChanged(InterstitialState.NotAvailable.ordinal(), ErrorType.None.ordinal());
		}
	}

	/**
	 * The preload result arrives later through the listener, as PreloadSuccess or as PreloadError
	 * with the SDK code mapped by getError.
	 */
	public final void cacheRewardedVideo() {
		Application.trace("public final void preloadVideo");

		m_video.preload(new AppLovinAdLoadListener() {
			@Override
			public void adReceived(AppLovinAd appLovinAd) {
				Application.trace("public final void cacheRewardedVideo adReceived");
				onRewardedVideoStatusChanged(ShowVideoState.PreloadSuccess.ordinal(),
						ErrorType.None.ordinal());
			}

			@Override
			public void failedToReceiveAd(int errorCode) {
				Application.trace("public final void cacheRewardedVideo failedToReceiveAd");
				onRewardedVideoStatusChanged(ShowVideoState.PreloadError.ordinal(),
						getError(errorCode).ordinal());
			}
		});
	}

	public final boolean isRewardedVideoCached() {
		return m_video.isAdReadyToDisplay();
	}

	/**
	 * playerId is set as the user identifier in decimal form before showing, so a player 42 is
	 * sent as "42". A null placementTrigger throws, as in showInterstitial.
	 */
	public final void showRewardedVideo(long playerId, String placementTrigger) {
		Application.trace("public final void showVideo");

		if (m_video.isAdReadyToDisplay())
		{
			m_video.setUserIdentifier(Long.toString(playerId));

			// Each reward callback maps to one ShowVideoState. The map payloads are ignored, and
			// only validationRequestFailed carries a mapped error code.
			AppLovinAdRewardListener rewardListener = new AppLovinAdRewardListener() {
				@Override
				public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
					onRewardedVideoStatusChanged(ShowVideoState.Rewarded.ordinal(),
							ErrorType.None.ordinal());
				}
				@Override
				public void userOverQuota(AppLovinAd appLovinAd, Map map) {
					onRewardedVideoStatusChanged(ShowVideoState.OverQuota.ordinal(),
							ErrorType.None.ordinal());
				}
				@Override
				public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
					onRewardedVideoStatusChanged(ShowVideoState.Rejected.ordinal(),
							ErrorType.None.ordinal());
				}
				@Override
				public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
					onRewardedVideoStatusChanged(ShowVideoState.ValidationFailed.ordinal(),
							getError(errorCode).ordinal());
				}
				@Override
				public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
					onRewardedVideoStatusChanged(ShowVideoState.Declined.ordinal(),
							ErrorType.None.ordinal());
				}
			};

			AppLovinAdDisplayListener displayListener = new AppLovinAdDisplayListener() {
				@Override
				public void adDisplayed(AppLovinAd appLovinAd) {
					onRewardedVideoStatusChanged(ShowVideoState.Showing.ordinal(),
							ErrorType.None.ordinal());
				}
				@Override
				public void adHidden(AppLovinAd appLovinAd) {
					onRewardedVideoStatusChanged(ShowVideoState.Dismissed.ordinal(),
							ErrorType.None.ordinal());
				}
			};

			AppLovinAdClickListener clickListener = new AppLovinAdClickListener() {
				@Override
				public void adClicked(AppLovinAd appLovinAd) {
					onRewardedVideoStatusChanged(ShowVideoState.Clicked.ordinal(),
							ErrorType.None.ordinal());
				}
			};

			if (!placementTrigger.isEmpty()) {
				Application.trace("Lovin - Showing video with placement %s", placementTrigger);
				// null is passed where the playback listener goes, so rewarded videos report no
				// playback begin or end states, unlike interstitials.
				m_video.show(ActivityManager.getActivity(), placementTrigger, rewardListener, null, displayListener, clickListener);
			} else {
				Application.trace("Lovin - Showing video without placement");
				m_video.show(ActivityManager.getActivity(), rewardListener, null, displayListener, clickListener);
			}
		}
		else {
			onRewardedVideoStatusChanged(ShowVideoState.NotAvailable.ordinal(), ErrorType.None.ordinal());
		}
	}

	/**
	 * Preload results go through the same onInterstitialStateChanged callback as display events,
	 * so the native side receives every interstitial state on one channel.
	 */
	public final void cacheInterstitial() {
		Application.trace("cacheInterstitial...");

		AppLovinSdk ls = AppLovinSdk.getInstance(ActivityManager.getActivity());

		ls.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
			@Override
			public void adReceived(AppLovinAd ad) {
				onInterstitialStateChanged(InterstitialState.PreloadSuccess.ordinal(),
						ErrorType.None.ordinal());
			}

			@Override
			public void failedToReceiveAd(int errorCode) {
				onInterstitialStateChanged(InterstitialState.PreloadError.ordinal(),
						getError(errorCode).ordinal());
			}
		});
	}

	public final boolean isInterstitialCached() {
		return AppLovinInterstitialAd.isAdReadyToDisplay(ActivityManager.getActivity());
	}

	/**
	 * true enables automatic preloading for the interstitial size and for regular and reward
	 * types; false sets both settings to "NONE".
	 */
	public final void setInterstitialPreCachingStatus(boolean status) {
		Application.trace("setPreCachingStatus ...");

		AppLovinSdk ls = AppLovinSdk.getInstance(ActivityManager.getActivity());

		if (status) {
			ls.getSettings().setAutoPreloadSizes("INTERSTITIAL");
			ls.getSettings().setAutoPreloadTypes("REGULAR,REWARD");
		}
		else {
			ls.getSettings().setAutoPreloadSizes("NONE");
			ls.getSettings().setAutoPreloadTypes("NONE");
		}
	}

	public final void loadNativeAd() {
		Application.trace("Loading AppLovin native ad...");

		AppLovinSdk sdk =
				AppLovinSdk.getInstance(ActivityManager.getActivity());

		// Requests exactly one ad, which is why the success path reads only index 0.
		sdk.getNativeAdService().loadNativeAds(1, new AppLovinNativeAdLoadListener() {
			@Override
			public void onNativeAdsLoaded(List nativeAds) {
				m_nativeAd =
						(AppLovinNativeAd) nativeAds.get(0);

				// Either array can come back empty if the bitmap could not be read; the ad is
				// still reported as loaded.
				byte[] icon =
						createByteArrayFromUrl(m_nativeAd.getIconUrl());
				byte[] image =
						createByteArrayFromUrl(m_nativeAd.getImageUrl());

				Application.trace("AppLovin native ad id in %s", String.valueOf(m_nativeAd.getAdId()));
				Application.trace("AppLovin native ad loaded with caption %s", m_nativeAd.getCaptionText());
				Application.trace("AppLovin native ad loaded with title %s", m_nativeAd.getTitle());
				Application.trace("AppLovin native ad loaded with cta %s", m_nativeAd.getCtaText());
				Application.trace("AppLovin native ad loaded with description %s", m_nativeAd.getDescriptionText());

				onNativeAdLoaded(true,
						m_nativeAd.getAdId(),
						m_nativeAd.getTitle(),
						m_nativeAd.getCtaText(),
						m_nativeAd.getDescriptionText(),
						icon,
						image,
						m_nativeAd.getStarRating(),
						ErrorType.None.ordinal()
				);
			}

			@Override
			public void onNativeAdsFailedToLoad(int errorCode) {
				// 204 also maps to NoAdsAvailable in getError; the branch changes only the trace
				// message.
				if (errorCode == 204) {
					Application.trace("AppLovin - No more native ads to display");
				}
				else {
					Application.trace("AppLovin - Native ad failed to load with error code %s", String.valueOf(errorCode));
				}

				// A failure reports id 0, empty strings, empty images and rating 0. m_nativeAd is
				// not cleared, so an earlier ad still matches in onNativeAdClicked.
				byte[] tmp = new byte[0];

				onNativeAdLoaded(false,
						0,
						"",
						"",
						"",
						tmp,
						tmp,
						0,
						getError(errorCode).ordinal()
				);
			}
		});

	}

	/**
	 * Reads the image through the activity's content resolver and re-encodes it as PNG. An
	 * IOException yields an empty array, while other exceptions, such as a null bitmap, propagate
	 * to the caller.
	 */
	private final byte[] createByteArrayFromUrl(String url) {

		Bitmap bitmap = null;
		byte[] byteArray =
				new byte[0];

		try {
			ByteArrayOutputStream stream =
					new ByteArrayOutputStream();
			Uri uri = Uri.parse(url);

			bitmap = MediaStore.Images.Media.getBitmap(ActivityManager.getActivity().getContentResolver(), uri);

			bitmap.compress(Bitmap.CompressFormat.PNG,
					100, stream);

			byteArray =
					stream.toByteArray();
		}
		catch (IOException e) {
			Application.trace("Failed creating Bitmap.");
		}

		return byteArray;

	}

	/**
	 * Does nothing when no ad is loaded or when the id belongs to an ad other than the current
	 * one.
	 */
	public final void onNativeAdClicked(long id) {
		if (m_nativeAd != null && id == m_nativeAd.getAdId()) {
			m_nativeAd.launchClickTarget(ActivityManager.getActivity());
		}
	}

	/**
	 * Impression tracking goes through the SDK postback service; the outcome is only traced and
	 * never reported to native code.
	 */
	public final void onNativeAdViewed(long id) {
		String url =
				getImpressionUrl(id);

		postUrl(url);
	}

	/**
	 * Returns the empty string when no ad is loaded or the id does not match the current ad.
	 */
	private final String getImpressionUrl(long id) {
		if (m_nativeAd != null && id == m_nativeAd.getAdId()) {
			return m_nativeAd.getImpressionTrackingUrl();
		}

		return "";
	}

	/**
	 * The dispatch is asynchronous, and both success and failure are only logged.
	 */
	private void postUrl(String url) {
		AppLovinSdk ls = AppLovinSdk.getInstance(ActivityManager.getActivity());
		ls.getPostbackService().dispatchPostbackAsync(url, new AppLovinPostbackListener() {
			@Override
			public void onPostbackSuccess(String postedUrl) {
				Application.trace("postUrl success %s", postedUrl);
			}

			@Override
			public void onPostbackFailure(String postedUrl, int errorCode) {
				Application.trace("postUrl failed %s with code %s", postedUrl, String.valueOf(errorCode));
			}
		});
	}

	@Override
	public void onPurchaseSuccess(PurchaseArgs p_args) {
		ArrayList<String> dataArray =
				getProductInfo(p_args.productId);

		Map<String, String> extraParameters = new HashMap<String, String>();

		extraParameters.put("amount", dataArray.get(0));
		extraParameters.put("currency", dataArray.get(1));

		Application.trace("App lovin Purchase Success: package %s paid %s %s", p_args.productId, dataArray.get(0), dataArray.get(1));

		AppLovinSdk.getInstance(ActivityManager.getActivity()).getEventService().trackInAppPurchase(p_args.intent, extraParameters);
	}

	/**
	 * Maps SDK error codes to ErrorType. Any code not listed, for example -7, becomes Unknown.
	 */
	private ErrorType getError(int errorCode) {
		switch (errorCode) {
			case -1: return ErrorType.AdRequestUnspecifiedError;
			case -102: return ErrorType.AdRequestNetworkTimeout;
			case -103: return ErrorType.NotConnectedToInternet;
			case 204: return ErrorType.NoAdsAvailable;
			case -6: return ErrorType.UnableToRenderNativeAd;
			case -700: return ErrorType.UnableToPreloadNativeAd;

			case -200: return ErrorType.UnableToPrecacheResources;
			case -201: return ErrorType.UnableToPrecacheImageResources;
			case -202: return ErrorType.UnableToPrecacheVideoResources;

			case -300: return ErrorType.IncentivizedAdNotPreloaded;
			case -400: return ErrorType.IncentivizedUnknownServerError;
			case -500: return ErrorType.IncentivizedValidationNetworkTimeout;
			case -600: return ErrorType.IncentivizedUserClosedVideo;

			case -900: return ErrorType.InvalidUrl;

			default: return ErrorType.Unknown;
		}
	}

	/**
	 * state is an InterstitialState ordinal and errorCode is an ErrorType ordinal.
	 */
	private final native void onInterstitialStateChanged(int state, int errorCode);
	/**
	 * On failure, every field except isSuccess and errorCode holds the empty defaults set in
	 * onNativeAdsFailedToLoad.
	 */
	private final native void onNativeAdLoaded(boolean isSuccess, long adId, String title, String cta, String description, byte [] icon, byte[] image, float starRating, int errorCode);
	private native void onRewardedVideoStatusChanged(int state, int errorCode);
	/**
	 * The result must hold at least two entries, which onPurchaseSuccess reads as amount and
	 * currency.
	 */
	private native ArrayList<String> getProductInfo(String productID);

	/**
	 * The ordinals cross to native code, so reordering or inserting constants changes the ints it
	 * receives. None is 0 and Unknown is 15.
	 */
	enum ErrorType {
		None,
		NoAdsAvailable,
		AdRequestNetworkTimeout,
		NotConnectedToInternet,
		AdRequestUnspecifiedError,
		UnableToPrecacheResources,
		UnableToPrecacheImageResources,
		UnableToPrecacheVideoResources,
		UnableToRenderNativeAd,
		UnableToPreloadNativeAd,
		IncentivizedAdNotPreloaded,
		IncentivizedUnknownServerError,
		IncentivizedValidationNetworkTimeout,
		IncentivizedUserClosedVideo,
		InvalidUrl,
		Unknown
	}

	/**
	 * Sent by ordinal: PreloadSuccess is 0, NotAvailable is 2 and FullPlayback is 8. Reordering
	 * breaks the native side's mapping.
	 */
	enum InterstitialState {
		PreloadSuccess,
		PreloadError,
		NotAvailable,
		Shown,
		Hidden,
		Clicked,
		BeganPlayback,
		PartialPlayback,
		FullPlayback
	}

	/**
	 * Sent by ordinal like InterstitialState: NotAvailable is 2, Rewarded is 6 and Declined is 10.
	 */
	enum ShowVideoState {
		PreloadSuccess,
		PreloadError,
		NotAvailable,
		Showing,
		Dismissed,
		Clicked,
		Rewarded,
		OverQuota,
		Rejected,
		ValidationFailed,
		Declined
	}
}
