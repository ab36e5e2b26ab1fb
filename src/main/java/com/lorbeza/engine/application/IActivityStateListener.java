/*
 * One callback for each activity lifecycle event, plus recreation.
 */
package com.lorbeza.engine.application;

public interface IActivityStateListener
{
	void onRestart();
	
	void onStart();
	
	void onResume();
	
	void onPause();

	void onStop();

	void onRecreate();

	void onDestroy();
}
