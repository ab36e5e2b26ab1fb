// Stand-in for Google Play services (common): PendingResult, a call's result handed to its callback on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R>
{
	private final R m_result;

	public PendingResult(R result)
	{
		m_result = result;
	}

	public void setResultCallback(final ResultCallback<? super R> callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				callback.onResult(m_result);
			}
		});
	}
}
