package com.lorbeza.framework.store.util;

// Outcome of an in-app billing operation: the billing service's response code
// (or one of IabHelper's own negative codes) and a message.
public class IabResult
{
	private final int		m_response;
	private final String	m_message;

	public IabResult( int response, String message )
	{
		m_response = response;
		m_message = message;
	}

	public boolean isSuccess()
	{
		return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + m_message + " (response " + m_response + ": " + IabHelper.getResponseDesc( m_response ) + ")";
	}
}
