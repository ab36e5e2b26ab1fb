// Stand-in for the Tapjoy SDK (ad service): told whether the connect call succeeded.
package com.tapjoy;

public interface TJConnectListener
{
	void onConnectSuccess();

	void onConnectFailure();
}
