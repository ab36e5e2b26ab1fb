// Stand-in for the AppLovin SDK (ad service): loads native ads. An ad is always at hand: each loaded ad gets the next
// id, a title made from it, and an icon and an image written as small PNG files in the app's cache folder (file: URLs).
// Its impression and click URLs are made from TRACKING_URL_BASE, an address naming the ad service.
package com.applovin.nativeAds;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppLovinNativeAdService
{
	private static final String TRACKING_URL_BASE = "https://applovin.com/nativeads/";

	private static long s_nextId = 1;

	private final AppLovinSdk m_sdk;

	public AppLovinNativeAdService(AppLovinSdk sdk)
	{
		m_sdk = sdk;
	}

	public void loadNativeAds(final int count, final AppLovinNativeAdLoadListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			List<AppLovinNativeAd> ads = new ArrayList<AppLovinNativeAd>();
			try
			{
				for (int i = 0; i < count; i++)
				{
					long id = nextId();
					File folder = new File(m_sdk.getContext().getCacheDir(), "applovin");
					folder.mkdirs();
					String icon = writePng(new File(folder, "native_" + id + "_icon.png"), 32);
					String image = writePng(new File(folder, "native_" + id + "_image.png"), 64);
					ads.add(new AppLovinNativeAd(id, "AppLovin native ad " + id, icon, image,
							TRACKING_URL_BASE + "impression?ad=" + id, TRACKING_URL_BASE + "click?ad=" + id));
				}
			}
			catch (IOException e)
			{
				listener.onNativeAdsFailedToLoad(-1);
				return;
			}
			listener.onNativeAdsLoaded(ads);
		});
	}

	private static synchronized long nextId()
	{
		return s_nextId++;
	}

	private static String writePng(File file, int size) throws IOException
	{
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file).toString();
	}
}
