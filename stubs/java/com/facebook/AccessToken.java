// Stand-in for the Facebook SDK (sign-in / social service): AccessToken, the player's Facebook session (a token string and
// the permissions granted). The current one is set by a login that came back OK, cleared by LoginManager.logOut; a test may
// set one with setCurrentAccessToken.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken
{
	private static volatile AccessToken s_current;

	private final String m_token;
	private final Set<String> m_permissions;

	public AccessToken(String token, Collection<String> permissions)
	{
		m_token = token;
		m_permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static AccessToken getCurrentAccessToken()
	{
		return s_current;
	}

	public static void setCurrentAccessToken(AccessToken token)
	{
		s_current = token;
	}

	// The stand-in's token does not expire: refreshing keeps it as it is.
	public static void refreshCurrentAccessTokenAsync()
	{
	}

	public String getToken()
	{
		return m_token;
	}

	public Set<String> getPermissions()
	{
		return m_permissions;
	}
}
