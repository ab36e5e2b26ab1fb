/*
 * Wraps the MixpanelAPI client for the game. startSession creates the client. Events are assembled
 * one at a time between beginEvent and commitEvent. Parameters go either onto the pending event
 * or, when marked permanent, into the client's super properties. Calls such as commit, flush,
 * identify and permanent params skip the client while no session is open. Tweak objects are cached
 * by name so each one is created once.
 */
package com.lorbeza.framework.mixpanel;

import android.os.Build;

import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

import java.util.ArrayList;
import java.util.HashMap;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelManager
{
	//--------------------------------------------------------------------------
	// Members
	//--------------------------------------------------------------------------
	// Internal	
	private MixpanelAPI             m_mixpanelApi;
	/**
	 * The event between beginEvent and commitEvent; null while none is being formed.
	 */
	private MixpanelEvent			m_currentEvent;
	/**
	 * Tweak objects keyed by tweak name, filled lazily by getTweakValue.
	 */
	private HashMap<String, Object>	m_tweaks;
	
	
	//--------------------------------------------------------------------------
	// Constructor/Destructor
	//--------------------------------------------------------------------------
	public MixpanelManager()
	{
		Application.trace( "MixpanelManager.<init>()");
		m_mixpanelApi = null;
		m_currentEvent = null;
		
		m_tweaks = new HashMap<String, Object>();
	}

	/**
	 * Closes any open session when the manager is garbage-collected; any Throwable raised here,
	 * including from the superclass, is discarded.
	 */
	@Override
	protected void finalize()
	{
		try
		{
			this.closeSession();
			super.finalize();
		}
		catch (Throwable e)
		{
		}
	}
	
	
	//--------------------------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------------------------
	public void startSession(String appToken)
	{
		Application.trace( "MixpanelManager.startSession()");

        // Replaces any earlier client reference without calling closeSession on it; the client is
        // bound to the current activity and the given token.
        m_mixpanelApi = MixpanelAPI.getInstance(ActivityManager.getActivity(), appToken);
	}

	public void closeSession()
	{
		if (m_mixpanelApi != null)
		{
			Application.trace( "MixpanelManager.closeSession()");
			// reset runs before flush, and the field is then nulled so later calls skip the client
			// until startSession runs again.
			m_mixpanelApi.reset();
			m_mixpanelApi.flush();
			m_mixpanelApi = null;
		}
	}
	
	public void beginEvent(String nativeEventName)
	{
		Application.trace( "Beginning a new event : %s", nativeEventName);
		// The check runs only in debug builds; in release builds a second beginEvent overwrites
		// any uncommitted event, which is then lost.
		if (Application.isDebug() == true)
		{
			// Ensure no event is being formed
			Assert.assertNull( "An event is already being formed", m_currentEvent);
		}
		

		// Initialize the new event
		m_currentEvent = new MixpanelEvent(nativeEventName);
	}

	public void commitEvent()
	{
		if (Application.isDebug() == true)
		{
			// Ensure an event is being formed
			Assert.assertNotNull( "No event is being formed. Call beginEvent first", m_currentEvent);
		}

		// Without a session the event is not tracked, yet the pending event is still cleared
		// below, so it is dropped rather than kept for later.
		if (m_mixpanelApi != null)
		{
			Application.trace( "Committing event %s: %s", m_currentEvent.getName(), m_currentEvent.getParams().toString());
			m_mixpanelApi.track( m_currentEvent.getName(), m_currentEvent.getParams());
		}		

		// Reset state so we can process a new event
		m_currentEvent = null;
	}

	public void flush()
	{
		// Flush the events
		if (m_mixpanelApi != null)
		{
			m_mixpanelApi.flush();
		}
	}

	/**
	 * Delegates to the public map overload, which merges every entry of the map at once.
	 */
	public void addEventParam(boolean permanent, HashMap<String, Object> value)
	{
		addEventParamObject(permanent, value);
	}

	public void addEventParam(boolean permanent, String name, ArrayList<String> value)
	{
		// The list becomes one JSON array stored under a single key, e.g. name "items" with
		// ["a","b"] gives {"items":["a","b"]}.
		JSONArray json = new JSONArray(value);
		JSONObject fwJson = new JSONObject();
		try
		{
			fwJson.put(name, json);
		}
		catch (JSONException e)
		{
			Application.trace( e.getStackTrace().toString());
		}

		// Permanent params become super properties on the client and are dropped when there is no
		// session; non-permanent ones go onto the pending event only.
		if (permanent == true)
		{
			if (m_mixpanelApi != null)
			{
				Application.trace( "Added permanent param %s: %s", name, json.toString());
				m_mixpanelApi.registerSuperProperties(fwJson);
			}
		}
		else
		{
			if (Application.isDebug() == true)
			{
				// Ensure an event is being formed
				Assert.assertNotNull( "No event is being formed. Call beginEvent first", m_currentEvent);
			}
			m_currentEvent.addParams(fwJson);
		}
	}
	
	/**
	 * Single-value form: wraps one name/value pair in a JSON object and routes it like the other
	 * overloads.
	 */
	private void addEventParamObject(boolean permanent, String name, Object value)
	{

		JSONObject fwJson = new JSONObject();
		try
		{
			fwJson.put(name, value);
		}
		catch (JSONException e)
		{
			Application.trace( e.getStackTrace().toString());
		}

		if (permanent == true)
		{
			if (m_mixpanelApi != null)
			{
				Application.trace( "Added permanent param %s: %s", name, value.toString());
				m_mixpanelApi.registerSuperProperties(fwJson);
			}
		}
		else
		{
			if (Application.isDebug() == true)
			{
				// Ensure an event is being formed
				Assert.assertNotNull( "No event is being formed. Call beginEvent first", m_currentEvent);
			}
			m_currentEvent.addParams(fwJson);
		}
	}

	public void addEventParamObject(boolean permanent, HashMap<String, Object> value)
	{
		// Each map entry becomes a top-level key of the JSON object; unlike the other overloads
		// this path writes no trace line.
		JSONObject fwJson = new JSONObject(value);
		if (permanent == true)
		{
			// Add permanent SuperProperties
			if (m_mixpanelApi != null)
			{
				m_mixpanelApi.registerSuperProperties(fwJson);
			}
		}
		else
		{
			if (Application.isDebug() == true)
			{
				// Ensure an event is being formed
				Assert.assertNotNull( "No event is being formed. Call beginEvent first", m_currentEvent);
			}
			m_currentEvent.addParams(fwJson);
		}
	}

	public void overrideUserId(String userId)
	{
		if (m_mixpanelApi != null)
		{
			Application.trace("MixpanelManager.overrideUserId(%s)", userId);
			// The same id is applied to event tracking and to the people profile, so events and
			// profile updates share one identity.
			m_mixpanelApi.identify(userId);
			m_mixpanelApi.getPeople().identify(userId);
		}
	}

	public void setUserProperty(String name, Object value)
	{
		// Sets one property on the people profile of the client.
		m_mixpanelApi.getPeople().set(name, value);
	}

	public void displayNextAvailableSurvey()
	{
		// Surveys are shown only on API level 16 (Jelly Bean) and above; on older devices the call
		// does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			m_mixpanelApi.getPeople().showSurveyIfAvailable(ActivityManager.getActivity());
		}
	}

	public void displaySurveyById(int id_survey)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			m_mixpanelApi.getPeople().showSurveyById(id_survey, ActivityManager.getActivity());
		}
	}

	public String getTweakValue(String tweakName, String defaultValue)
	{
		// A tweak is created once per name; a later call with a different default keeps the first
		// tweak and its original default.
		if (m_tweaks.containsKey(tweakName) == false)
		{
			// Create and cache the tweak on first request
			Tweak<String> tweak = MixpanelAPI.stringTweak(tweakName, defaultValue);
			m_tweaks.put(tweakName, tweak);
		}
		
		// The cast holds because only string tweaks are ever put into the map.
		return(((Tweak<String>)m_tweaks.get(tweakName)).get());
	}
	
	public void joinExperimentIfAvailable()
	{
		if (m_mixpanelApi != null)
		{
			m_mixpanelApi.getPeople().joinExperimentIfAvailable();
		}
	}
}
