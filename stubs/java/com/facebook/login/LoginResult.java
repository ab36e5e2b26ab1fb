// Stand-in for the Facebook SDK (sign-in / social service): LoginResult, what a login that came back OK gives
// (the game reads the token from AccessToken.getCurrentAccessToken).
package com.facebook.login;

public class LoginResult
{
}
