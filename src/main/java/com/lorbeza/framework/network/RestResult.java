/*
 * Plain holder for one request's outcome: the status code or a negative error code, the body text
 * and an error message.
 */
package com.lorbeza.framework.network;

public class RestResult {
	public int httpStatus;
	public String content;
	public String error;
}
