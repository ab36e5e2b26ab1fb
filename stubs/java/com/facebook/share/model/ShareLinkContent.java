// Stand-in for the Facebook SDK (sign-in / social service): ShareLinkContent and its Builder, which keep what they are given.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the SDK class, this does not extend ShareContent. It keeps only the link, description and
 * image URL set on its builder.
 */
public final class ShareLinkContent
{
	private final Uri m_contentUrl;
	private final String m_contentDescription;
	private final Uri m_imageUrl;

	private ShareLinkContent(Builder builder)
	{
		m_contentUrl = builder.m_contentUrl;
		m_contentDescription = builder.m_contentDescription;
		m_imageUrl = builder.m_imageUrl;
	}

	public Uri getContentUrl()
	{
		return m_contentUrl;
	}

	public String getContentDescription()
	{
		return m_contentDescription;
	}

	public Uri getImageUrl()
	{
		return m_imageUrl;
	}

	public static final class Builder
	{
		private Uri m_contentUrl;
		private String m_contentDescription;
		private Uri m_imageUrl;

		public Builder setContentUrl(Uri contentUrl)
		{
			m_contentUrl = contentUrl;
			return this;
		}

		public Builder setContentDescription(String contentDescription)
		{
			m_contentDescription = contentDescription;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl)
		{
			m_imageUrl = imageUrl;
			return this;
		}

		public ShareLinkContent build()
		{
			return new ShareLinkContent(this);
		}
	}
}
