// Stand-in for the Facebook Audience Network SDK (ad service): any ad (banner, interstitial, native).
package com.facebook.ads;

public interface Ad
{
}
