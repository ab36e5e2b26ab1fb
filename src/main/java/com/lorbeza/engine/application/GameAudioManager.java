package com.lorbeza.engine.application;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

/**
 * The game audio manager is in charge of managing the game audio specificities, for example audio focus.
 */
public class GameAudioManager
{
	/**
	 * Is called when the player regains the control on the music system (by quitting an application preemting the audio system, for example)
	 */
	public static native void onAudioFocusGained();

	/**
	 * Is called when the player loses the control on the music system (by opening an application preemting the audio system, for example)
	 */
	public static native void onAudioFocusLost();

	/**
	 * True between a granted request or focus-gain callback and a release or focus-loss callback.
	 */
	private boolean	m_hasAudioFocus = false;
	/**
	 * Set only when the listener reports a focus loss, so a later gain can tell native code to
	 * resume. Explicit request and release both clear it.
	 */
	private boolean m_isSuspended = false;

	/**
	 * Checks if system music is playing, which may prevent from using the system.
	 * @return True if music is playing, false otherwise
	 */
	public final boolean isSystemMusicPlaying ()
	{
		AudioManager audioMgr = (AudioManager) ActivityManager.getActivity().getSystemService(Context.AUDIO_SERVICE);
		return audioMgr.isMusicActive();
	}

	/**
	 * Requests audio focus from the system, which is mandatory to be able to resume sound playing, and updates its own state.
	 * @return True if audio focus was successfully acquired, false otherwise
	 */
	public final boolean requestAudioFocus()
	{
		AudioManager audioMgr = (AudioManager) ActivityManager.getActivity().getSystemService(Context.AUDIO_SERVICE);
		if(audioMgr != null)
		{
			int result = audioMgr.requestAudioFocus(m_focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			// A denied request never clears focus already held. This line can only turn the flag
			// on.
			m_hasAudioFocus = m_hasAudioFocus || (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
			// Clearing the suspension here means a gain that follows an explicit request does not
			// also fire onAudioFocusGained.
			m_isSuspended = false;
			Application.trace("Request Audio Focus = %b", m_hasAudioFocus);
		}
		else
		{
			Application.trace("requestAudioFocus: AudioService not accessible");
			m_hasAudioFocus = false;
		}
		return m_hasAudioFocus;
	}

	/**
	 * Discards audio focus from the system.
	 * @return	True if we successfully discarded focus from the system
	 */
	public final boolean releaseAudioFocus()
	{
		AudioManager audioMgr = (AudioManager) ActivityManager.getActivity().getSystemService(Context.AUDIO_SERVICE);
		if(audioMgr != null)
		{
			int result = audioMgr.abandonAudioFocus(m_focusListener);
			// The flag stays true only when the system did not confirm the abandon.
			m_hasAudioFocus = (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
			m_isSuspended = false;
			Application.trace("Release Audio Focus = %b", m_hasAudioFocus);
		}
		else
		{
			Application.trace("releaseAudioFocus: AudioService not accessible");
			m_hasAudioFocus = false;
		}

		return !m_hasAudioFocus;
	}

	/**
	 * The callback that handles changes to the audio output focus.
	 *
	 */
	private OnAudioFocusChangeListener m_focusListener = new OnAudioFocusChangeListener()
	{
		@Override
		public void onAudioFocusChange(int focus)
		{
			switch (focus)
			{
				case AudioManager.AUDIOFOCUS_GAIN:
					m_hasAudioFocus = true;
					// Only warn about audio focus gain if we previously lost it
					if(m_isSuspended)
					{
						m_isSuspended = false;
						// Native callbacks are posted to the UI thread, not run on the thread that
						// delivers the focus change.
						Application.runInUiThread(new Runnable() {

							@Override
							public void run() {
								onAudioFocusGained();
							}
						});
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS:
					// Guarded so that repeated loss events, for example transient then permanent,
					// call onAudioFocusLost only once per held focus. A duck-only loss counts as a
					// full loss.
					if(m_hasAudioFocus)
					{
						m_hasAudioFocus = false;
						m_isSuspended = true;
						Application.runInUiThread(new Runnable() {

							@Override
							public void run() {
								onAudioFocusLost();
							}
						});
					}
					break;
			}
		}
	};
}
