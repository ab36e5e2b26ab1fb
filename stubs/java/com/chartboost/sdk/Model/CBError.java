// Stand-in for the Chartboost SDK (ad service): the errors it reports.
package com.chartboost.sdk.Model;

public class CBError
{
	public enum CBImpressionError
	{
		SESSION_NOT_STARTED
	}

	public enum CBClickError
	{
		URI_INVALID
	}
}
