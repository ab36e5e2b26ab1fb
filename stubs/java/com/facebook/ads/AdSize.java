// Stand-in for the Facebook Audience Network SDK (ad service): banner sizes, in dp.
package com.facebook.ads;

public class AdSize
{
	public static final AdSize BANNER_320_50 = new AdSize(320, 50);

	private final int m_height;

	private AdSize(int width, int height)
	{
		m_height = height;
	}

	public int getHeight()
	{
		return m_height;
	}
}
