// Stand-in for Google Play services (auth): GoogleAuthException, thrown when no token can be given.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
	public GoogleAuthException(String message)
	{
		super(message);
	}
}
