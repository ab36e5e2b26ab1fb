/*
 * Holds one analytics event while it is being built: a fixed name plus a JSON object of parameters
 * that grows as callers merge more key/value pairs into it, which MixpanelManager reads when it
 * sends the event.
 */
package com.lorbeza.framework.mixpanel;

import com.lorbeza.engine.application.Application;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelEvent {
	private final String m_name;
	private JSONObject	 m_params;
	
	public MixpanelEvent(String name)
	{
		m_name = name;
		m_params = new JSONObject();
	}

	public String getName()
	{
		return(m_name);
	}

	public JSONObject getParams()
	{
		return(m_params);
	}

	/**
	 * Copies every key of newParams into this event's params, so a key already present takes the
	 * newer value; a key whose copy throws is traced and skipped while the others continue.
	 */
	public void addParams(JSONObject newParams)
	{
		// org.json's keys() returns a raw Iterator, hence the unchecked assignment.
		@SuppressWarnings("unchecked")
		Iterator<String> iter = newParams.keys();
        while(iter.hasNext())
        {
            String key = iter.next();
            try
            {
                m_params.put( key, newParams.get(key));
            }
            catch (JSONException e)
            {
            	Application.trace( e.getStackTrace().toString());
            }
        }		
	}
}
