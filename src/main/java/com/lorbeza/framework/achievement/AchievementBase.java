/*
 * Sets out the achievement backend contract: subclasses implement the platform requests, and
 * results go back to native code through the three native callbacks. Request and reply are linked
 * only by requestKey or by the order of calls.
 */
package com.lorbeza.framework.achievement;

public abstract class AchievementBase {
	
	// 
	// === ACHIEVEMENT HANDLING
	//
	
	public abstract boolean isAPIAvailable();
	
	public abstract boolean isConnectedToSystem();
	
	public abstract void authenticatePlayer();
	
	public abstract void updateAchievement(String achievementKey, int currentProgress, int desiredProgress, int maxProgress);
	
	public abstract void loadAchievements();
	
	public abstract void showAchievements();
	
	public abstract void resetAchievements(String request_id);
	
	
	// 
	// === CALLBACKS
	//
	
	public native void onAchievementUpdated(String requestKey, boolean success);
	
	public native void onAchievementLoaded(boolean success, String json);
	
	public native void onAuthentificationComplete(boolean success, String errorMessage);

}
