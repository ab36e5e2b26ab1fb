/*
 * Keeps one shared GameActivity reference and a list of lifecycle listeners in static fields, so
 * any code can reach them without an instance. Each lifecycle method except onCreate calls the
 * matching method on every registered listener, in registration order. Nothing here is
 * synchronized.
 */
package com.lorbeza.engine.application;

import java.util.ArrayList;
import java.util.List;

public class ActivityManager {

	public static void setActivity(GameActivity activity) {
		m_activity = activity;
	}

	public static GameActivity getActivity() {
		return m_activity;
	}

	/**
	 * Removes only the first listener equal to the argument. add never checks for duplicates, so a
	 * listener added twice gets every callback twice until it is removed twice.
	 */
	public static void removeActivityStateListener(IActivityStateListener listener) {
		m_activityStateListener.remove(listener);
	}

	public static void addActivityStateListener(IActivityStateListener listener) {
		m_activityStateListener.add(listener);
	}
		
	/**
	 * Unlike the other lifecycle hooks, onCreate reaches no listeners.
	 */
	public static void onCreate() {
	}

	public static void onRecreate() {
		// The loop uses the ArrayList's fail-fast iterator, so a listener that adds or removes
		// listeners inside its callback can cause a ConcurrentModificationException.
		for (IActivityStateListener listener : m_activityStateListener)
			listener.onRecreate();
	}

	public static void onResume() {
		for (IActivityStateListener listener : m_activityStateListener)
			listener.onResume();
	}

	public static void onPause() {
		for (IActivityStateListener listener : m_activityStateListener)
			listener.onPause();
	}

	public static void onStart() {
		for (IActivityStateListener listener : m_activityStateListener)
			listener.onStart();
	}

	public static void onRestart() {
		for (IActivityStateListener listener : m_activityStateListener)
			listener.onRestart();
	}

	public static void onStop() {
		for (IActivityStateListener listener : m_activityStateListener)
			listener.onStop();
	}

	public static void onDestroy() {
		for (IActivityStateListener listener : m_activityStateListener)
			listener.onDestroy();
	}

	/**
	 * Stays null until setActivity is called.
	 */
	private static GameActivity m_activity;
	private static List<IActivityStateListener> m_activityStateListener = new ArrayList<IActivityStateListener>();
}
