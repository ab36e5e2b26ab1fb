// Stand-in for the Facebook SDK (sign-in / social service): FacebookException, the error a Facebook callback is told of.
package com.facebook;

public class FacebookException extends RuntimeException
{
	public FacebookException(String message)
	{
		super(message);
	}
}
