// Stand-in for the AppLovin SDK (ad service): the SDK settings; the auto-preload sizes and types are kept.
package com.applovin.sdk;

public class AppLovinSdkSettings
{
	private String m_autoPreloadSizes;
	private String m_autoPreloadTypes;

	public void setAutoPreloadSizes(String sizes)
	{
		m_autoPreloadSizes = sizes;
	}

	public String getAutoPreloadSizes()
	{
		return m_autoPreloadSizes;
	}

	public void setAutoPreloadTypes(String types)
	{
		m_autoPreloadTypes = types;
	}

	public String getAutoPreloadTypes()
	{
		return m_autoPreloadTypes;
	}
}
