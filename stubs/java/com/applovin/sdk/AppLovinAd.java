// Stand-in for the AppLovin SDK (ad service): an ad the service has at hand (it carries nothing the callers read).
package com.applovin.sdk;

public class AppLovinAd
{
}
