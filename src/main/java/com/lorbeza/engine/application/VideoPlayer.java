/*
 * Shows a video for a native owner identified by a pointer, by wrapping a VideoPlayerView. init
 * builds the view, registers a completion callback and opens the file. play adds the view to the
 * activity and starts it, and stop halts it and removes it. Every other method forwards to the
 * view, so each one needs init to have run first and flush not to have run since. When playback
 * ends, the native side is told on the UI thread with the pointer given at construction.
 */
package com.lorbeza.engine.application;

import android.media.MediaPlayer;
import android.view.View;

public class VideoPlayer
{
	/**
	 * Opaque handle that Java only passes back to the native onCompletion callback.
	 */
	private long m_nativePtr;
	private VideoPlayerView m_view;
	
	public VideoPlayer(long aNativePtr)
	{
		this.m_nativePtr = aNativePtr;
	}
	
	public void init(String filePath, boolean isLocalAsset)
	{
		m_view = new VideoPlayerView(ActivityManager.getActivity());
		// Marks the surface as a media overlay so it is ordered above regular surface views in the
		// window.
		m_view.setZOrderMediaOverlay(true);
		m_view.setOnCompletionListener(new MediaCb());
		ActivityManager.getActivity().enableTouchRelay(m_view);
		m_view.setAssetName(filePath, isLocalAsset);
	}
	
	public void flush()
	{
		m_view = null;
	}
	
	public void play()
	{
		// Added at the origin with -1 for width and height, whose meaning rests with addView; the
		// view's onMeasure then sets its own size and position.
		ActivityManager.getActivity().addView(m_view, 0, 0, -1, -1);
		m_view.start();
	}
	
	public void stop()
	{
		// The view releases its media player here, before the view leaves the activity.
		m_view.stop();
		ActivityManager.getActivity().removeView(m_view);
	}
	
	public void pause()
	{
		m_view.pause();
	}
	
	public void resume()
	{
		m_view.resume();
	}
	
	public void seek(int milli)
	{
		m_view.seekTo(milli);
	}
	
	public void setLoop(boolean value)
	{
		m_view.setLooped(value);
	}
	
	public void setVolume(float volume)
	{
		m_view.setVolume(volume);
	}
	
	
	public int getDuration()
	{
		return m_view.getDuration();
	}
	
	public int getPlaybackPosition()
	{
		return m_view.getPlaybackPosition();
	}
	
	public void requestLayout()
	{
		m_view.requestLayoutSafe();
	}
	
	public void setScalingMode(int scalingMode)
	{
		m_view.setScalingMode(scalingMode);
	}
	
	public void setReferenceFrame(float x, float y, float width, float height)
	{
		m_view.setReferenceFrame(x, y, width, height);
	}
	
	public void useReferenceFrame(boolean useReferenceFrame)
	{
		m_view.useReferenceFrame(useReferenceFrame);
	}
	
	public void setPositionRelative(float x, float y, boolean snap)
	{
		m_view.setPositionRelative(x, y, snap);
	}
	
	public void setSizeRelative(float width, float height)
	{
		m_view.setSizeRelative(width, height);
	}
	
	public void setSizeRelative(float ratio)
	{
		m_view.setSizeRelative(ratio);
	}
	
	public float getXRatio()
	{
		return m_view.getXRatio();
	}
	
	public float getYRatio()
	{
		return m_view.getYRatio();
	}
	
	public float getWidthRatio()
	{
		return m_view.getWidthRatio();
	}
	
	public float getHeightRatio()
	{
		return m_view.getHeightRatio();
	}
	
	public void onPauseGameLoop()
	{
		m_view.setVisibility(View.INVISIBLE);
	}

	public void onResumeGameLoop()
	{
		m_view.setVisibility(View.VISIBLE);
	}
	
	private class MediaCb implements MediaPlayer.OnCompletionListener
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// The media callback is handed to the UI thread before native code is told, and
			// m_nativePtr is read when that task runs.
			Application.runInUiThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					VideoPlayer.onCompletion(m_nativePtr);
				}
			});
		}
	}
	
	private static native void onCompletion(long aNativePtr);
}
