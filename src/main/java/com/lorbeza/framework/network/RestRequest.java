/*
 * Performs simple HTTP GET or POST requests off the calling thread and hands the result to a
 * callback. The public overloads only pick the method and timeouts. They funnel into one routine,
 * which checks the URL synchronously and then runs an AsyncTask that connects and reads the body
 * in the background. The result is delivered in onPostExecute. Failures are encoded in httpStatus:
 * -1 for an unusable URL, -2 for an error during the request.
 */
package com.lorbeza.framework.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RestRequest {
	private static final String get = "GET";
	private static final String post = "POST";
	/**
	 * Timeouts in milliseconds, so 3000 is three seconds, passed to setReadTimeout and
	 * setConnectTimeout.
	 */
	private static final int defaultReadTimeout = 3000;
	private static final int defaultConnectTimeout = 3000;
	
	public static void httpGet(String url, RestCallback callback)
	{
		request(url, callback, RestRequest.get, defaultReadTimeout, defaultConnectTimeout);
	}
	
	public static void httpGet(String url, RestCallback callback, int readTimeout, int connectTimeout)
	{
		request(url, callback, RestRequest.get, readTimeout, connectTimeout);
	}
	
	public static void httpPost(String url, RestCallback callback)
	{
		request(url, callback, RestRequest.post, defaultReadTimeout, defaultConnectTimeout);
	}
	
	public static void httpPost(String url, RestCallback callback, int readTimeout, int connectTimeout)
	{
		request(url, callback, RestRequest.post, readTimeout, connectTimeout);
	}
	
	private static void request(String urlString, final RestCallback callback, final String method, final int readTimeout, final int connectTimeout)
	{

		final RestResult result = new RestResult();
		final URL url;
		
		// A malformed URL is reported at once on the calling thread, before any task starts, so
		// the callback can run inside httpGet or httpPost itself.
		try{
			url = new URL(urlString);
		} catch(Exception e){
			result.httpStatus = -1;
			result.error = "URL malformed. URL may be invalid.";
			if (callback != null)
			{
				callback.onFinished(result);
			}
			return;
		}
		
		// doInBackground fills the result object created above and onPostExecute delivers it;
		// under AsyncTask, onPostExecute runs on the main thread.
		AsyncTask<Void, Void, RestResult> task = new AsyncTask<Void,Void,RestResult>(){
			@Override
			protected RestResult doInBackground(Void... params) {
				
				HttpURLConnection urlConnection;
				try {
					// Failing to open a connection is reported with -1, the same code as a
					// malformed URL.
					urlConnection = (HttpURLConnection)url.openConnection();
				} catch (Exception e) {
					result.httpStatus = -1;
					result.error = "Unable to retrieve URL. URL may be invalid.";
					return result;
				}
				
				try {
					urlConnection.setUseCaches(false);
					urlConnection.setDefaultUseCaches(false);
					urlConnection.setReadTimeout(readTimeout);
					urlConnection.setConnectTimeout(connectTimeout);
					urlConnection.setRequestMethod(method);
					urlConnection.setDoInput(true);
					urlConnection.connect();
					
					result.httpStatus = urlConnection.getResponseCode();
					
					// The body is read only on 200; any other status comes back with the code set
					// and content left null, e.g. a 404 gives httpStatus 404, content null, error
					// null.
					if(result.httpStatus==HttpURLConnection.HTTP_OK){
						StringBuilder sb = new StringBuilder();
						
						BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					
						String line = null;
						// readLine strips line terminators, so a multi-line body is joined with no
						// separators: "a\nb" becomes "ab".
						while((line = rd.readLine()) != null)
						{
							sb.append(line);
						}
						
						result.content = sb.toString();
					}

				} catch (Exception e) {
					// Any exception after opening, such as a timeout or I/O error, overwrites
					// httpStatus with -2, even when a response code was already read.
					result.httpStatus = -2;
					result.error = "Error in the request";
					e.printStackTrace();
				} finally {
					// Runs on success and failure alike, so the connection is released either way.
					urlConnection.disconnect();
				}
				
				return result;
				
			}
			
			@Override
			protected void onPostExecute(RestResult r)
			{
				if (callback != null)
				{
					callback.onFinished(r);
				}
			}
		};
		
		// Starts the task; request returns before any response arrives.
		task.execute();
		
	}
	
}
