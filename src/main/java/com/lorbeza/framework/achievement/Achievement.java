/*
 * Connects the game to Google Play Games achievements through one GoogleApiClient and reports
 * every outcome back through the native callbacks inherited from AchievementBase. The constructor
 * registers two activity-result handlers and builds the client with a GPSCallback as its
 * connection listener. authenticatePlayer starts the connection; GPSCallback and the sign-in
 * resolution handler then set m_authStatus under m_authLock and call onAuthentificationComplete.
 * updateAchievement only acts once the status is authGranted. loadAchievements turns the loaded
 * buffer into a JSON string for onAchievementLoaded, and resetAchievements gets an OAuth token on
 * a background AsyncTask, posts a REST request and reports through onAchievementUpdated.
 */
package com.lorbeza.framework.achievement;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.JsonWriter;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult;
import com.google.android.gms.games.achievement.Achievements.UpdateAchievementResult;
import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;
import com.lorbeza.engine.application.IActivityResultCallback;
import com.lorbeza.framework.network.RestCallback;
import com.lorbeza.framework.network.RestRequest;
import com.lorbeza.framework.network.RestResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Arrays;

public class Achievement extends AchievementBase {
	
	public Achievement()
	{
		// This handles the sign-in resolution that onConnectionFailed starts with this request
		// code. RESULT_OK starts a fresh connect, unless a connect is already running or the
		// client is already connected. Any other result marks auth rejected and reports failure.
		ActivityManager.getActivity().addActivityResultCallback(GPACHIEVEMENT_ACTIVITY_AUTH_REQUEST_CODE, new IActivityResultCallback() {
			
			@Override
			public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
			{
				Application.trace("GoogleAchievement onActivityResult. ResultCode : " + resultCode);
				
				if (resultCode == Activity.RESULT_OK)
				{
					if (!m_client.isConnecting() && !m_client.isConnected())
					{
						m_client.connect();
					}
				}
				else
				{
					synchronized(m_authLock)
					{
						m_authStatus = AuthStatus.authRejected;
					}
					onAuthentificationComplete(false, "GoogleAchievement Google Play Service sign in failed.");
				}
			}
		});
		
		// This handles the return from the achievements screen opened by showAchievements. Result
		// codes other than 10001 are ignored.
		ActivityManager.getActivity().addActivityResultCallback(GPACHIEVEMENT_ACTIVITY_INTENT_CODE, new IActivityResultCallback() {
			
			@Override
			public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
			{
				Application.trace("GoogleAchievement intent onActivityResult. ResultCode : " + resultCode);
					
				// 10001: the games activity requires a reconnect
				if (resultCode == 10001)
				{
					// Disconnecting and resetting to authUnknown means the next authenticatePlayer
					// call goes through a full connect again instead of reporting the old
					// connection.
					m_client.disconnect();
					
					synchronized(m_authLock)
					{
						m_authStatus = AuthStatus.authUnknown;
					}
					onAuthentificationComplete(false, "GoogleAchievement User most likely signed out from the leaderboard or achievement view");
				}
			}
		});

		// A single GPSCallback instance acts as both the connection listener and the failure
		// listener, so all outcomes update the same m_authStatus.
		GPSCallback gpsCallback = new GPSCallback();
		m_client = new GoogleApiClient.Builder(ActivityManager.getActivity())
				.addApi(Games.API).addScope(Games.SCOPE_GAMES)
				.addConnectionCallbacks(gpsCallback)
				.addOnConnectionFailedListener(gpsCallback).build();
	}

	@Override
	public boolean isAPIAvailable() {
		// Any result other than SUCCESS, such as services missing, outdated or disabled, makes
		// this return false.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ActivityManager.getActivity());
		
		return resultCode == ConnectionResult.SUCCESS;
	}

	@Override
	public boolean isConnectedToSystem() {
		return m_client.isConnected();
	}

	@Override
	public void authenticatePlayer() {
		// An already connected client reports success at once, with the same status change
		// onConnected would make.
		if (m_client.isConnected())
		{
			synchronized(m_authLock){
				m_authStatus = AuthStatus.authGranted;
			}

			onAuthentificationComplete(true, "");
		}
		else
		{
			Application.trace("GoogleAchievement authenticatePlayer - connecting to google play services.");
			// connect() runs on the UI thread and returns before the connection finishes. The
			// outcome arrives later in GPSCallback, so only exceptions thrown by connect() itself
			// are reported here.
			Application.runInUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						m_client.connect();
					}
					catch (Exception e) {
						synchronized(m_authLock){
							m_authStatus = AuthStatus.authRejected;
						}
						Application.trace(e.toString() + Arrays.toString(e.getStackTrace()) + e.getMessage());
						onAuthentificationComplete(false, e.toString() + Arrays.toString(e.getStackTrace()) + e.getMessage());
					}
				}
			});
		}
	}

	@Override
	public void updateAchievement(final String achievementKey,
			int currentProgress, final int desiredProgress, final int maxProgress) {
		// The lock is held only while the status is checked and the runnable is posted; the
		// runnable runs later, outside the lock. If the status is not authGranted, the call is
		// dropped with no callback and no log.
		synchronized(m_authLock){
			if (m_authStatus == AuthStatus.authGranted)
			{
				// Only desiredProgress and maxProgress choose the path. For example, desired 1 and
				// max 1 unlock the achievement, while desired 3 and max 10, or desired 1 and max
				// 5, set the steps to 3 or 1.
				if ((desiredProgress == maxProgress) && (maxProgress == 1))
				{
					Application.runInUiThread(new Runnable() {
						
						@Override
						public void run() {
							PendingResult<UpdateAchievementResult> res = Games.Achievements.unlockImmediate(m_client, achievementKey);

							res.setResultCallback(new ResultCallback<UpdateAchievementResult>() {
					            @Override
					            public void onResult(UpdateAchievementResult updateAchievementResult) {
									int statusCode = updateAchievementResult.getStatus().getStatusCode();
									Application.trace("GoogleAchievement unlock onAchievementUpdated : " + achievementKey + ", statusCode : " + statusCode);
					            }
					        });
						}
					});
				}
				else
				{
					Application.runInUiThread(new Runnable() {
						
						@Override
						public void run() {
							// setStepsImmediate sets the step count to desiredProgress as an
							// absolute value; it does not add desiredProgress to the current
							// count.
							PendingResult<UpdateAchievementResult> res = Games.Achievements.setStepsImmediate(m_client, achievementKey, desiredProgress);
							
							res.setResultCallback(new ResultCallback<UpdateAchievementResult>() {
					            @Override
					            public void onResult(UpdateAchievementResult updateAchievementResult) {
									int statusCode = updateAchievementResult.getStatus().getStatusCode();
									Application.trace("GoogleAchievement increment onAchievementUpdated : " + achievementKey + ", statusCode : " + statusCode);
					            }
					        });
						}
					});
				}
			}
		}
		
	}

	@Override
	public void loadAchievements() {
		Application.runInUiThread(new Runnable() {

			@Override
			public void run() {
				// false means the load may be answered from cached data rather than forcing a
				// server reload.
				PendingResult<LoadAchievementsResult> res = Games.Achievements.load(m_client, false);
				
				res.setResultCallback(new ResultCallback<LoadAchievementsResult>() {

		            @Override
					public void onResult(LoadAchievementsResult loadAchievementsResult) {
		            	int statusCode = loadAchievementsResult.getStatus().getStatusCode();
		                AchievementBuffer buffer = loadAchievementsResult.getAchievements();
		                
		                // The JSON is built and sent even when the load failed. Success is passed
		                // only when the status code is 0.
		                String jsonAchievements = writeJsonAchievements(buffer);
		                
		                Application.trace("GoogleAchievement loadAchievements : " + jsonAchievements);
		                
		                onAchievementLoaded(statusCode == 0, jsonAchievements);
		            }
		        });
				
			}
		});
	}

	@Override
	public void showAchievements() {
		// When not connected, nothing is shown and no callback fires.
		if (m_client.isConnected())
		{
			ActivityManager.getActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(m_client), GPACHIEVEMENT_ACTIVITY_INTENT_CODE);
		}
	}

	@Override
	public void resetAchievements(final String requestKey) {
		// If Play services are unavailable, the reset is skipped with no onAchievementUpdated
		// call, so the requestKey never gets a reply.
		if (isAPIAvailable())
		{
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected Void doInBackground(Void... params) {
				    // GoogleAuthUtil.getToken blocks on the network, which is why this work runs
				    // in an AsyncTask's background thread.
				    try {
						String accountName = Games.getCurrentAccountName(m_client);
						String accessToken = GoogleAuthUtil.getToken(ActivityManager.getActivity(), accountName, "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/games");

				        //execute the httppost
				    	String urlString = "https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + accessToken;
			            RestRequest.httpPost(urlString, new RestCallback() {
							@Override
							public void onFinished(final RestResult result) {
			            	// The HTTP result is posted back to the UI thread. Only status 200
			            	// counts as success.
			            	Application.runInUiThread(new Runnable() {
								@Override
								public void run() {
									onAchievementUpdated(requestKey, result.httpStatus == HttpURLConnection.HTTP_OK);
								}
		            		});

						}});
			            
				    } catch (IOException | GoogleAuthException | IllegalStateException e) {
						// Account or token failures are reported as a failed update for the same
						// requestKey, from the background thread.
						onAchievementUpdated(requestKey, false);
					e.printStackTrace();
				    }
					return null;
				}
	
	
			};
			task.execute();
		}
	}

	//
	// === INTERNAL IMPLEMENTATION
	//
	
	static final int RC_RESOLVE = 9001;
	
	/**
	 * These request codes route activity results to the two handlers registered in the
	 * constructor, so they must differ from each other and from any other request code the
	 * activity uses.
	 */
	static final int GPACHIEVEMENT_ACTIVITY_AUTH_REQUEST_CODE	= 9009;
	static final int GPACHIEVEMENT_ACTIVITY_INTENT_CODE = 9010;

	
	/**
	 * This client is created once in the constructor and shared by every method and callback.
	 */
	private GoogleApiClient m_client;
	
	private enum AuthStatus {
		authUnknown,
		authGranted,
		authRejected
	}
	/**
	 * m_authStatus is written from Play services callbacks, activity results and UI runnables, and
	 * read in updateAchievement, so every access goes through m_authLock.
	 */
	private AuthStatus m_authStatus = AuthStatus.authUnknown;
	private final Object m_authLock = new Object();
	
	private class GPSCallback implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnected(Bundle connectionHint) {
			
			Application.trace("GoogleApiClient onConnected");
			
			synchronized(m_authLock){
				m_authStatus = AuthStatus.authGranted;
			}

			onAuthentificationComplete(true, "");
		}

		@Override
		public void onConnectionSuspended (int cause)
		{
			String causeString = "unknown.";
			// The suspension cause becomes a short text used in both the trace and the error
			// message.
			if (cause == CAUSE_NETWORK_LOST)
			{
				causeString = "network lost.";
			}
			else if (cause == CAUSE_SERVICE_DISCONNECTED)
			{
				causeString = "service disconnected.";
			}
			
			Application.trace("GoogleApiClient onConnectionSuspended, cause : " + causeString);
			
			// A suspension counts as rejection, so updateAchievement stops sending updates until a
			// later connect grants auth again.
			synchronized(m_authLock){
				m_authStatus = AuthStatus.authRejected;
			}
			onAuthentificationComplete(false, "GoogleApiClient onConnectionSuspended, cause : " + causeString);
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
            Application.trace("GoogleApiClient onConnectionFailed : " + connectionResult.toString() + " Error Code : " + connectionResult.getErrorCode());
            
            // Only sign-in and resolution errors open the resolution UI. Its result comes back to
            // the handler registered in the constructor, which either reconnects or rejects.
            if (connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED || connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
            {
            	try {
            		connectionResult.startResolutionForResult(ActivityManager.getActivity(), GPACHIEVEMENT_ACTIVITY_AUTH_REQUEST_CODE);
        		} catch (IntentSender.SendIntentException e) {
                    Application.trace("GoogleApiClient startResolutionForResult : " + e.toString());
                    synchronized(m_authLock){
                        m_authStatus = AuthStatus.authRejected;
                    }
                    onAuthentificationComplete(false, "GoogleApiClient startResolutionForResult : " + e.toString());
        		} 
            }
            else
            {
            	synchronized(m_authLock){
            		m_authStatus = AuthStatus.authRejected;
            	}
            	onAuthentificationComplete(false, "GoogleApiClient onConnectionFailed : " + connectionResult.toString());
            }
		}
		
	}

    /**
     * Each achievement becomes one object with the fields id, title, description, isIncremental,
     * currentSteps, totalSteps, isHidden and isUnlocked. An empty buffer gives an empty array.
     */
    private String writeJsonAchievements(AchievementBuffer buffer) {
    	ByteArrayOutputStream  out = new ByteArrayOutputStream ();
        try {
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			writer.beginArray();
	        for (int i=0 ; i < buffer.getCount() ; i++)
	        {
	        	com.google.android.gms.games.achievement.Achievement googleAchievement = buffer.get(i);
	        	
	        	writer.beginObject();
	        	
	        	writer.name("id").value(googleAchievement.getAchievementId());
	        	writer.name("title").value(googleAchievement.getName());
	        	writer.name("description").value(googleAchievement.getDescription());
	        	
	        	int gpsAchievementType = googleAchievement.getType();
	        	writer.name("isIncremental").value(gpsAchievementType == com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL);
	        	
	        	// Non-incremental achievements always report 1 of 1 steps, whatever their state.
	        	// An incremental one at 4 of 10 reports its real counts.
	        	int currentSteps = 1;
	        	int totalSteps = 1;
	        	
	        	if (gpsAchievementType == com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL)
	        	{
		        	currentSteps = googleAchievement.getCurrentSteps();
		        	totalSteps = googleAchievement.getTotalSteps();
	        	}
	        	
	        	writer.name("currentSteps").value(currentSteps);
	        	writer.name("totalSteps").value(totalSteps);
	        	
	        	int achievementState = googleAchievement.getState();
	        	
	        	writer.name("isHidden").value(achievementState == com.google.android.gms.games.achievement.Achievement.STATE_HIDDEN);
	        	writer.name("isUnlocked").value(achievementState == com.google.android.gms.games.achievement.Achievement.STATE_UNLOCKED);
	        	
	        	writer.endObject();
	        }
	        writer.endArray();
	        // close() flushes the OutputStreamWriter into out. If an exception skips this line,
	        // out holds only what was flushed before it, possibly nothing. buffer.close() releases
	        // the loaded buffer only on this success path.
	        writer.close();
	        buffer.close();
        }
		catch (UnsupportedEncodingException e) {
        	Application.trace("GoogleAchievement writeJsonAchievements UnsupportedEncodingException. Error : " + e.getMessage());
		}
		catch (IOException e) {
        	Application.trace("GoogleAchievement writeJsonAchievements IOException. Error : " + e.getMessage());
		}
        
        return out.toString ();
    }
}
