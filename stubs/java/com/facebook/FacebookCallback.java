// Stand-in for the Facebook SDK (sign-in / social service): FacebookCallback, told how a Facebook screen ended.
package com.facebook;

public interface FacebookCallback<RESULT>
{
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
