// Stand-in for the Facebook SDK (sign-in / social service): GameRequestContent and its Builder, which keep what they are given.
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent
{
	private final String m_message;
	private final List<String> m_recipients;

	private GameRequestContent(Builder builder)
	{
		m_message = builder.m_message;
		m_recipients = builder.m_recipients;
	}

	public String getMessage()
	{
		return m_message;
	}

	public List<String> getRecipients()
	{
		return m_recipients;
	}

	public static final class Builder
	{
		private String m_message;
		private List<String> m_recipients;

		public Builder setMessage(String message)
		{
			m_message = message;
			return this;
		}

		public Builder setRecipients(List<String> recipients)
		{
			m_recipients = recipients;
			return this;
		}

		public GameRequestContent build()
		{
			return new GameRequestContent(this);
		}
	}
}
