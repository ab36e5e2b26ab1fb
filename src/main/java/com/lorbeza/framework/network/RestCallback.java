/*
 * Receives the outcome of a RestRequest call, either a completed response or an error result.
 */
package com.lorbeza.framework.network;

public interface RestCallback {
	public void onFinished(RestResult result);
}
