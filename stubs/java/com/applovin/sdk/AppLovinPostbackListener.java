// Stand-in for the AppLovin SDK (ad service): told whether a postback reached its URL.
package com.applovin.sdk;

public interface AppLovinPostbackListener
{
	void onPostbackSuccess(String url);

	void onPostbackFailure(String url, int errorCode);
}
