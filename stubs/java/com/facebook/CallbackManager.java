// Stand-in for the Facebook SDK (sign-in / social service): CallbackManager, which keeps the callback registered for each
// request code and hands it the result of the Facebook screen started for that request: a result carrying EXTRA_ERROR →
// onError(FacebookException), else RESULT_OK → onSuccess, else → onCancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a class here, whereas the SDK's CallbackManager is an interface and its callbacks are
 * registered by SDK classes such as LoginManager.
 */
public class CallbackManager
{
	// Result extra (String): the error message of a screen that failed.
	public static final String EXTRA_ERROR = "com.facebook.ERROR";

	// Turns the data of an OK result into what onSuccess is given.
	public interface ResultMaker<RESULT>
	{
		RESULT make(Intent data);
	}

	public static class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager();
		}
	}

	private final Map<Integer, Registration<?>> m_registrations = new HashMap<Integer, Registration<?>>();

	public <RESULT> void registerCallback(int requestCode, FacebookCallback<RESULT> callback, ResultMaker<RESULT> maker)
	{
		m_registrations.put(requestCode, new Registration<RESULT>(callback, maker));
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Registration<?> registration = m_registrations.get(requestCode);
		if (registration == null)
		{
			return false;
		}
		registration.deliver(resultCode, data);
		return true;
	}

	private static class Registration<RESULT>
	{
		private final FacebookCallback<RESULT> m_callback;
		private final ResultMaker<RESULT> m_maker;

		Registration(FacebookCallback<RESULT> callback, ResultMaker<RESULT> maker)
		{
			m_callback = callback;
			m_maker = maker;
		}

		void deliver(int resultCode, Intent data)
		{
			if (data != null && data.hasExtra(EXTRA_ERROR))
			{
				m_callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
			}
			else if (resultCode == Activity.RESULT_OK)
			{
				m_callback.onSuccess(m_maker.make(data));
			}
			else
			{
				m_callback.onCancel();
			}
		}
	}
}
