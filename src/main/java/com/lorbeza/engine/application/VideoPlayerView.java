/*
 * Shows one video file on a SurfaceView through a MediaPlayer, and sizes and places the view from
 * a scaling mode, a relative position and relative size ratios. The player is opened only once
 * both a file name and a surface exist, so setAssetName and surfaceCreated both try openVideo.
 * surfaceDestroyed, stop or a failed open release it. Two fields track playback: m_currentState
 * holds what the player has reached and m_targetState holds what callers asked for. A start before
 * preparation only records the request, and onPrepared, onMeasure or surfaceChanged begin play
 * once the video size is known. Completions and open failures are both passed on to one outside
 * completion listener.
 */
package com.lorbeza.engine.application;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.IOException;

public class VideoPlayerView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
	/**
	 * isInPlaybackState accepts PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED and rejects the
	 * other three.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	private SurfaceHolder m_surfaceHolder;
	private MediaPlayer m_mediaPlayer;
	private MediaPlayer.OnCompletionListener m_onCompletionListener;
	
	private Display m_display;
	private Point m_displaySize;
	
	/**
	 * Stay zero until onPrepared or onVideoSizeChanged reports a size; both layout and auto-start
	 * wait for non-zero values.
	 */
	private int m_videoWidth;
	private int m_videoHeight;
	/**
	 * Last surface size from surfaceChanged; onPrepared compares it with the scaled size.
	 */
	private int m_surfaceWidth;
	private int m_surfaceHeight;
	private float m_volume;
	private boolean m_looped;
	
	/**
	 * View size computed in onMeasure; surfaceChanged starts play only when the surface has
	 * reached exactly this size.
	 */
	private int m_scaledWidth;
	private int m_scaledHeight;
	
	private String m_assetName;
	private boolean m_isLocalAsset;
	
	private int m_currentState;
	private int m_targetState;
	

	/**
	 * One of the VIDEO_SCALING_ values, 0 (STRETCH) by default; any other value leaves m_sizeRatio
	 * unchanged in onMeasure.
	 */
	private int m_scalingMode;
	
	/**
	 * Rectangle in display pixels; while m_useReferenceFrame is set, the position and size ratios
	 * are relative to it instead of the whole display.
	 */
	private PointF m_referenceFramePosition;
	private PointF m_referenceFrameSize;
	/**
	 * Position as a fraction of the display or frame, and size as a multiple of it, so 0.5 is the
	 * middle and 1 is full size.
	 */
	private PointF m_positionRatio;
	private PointF m_sizeRatio;
	private boolean m_useReferenceFrame;
	/**
	 * When set, the position ratio is also applied to the view's own size as an anchor, so 0.5
	 * puts the view's centre at the point rather than its corner.
	 */
	private boolean m_snapPosition;
	/**
	 * Read only in NONE mode: when set, the size comes from a fit computation times
	 * m_sizeAspectRatio instead of m_sizeRatio.
	 */
	private boolean m_preserveAspectRatio;
	private float m_sizeAspectRatio;
	
	
	private static final int VIDEO_SCALING_STRETCH = 0;
	private static final int VIDEO_SCALING_FILL = 1;
	private static final int VIDEO_SCALING_FIT = 2;
	private static final int VIDEO_SCALING_NONE = 3;

	public VideoPlayerView(Context c)
	{
		super(c);
		
		// Get the display size.
		WindowManager wsm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		m_display = wsm.getDefaultDisplay();
		this.m_displaySize = new Point();
		// The real size includes system decoration areas; onMeasure reads it again so that a
		// changed display is picked up.
		m_display.getRealSize(this.m_displaySize);
		
		// Other properties.
		m_volume = 1.0f;
		m_referenceFramePosition = new PointF(0, 0);
		// Until setReferenceFrame is called, the frame covers the whole display as it was measured
		// here.
		m_referenceFrameSize = new PointF(m_displaySize.x, m_displaySize.y);
		m_positionRatio = new PointF(0,0);
		m_sizeRatio = new PointF(1,1);
		m_useReferenceFrame = false;
		m_snapPosition = true;
		m_preserveAspectRatio = true;
		m_sizeAspectRatio = 1.0f;
		
		// Events for surface creation & destruction are enabled.
		getHolder().addCallback(this);
		
		// Make the view focusable.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}
	
	public void setAssetName(String aAssetName, boolean isLocal)
	{
		this.m_assetName = aAssetName;
		this.m_isLocalAsset = isLocal;
		// Opens at once only if the surface already exists; otherwise surfaceCreated opens the
		// file later.
		openVideo();
		invalidate();
	}
	
	public void setVolume(float volume)
	{
		this.m_volume = volume;
		// Kept in m_volume so a player opened later gets it as well; both channels get the same
		// value.
		if (this.m_mediaPlayer != null)
			this.m_mediaPlayer.setVolume(volume, volume);
	}
	
	/**
	 * Requests a layout only once the video size is known.
	 */
	public void requestLayoutSafe()
	{
		if (this.m_videoWidth != 0 && this.m_videoHeight != 0)
			requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Until the video size is known, the view takes the default size from the specs and keeps
		// its position.
		if (this.m_videoWidth != 0 && this.m_videoHeight != 0)
		{
			Application.trace("Video: layout requested");
			Application.trace("--------------------");
			
			m_display.getRealSize(m_displaySize);

			this.m_scaledWidth = getDefaultSize(0, widthMeasureSpec);
			this.m_scaledHeight = getDefaultSize(0, heightMeasureSpec);

			final float defaultWidth = (float) this.m_videoWidth;
			final float defaultHeight = (float) this.m_videoHeight;

			// Use the width/height of the reference frame if used.
			final float displayWidth = m_useReferenceFrame ? m_referenceFrameSize.x : m_displaySize.x;
			final float displayHeight = m_useReferenceFrame ? m_referenceFrameSize.y : m_displaySize.y;
			// Video size relative to the display or frame. For example, a 1920x1080 video on a
			// 1280x720 display gives 1.5 for both ratios, so FILL and FIT each yield a size ratio
			// of 1 by 1.
			final float widthRatio = defaultWidth / displayWidth;
			final float heightRatio = defaultHeight / displayHeight;

			switch (m_scalingMode) {
			case VIDEO_SCALING_STRETCH:
				Application.trace("- Scaling mode: STRETCH");
				this.m_sizeRatio.x = 1;
				this.m_sizeRatio.y = 1;
				break;

			case VIDEO_SCALING_FILL:
				Application.trace("- Scaling mode: FILL");
				// FILL enlarges the ratio on one side so the view covers the area and overflows on
				// the other side. A 1000x1000 video on a 2000x1000 display gives widthRatio 0.5
				// and heightRatio 1. The else branch then yields 1 by 2, which is a 2000x2000
				// view.
				if (widthRatio > heightRatio) {
					this.m_sizeRatio.x = (widthRatio / heightRatio);
					this.m_sizeRatio.y = 1;
				} else {
					this.m_sizeRatio.x = 1;
					this.m_sizeRatio.y = (heightRatio / widthRatio);
				
				}
				break;

			case VIDEO_SCALING_FIT:
				Application.trace("- Scaling mode: FIT");
				// FIT shrinks one side instead. With the same video and display, heightRatio 1 is
				// greater than widthRatio 0.5, so the ratio becomes 0.5 by 1, which is a 1000x1000
				// view inside the display.
				if (heightRatio > widthRatio) {
					this.m_sizeRatio.x = (widthRatio / heightRatio);
					this.m_sizeRatio.y = 1;
				} else {
					this.m_sizeRatio.x = 1;
					this.m_sizeRatio.y = (heightRatio / widthRatio);
				}
				break;

			case VIDEO_SCALING_NONE:
				Application.trace("- Scaling mode: NONE");
				// If the user has sized the screen, then rescale it preserving any aspect ratio by default.
				if (m_preserveAspectRatio)
				{
					// Default to fit.
					if (heightRatio > widthRatio) {
						this.m_sizeRatio.x = (widthRatio / heightRatio);
						this.m_sizeRatio.y = 1;
					} else {
						this.m_sizeRatio.x = 1;
						this.m_sizeRatio.y = (heightRatio / widthRatio);
					}
					
					// Preserve the aspect ratio of the view.
					this.m_sizeRatio.x *= m_sizeAspectRatio;
					this.m_sizeRatio.y *= m_sizeAspectRatio;
				}
				break;

			default:
				break;
			}
			
			// Except in no scaling mode, center the view on the screen.
			if (m_scalingMode != VIDEO_SCALING_NONE)
			{
				this.m_positionRatio.x = 0.5f;
				this.m_positionRatio.y = 0.5f;
				this.m_snapPosition = true;
			}
			
			// By default, the scale of the video is relative to the display size.
			// If a reference frame has been specified, use it instead.
			PointF objectScale = new PointF(this.m_sizeRatio.x, this.m_sizeRatio.y);
			PointF objectPosition = new PointF(this.m_positionRatio.x, this.m_positionRatio.y);
			if (m_useReferenceFrame)
			{
				// Converts frame-relative scale and position to display-relative values. A frame
				// at (100, 50) of size 640x360 on a 1280x720 display halves the scale. With
				// position 0.5 it gives x = (100 + 320) / 1280 = 0.328.
				objectScale.x *= m_referenceFrameSize.x / m_displaySize.x;
				objectScale.y *= m_referenceFrameSize.y / m_displaySize.y;
				objectPosition.x = (m_referenceFramePosition.x + objectPosition.x * m_referenceFrameSize.x) / this.m_displaySize.x;
				objectPosition.y = (m_referenceFramePosition.y + objectPosition.y * m_referenceFrameSize.y) / this.m_displaySize.y;
			}
			
			this.m_scaledWidth = Math.round(m_displaySize.x * objectScale.x);
			this.m_scaledHeight = Math.round(m_displaySize.y * objectScale.y);

			// Update the view.
			setMeasuredDimension(m_scaledWidth, m_scaledHeight);
			
			// Compute the view position, offset by the snap point when snapping.
			float xOffset = m_snapPosition ? m_positionRatio.x * m_scaledWidth : 0;
			float yOffset = m_snapPosition ? m_positionRatio.y * m_scaledHeight : 0;
			setX(m_displaySize.x * objectPosition.x - xOffset);
			setY(m_displaySize.y * objectPosition.y - yOffset);
			
			Application.trace("- Relative position: (%.3f; %.3f)", m_positionRatio.x, m_positionRatio.y);
			Application.trace("- Relative size: (%.3f; %.3f)", m_sizeRatio.x, m_sizeRatio.y);
			Application.trace("- Snap position: %b", m_snapPosition);
			Application.trace("--------------------");
			
			// Continue the playback if it was requested.
			if (this.m_videoWidth != 0 && this.m_videoHeight != 0)
				if (this.m_targetState == STATE_PLAYING)
					start();
		}
		else
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}
	
	public void setScalingMode(int scalingMode)
	{
		this.m_scalingMode = scalingMode;
	}
	
	public void setReferenceFrame(float x, float y, float width, float height)
	{
		this.m_referenceFramePosition.x = x;
		this.m_referenceFramePosition.y = y;
		this.m_referenceFrameSize.x = width;
		this.m_referenceFrameSize.y = height;
	}
	
	public void useReferenceFrame(boolean useReferenceFrame)
	{
		this.m_useReferenceFrame = useReferenceFrame;
	}
	
	public void setPositionRelative(float x, float y, boolean snap)
	{
		this.m_positionRatio.x = x;
		this.m_positionRatio.y = y;
		this.m_snapPosition = snap;
	}
	
	public void setSizeRelative(float width, float height)
	{
		this.m_sizeRatio.x = width;
		this.m_sizeRatio.y = height;
		this.m_preserveAspectRatio = false;		// Disable scaling when setting the size.
	}
	
	public void setSizeRelative(float ratio)
	{
		this.m_sizeAspectRatio = ratio;
		this.m_preserveAspectRatio = true;		// Enable scaling consistently with the new ratio.
	}
	
	public float getXRatio()
	{
		return this.m_positionRatio.x;
	}
	
	public float getYRatio()
	{
		return this.m_positionRatio.y;
	}
	
	public float getWidthRatio()
	{
		return this.m_sizeRatio.x;
	}
	
	public float getHeightRatio()
	{
		return this.m_sizeRatio.y;
	}
	
	public void setLooped(boolean looped)
	{
		// Kept so the setting also applies to a player opened later.
		this.m_looped = looped;
		
		if(m_mediaPlayer != null)
			m_mediaPlayer.setLooping(looped);
	}
		
	private void openVideo()
	{
		Application.trace("VideoPlayerView.openVideo()");
		
		// Needs both a file name and a surface, and does nothing while a player exists, so
		// whichever of setAssetName and surfaceCreated comes second opens it.
		if (m_assetName != null && m_surfaceHolder != null && m_mediaPlayer == null)
		{
			// Open the media player.
			try
			{
				Application.trace("Loading video file: %s", m_assetName);
				m_mediaPlayer = new MediaPlayer();
				m_mediaPlayer.setOnErrorListener(this);
				m_mediaPlayer.setOnPreparedListener(this);
				m_mediaPlayer.setOnVideoSizeChangedListener(this);
				m_mediaPlayer.setOnCompletionListener(this);
				
				if (m_isLocalAsset)
				{
					// A packaged asset is given as a descriptor with an offset and length into the
					// package file. The descriptor is closed as soon as setDataSource returns,
					// which MediaPlayer allows.
					AssetFileDescriptor rawAssetFd = getContext().getAssets().openFd(m_assetName);
					try
					{
						m_mediaPlayer.setDataSource(rawAssetFd.getFileDescriptor(), rawAssetFd.getStartOffset(), rawAssetFd.getLength());
					}
					finally
					{
						rawAssetFd.close();
					}
				}
				else
				{
					// Otherwise the name is used as a file system path.
					FileInputStream fileInputStream = new FileInputStream(m_assetName);
					try
					{
						m_mediaPlayer.setDataSource(fileInputStream.getFD());
					}
					finally
					{
						try
						{
							fileInputStream.close();
						}
						catch (IOException ex)
						{
						}
					}
				}
				
				// Settings made before the player existed are applied here from the stored fields.
				m_mediaPlayer.setLooping(m_looped);
				m_mediaPlayer.setDisplay(m_surfaceHolder);
				m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				m_mediaPlayer.setVolume(this.m_volume, this.m_volume);
				// Preparation runs in the background and ends in onPrepared or onError.
				m_mediaPlayer.prepareAsync();
				
				m_currentState = STATE_PREPARING;
			}
			catch (IOException | IllegalArgumentException ex)
			{
				release();
				m_currentState = STATE_ERROR;
				m_targetState = STATE_ERROR;
				onCompletion(m_mediaPlayer);
			}
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		Application.trace("VideoPlayerView.onVideoSizeChanged(%d, %d)", width, height);
		
		// The size is read back from the player rather than from the arguments, and a layout
		// follows.
		this.m_videoWidth = mp.getVideoWidth();
		this.m_videoHeight = mp.getVideoHeight();
		requestLayoutSafe();
	}

	@Override
	public boolean onError(MediaPlayer mp, int framework_err, int impl_err)
	{
		Application.trace("VideoPlayerView.onError(what=%x, extra=%x)", framework_err, impl_err);
		m_currentState = STATE_ERROR;
		m_targetState = STATE_ERROR;
		// Returning false makes MediaPlayer also call onCompletion, which keeps the ERROR state
		// and notifies the listener.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		Application.trace("VideoPlayerView.onPrepared()");
		
		m_currentState = STATE_PREPARED;
		
		m_videoWidth = mp.getVideoWidth();
		m_videoHeight = mp.getVideoHeight();
		
		// A layout is requested when the surface differs from the scaled size in both dimensions,
		// and onMeasure then starts play. In any other case, play starts here if it was requested.
		if (m_surfaceWidth != m_scaledWidth && m_surfaceHeight != m_scaledHeight)
			requestLayoutSafe();
		else
		{
			if (this.m_videoWidth != 0 && this.m_videoHeight != 0)
				if (this.m_targetState == STATE_PLAYING)
					start();
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Application.trace("VideoPlayerView.onCompletion()");
		
		// After an error the player stays failed
		if (m_currentState != STATE_ERROR)
		{
			m_currentState = STATE_PLAYBACK_COMPLETED;
			m_targetState = STATE_PLAYBACK_COMPLETED;
		}
		
		if (m_onCompletionListener != null)
			m_onCompletionListener.onCompletion(m_mediaPlayer);
	}
	
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l)
	{
		m_onCompletionListener = l;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		Application.trace("VideoPlayerView.surfaceChanged(%dx%d fmt=%d)", w, h, format);
		
		m_surfaceWidth = w;
		m_surfaceHeight = h;
		// Starts only when play was requested and the surface has reached the measured size, which
		// is after onMeasure's layout has taken effect.
		boolean isValidState = (m_targetState == STATE_PLAYING);
		boolean hasValidSize = (m_scaledWidth == w && m_scaledHeight == h);
		
		if (m_mediaPlayer != null && isValidState && hasValidSize)
			start();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Application.trace("VideoPlayerView.surfaceCreated()");
		m_surfaceHolder = holder;
		// Opens the player here if setAssetName already ran.
		openVideo();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Application.trace("VideoPlayerView.surfaceDestroyed()");
		m_surfaceHolder = null;
		// The player draws into this surface, so it is released along with it. Both states,
		// including any pending play request, return to IDLE.
		release();
	}
	
	private void release()
	{
		Application.trace("VideoPlayerView.release()");
		
		if (m_mediaPlayer != null)
		{
			m_mediaPlayer.reset();
			m_mediaPlayer.release();
			m_mediaPlayer = null;
			
			m_currentState = STATE_IDLE;
			m_targetState = STATE_IDLE;
		}
	}

	public void start()
	{
		// Before preparation this only records the request, and onPrepared, onMeasure or
		// surfaceChanged act on it later.
		if (isInPlaybackState())
		{
			m_currentState = STATE_PLAYING;
			m_mediaPlayer.start();
		}
		m_targetState = STATE_PLAYING;
	}
	
	public void stop()
	{
		Application.trace("VideoPlayerView.stop()");
		if (isInPlaybackState())
			m_mediaPlayer.stop();
		// Releasing drops the player and resets both states to IDLE; play needs openVideo to
		// create a new player.
		release();
	}

	public void pause()
	{
		Application.trace("VideoPlayerView.pause()");
		if (isInPlaybackState() && m_mediaPlayer.isPlaying())
		{
			m_mediaPlayer.pause();
			m_currentState = STATE_PAUSED;
		}
		m_targetState = STATE_PAUSED;
	}
	
	public void resume()
	{
		Application.trace("VideoPlayerView.resume()");
		// Starts if the player is paused or a pause was requested. The target becomes PLAYING in
		// every case, so a player that is still preparing starts once it is ready.
		if (m_currentState == STATE_PAUSED || m_targetState == STATE_PAUSED)
			start();
		m_targetState = STATE_PLAYING;
	}

	public int getDuration()
	{
		// The player's millisecond values are multiplied by 1000. Outside a playback state, the
		// duration is -1 and the position is 0.
		return (isInPlaybackState()) ? (m_mediaPlayer.getDuration() * 1000) : (-1);
	}

	public int getPlaybackPosition()
	{
		return (isInPlaybackState()) ? (m_mediaPlayer.getCurrentPosition() * 1000) : (0);
	}
	
	public void seekTo(int msec)
	{
		Application.trace("VideoPlayerView.seekTo: %d ms", msec);
		// Seeks are dropped until the player is prepared.
		if (isInPlaybackState())
		{
			Application.trace("WARNING: MediaPlayer.seekTo is still buggy as of Android 4.2 and may cause unexpected results.");
			
			m_mediaPlayer.seekTo(msec);
		}
	}
	
	public boolean isPlaying()
	{
		return (isInPlaybackState() && m_mediaPlayer.isPlaying());
	}
	
	private boolean isInPlaybackState()
	{
		// True for a non-null player that is not in ERROR, IDLE or PREPARING.
		return (m_mediaPlayer != null && m_currentState != STATE_ERROR && m_currentState != STATE_IDLE && m_currentState != STATE_PREPARING);
	}
}
