/*
 * Runs a native game engine inside an Android activity: it loads a native library named in the
 * activity's manifest meta-data, builds a root layout holding a rendering SurfaceView, a spinner
 * and an optional debug overlay, and forwards lifecycle, surface, touch, key, URL and
 * push-notification events to native methods. Start and resume events that come before the first
 * surface creation are recorded in a DelayedEvents object, as is a push notification seen in
 * onCreate. They are replayed once the surface exists, and from then on a null m_delayedEvents
 * marks graphics as initialized. The frame loop is a Runnable that reposts itself on Application's
 * handler and calls native update until postFinish sets a flag; the next tick then shuts down and
 * finishes. Surface visibility is reference counted, so hides and shows from screen lock,
 * stop/start and pulses balance each other.
 */
package com.lorbeza.engine.application;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class GameActivity extends Activity
{
    /**
     * Static so it outlives a recreated activity in the same process; it becomes true only after
     * System.loadLibrary returns.
     */
    private static boolean s_loadedJni = false;
    
    private SurfaceView m_surfaceView;
    /**
     * Show count for the surface view: 1 after onCreate, and the view changes state only when the
     * count reaches exactly 1 (shown) or 0 (hidden); see setSurfaceViewVisibility for a worked
     * sequence.
     */
    private int m_surfaceViewVisibilityCount;
    private LockCb m_lockCb;
    private IntentFilter m_lockCbFilter;
    /**
     * True between a SCREEN_OFF broadcast and the matching unlock, so repeated broadcasts move the
     * show count at most once in each direction.
     */
    private boolean m_locked;
    private DelayedShowSurfaceCb m_delayedShowSurfaceCb;
    /**
     * Set by onStop after it hides the surface and cleared by onStart after it schedules the
     * delayed show, so each stop-hide is paired with one start-show.
     */
    private boolean m_delayedShowSurfaceOnStart;
    private TouchCb m_touchCb;
    /**
     * Request code to callback map read by onActivityResult; Hashtable throws NullPointerException
     * on a null value, so a null callback cannot be registered.
     */
    private Hashtable<Integer, IActivityResultCallback> m_activityCb;
    private RelativeLayout m_rootLayout;
    private ProgressBar m_activityIndicator;
    /**
     * Exists only until the first surfaceCreated; isGraphicsInitialized depends on it being set to
     * null there.
     */
    private DelayedEvents m_delayedEvents;
    private float m_dpiX;
    private float m_dpiY;
    private MotionDevice m_motion;
    private DebugView m_debugView;
    /**
     * Index of the debug group on display; Previous lowers it only while above 0, and Next raises
     * it.
     */
    private int m_showGroup;
    private Button m_debugPreviousButton;
    private Button m_debugNextButton;
    private Button m_debugSwitchButton;
    private Runnable m_cappedLoop;
    private ContentObserver m_contentObserver;
    /**
     * Starts true, so by default the debug HUD shows only in the 180 and 270 degree rotations; the
     * Switch button flips it.
     */
    private boolean m_isDebugViewVisibilityReversed = true;
    /**
     * Rotation seen by the last updateDebugHudVisibility call; the frame loop compares it with the
     * live rotation to spot changes.
     */
    private int m_screenRotation = 0;
    
    /**
     * Set when onCreate finds a push notification; DelayedEvents.ApplyEvents clears it and
     * delivers the stored source and param after the first surface creation.
     */
    private boolean m_deferNotification = false;
    private String m_notificationParam;
    private String m_notificationSource;
    
    /**
     * Lets native shutdown run at most once between the loop's finish path and onDestroy; it also
     * makes startLoop refuse to start and onPause skip the native pause.
     */
    private boolean m_hasDoneShutDown = false;
    /**
     * Set by postFinish and read only by the running loop tick.
     */
    private boolean m_requestFinish = false;
    
    /**
     * Reads the library name from this activity's manifest meta-data for the component in the
     * launching intent. If the lookup throws NameNotFoundException, ai stays null, nothing loads
     * and s_loadedJni stays false, so a later onCreate tries again.
     */
    private void loadJniLibrary()
    {
    	// Load the JNI library only once.
        if (!s_loadedJni)
        {
        	ActivityInfo ai = null;
            
            try
            {
                PackageManager pm = getPackageManager();
                ComponentName cn = getIntent().getComponent();
                ai = pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
            }
            catch(PackageManager.NameNotFoundException e)
            {}
            
            if (ai != null)
            {
            	// System.loadLibrary expects the bare name, without the lib prefix or the .so
            	// suffix.
            	String soName = ai.metaData.getString("com.lorbeza.engine.application.soname");
            	
            	Log.d("LorbezaSDK/JNI", String.format("Loading JNI library \"%s\".", soName));
        	
            	System.loadLibrary(soName);
            	// A failed load throws UnsatisfiedLinkError before this line, leaving the flag
            	// false.
            	s_loadedJni = true;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
      // Every focus change, gained or lost, schedules a bar hide 100 ms later.
      super.onWindowFocusChanged(hasFocus);
      hideSystemBarsWithDelay();
    }
    
    /**
     * Schedules a call to hideSystemBars() with a 100ms delay
     * 
     */
    public void hideSystemBarsWithDelay()
    {
    	Runnable r = new Runnable()
      {
        @Override
        public void run()
        {
          hideSystemBars();
        }
      };

      Application.trace("Hide system bars in 100ms");
      // The hide runs from Application's handler queue, not inline, so it comes after the focus
      // change has been processed.
      Application.getHandler().postDelayed(r, 100);
    }

    /**
     * Calls View.setSystemUiVisibility to hide the notification and navigation bars.
     * Only done from KitKat (API 19) on.
     * 
     */
    public void hideSystemBars()
    {
      Application.trace("Attempting to hide system bars");
      
      // The immersive flags exist only from API 19, so below that the call is skipped and the
      // system bars stay as the system shows them.
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      {
        // Immersive sticky, fullscreen and hidden navigation with a stable layout
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }
    }

  	/**
  	 * Bundle key under which onSaveInstanceState records whether a debug view existed, so onCreate
  	 * can rebuild it.
  	 */
  	private final String m_createDebugViewKey = "DebugView";
    
    public void initializeFileManager()
    {
		// Hands the asset manager and the absolute paths of the internal files and cache
		// directories to native code; the native library must already be loaded.
		initializeFileManagerInternal(this.getAssets(), this.getFilesDir().getAbsolutePath(), this.getCacheDir().getAbsolutePath());
    }
    
    private native void initializeFileManagerInternal(AssetManager as, String filePath, String tempPath);
    
    
     /**
     * Put an OnSystemUiVisibilityChangeListener on the window decor view.
     */
    public void UiChangeListener()
    {
    	// Captured as final so the listener can reapply flags to the same decor view.
    	final View decorView = getWindow().getDecorView();
    	decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int vis)
			{
				// Acts only when the fullscreen flag has been cleared, for example when the user
				// swipes the bars in, and then restores the fullscreen layout flags.
				if((vis & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
				{
					int systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					// On Amazon devices below API 19, we do not want to
					// have a combination of
					// SYSTEM_UI_FLAG_IMMERSIVE_STICKY and SYSTEM_UI_FLAG_HIDE_NAVIGATION
					// together
					if (!android.os.Build.MANUFACTURER.equals("Amazon")
							|| (android.os.Build.MANUFACTURER.equals("Amazon") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT))
					{
					  // The condition adds hide-navigation for every manufacturer except the one
					  // named, and for that one only from API 19 on; for example, that
					  // manufacturer on API 18 gets the flags without
					  // SYSTEM_UI_FLAG_HIDE_NAVIGATION.
					  systemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					}
					decorView.setSystemUiVisibility(systemUiVisibility);
				}

			}
		});
    }

  /*
   * This is the Android activity entry point.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    Application.trace("GameActivity.onCreate() with bundle %b", savedInstanceState != null);
    
    // The native library may not be loaded even though a savedInstanceState is given.
	// In that case, the savedInstanceState is discarded.
    if(savedInstanceState != null)
    {
      // Application.isDebug is called only as a probe. If it throws UnsatisfiedLinkError, the
      // bundle is dropped and the first-create path below runs and loads the library.
      try
      {
        Application.isDebug();
      }
      catch (UnsatisfiedLinkError e)
      {
        savedInstanceState = null;
      }
    }

    // Gets the possibly nulled bundle, so the framework also restores no saved view state when the
    // probe failed.
    super.onCreate(savedInstanceState);
    // Set before the branch below, so both the recreate and first-create notifications happen with
    // this instance registered.
    ActivityManager.setActivity(GameActivity.this);
    
    // The recreate path skips loadJniLibrary and preGraphicsInit and relies on the library already
    // being in the process.
    if (savedInstanceState != null)
    {
      ActivityManager.onRecreate();
    }
    else
    {
      loadJniLibrary();
      ActivityManager.onCreate();
    }

    this.getWindow().setBackgroundDrawable(null);
    
    m_rootLayout = new RelativeLayout(this);
    // The root layout fills the window, and every later addView, addCenteredView and removeView
    // works on it.
    this.addContentView(m_rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    m_surfaceView = new SurfaceView(this);
    // Starts at 1 because the new SurfaceView is visible; the first hide brings it to 0.
    m_surfaceViewVisibilityCount = 1;
    // Added first so views added later sit above it; the debug view is still null here, so nothing
    // else is reordered.
    addView(m_surfaceView);
    
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // Wrap-content size plus centering places the spinner in the middle of the root layout.
    rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

    m_activityIndicator = new ProgressBar(this);
    m_activityIndicator.setIndeterminate(true);
    m_activityIndicator.setLayoutParams(rlp);
    // Stays GONE until setActivityIndicatorEnabled(true) is called.
    m_activityIndicator.setVisibility(View.GONE);
    
    m_rootLayout.addView(m_activityIndicator, rlp);
    
    m_delayedShowSurfaceCb = new DelayedShowSurfaceCb();
    m_lockCb = new LockCb();
    m_lockCbFilter = new IntentFilter();
    m_lockCbFilter.addAction(Intent.ACTION_SCREEN_OFF);
    m_lockCbFilter.addAction(Intent.ACTION_SCREEN_ON);
    m_lockCbFilter.addAction(Intent.ACTION_USER_PRESENT);
    // Registered for the activity's whole lifetime; onDestroy unregisters it.
    registerReceiver(m_lockCb, m_lockCbFilter);
    
    m_motion = new MotionDevice();
    
    m_touchCb = new TouchCb();
    
    m_activityCb = new Hashtable<Integer, IActivityResultCallback>();
    
    // preGraphicsInit runs only on a first creation, matching the one-shot surface callback, which
    // calls postGraphicsInit only in the same case.
    if (savedInstanceState == null)
    {
      preGraphicsInit();
    }

    // Continue with the initialization process AFTER the other things have been created.
    initializeEngineStuff(savedInstanceState == null);
    
    // A VIEW launch URI reaches native verifyCampaignLaunch only if it is non-empty; unlike
    // onNewIntent, notifyUrlOpened is not called here.
    if (Intent.ACTION_VIEW.equals(getIntent().getAction()))
    {
      String uri = getIntent().getDataString();
      Application.trace("GameActivity.onCreate Intent.ACTION_VIEW(%s)", uri);
      if (uri != null && uri.length() > 0)
      {
        verifyCampaignLaunch(uri);
      }
    }
    
    // Launch the DebugView if it was initially shown before the activity was destroyed
    if (savedInstanceState != null && savedInstanceState.getBoolean(m_createDebugViewKey))
    {
      // The rebuilt overlay starts hidden; it appears through showDebugView, toggleDebugView or
      // the rotation check.
      createDebugView();
    }
    
    // Initial hide; the listener installed next re-hides whenever the bars come back.
    hideSystemBars();
    
    // Manage UI Change event in order to hide both navigation and notification bars
    // when they are displayed
    UiChangeListener();
    
    // Detect if the application has been opened from a push notification click
    checkForPushNotification(getIntent(), true);
  }
  
  public MotionDevice getMotionDevice()
  {
    return m_motion;
  }

  /** Getter for Game command line arguments.
   */
  
  public String getLaunchArguments()
  {
    // Returns null when the launching intent has no "args" string extra.
    return this.getIntent().getStringExtra("args");
  }
      
  /**
   * Returns an empty string below API 21, and also when no available locale matches the default
   * language and country.
   */
  public static String getLocaleScript()
  {
    // getScript on Android is only supported on Lollipop (API level 21)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      return getLocaleScriptString();
    }
    else
    {
      return "";
    }
  }

  /**
   * glReadPixels reads from the GL context current on the calling thread, so this must run where
   * the engine's context is current. Each of the two int arrays holds width times height entries;
   * at 1080x1920 that is 2,073,600 ints, about 8 MB each.
   */
  public Bitmap makeScreenshot()
  {
    Point dimension = new Point();
    // The read rectangle is the default display's size in pixels, not the surface view's size.
    getWindowManager().getDefaultDisplay().getSize(dimension);
    
    int screenContentsBuffer[] = new int[dimension.x * dimension.y];
    int modifiedArray[] = new int[dimension.x * dimension.y];
    IntBuffer ib = IntBuffer.wrap(screenContentsBuffer);
    ib.position(0);

    // With GL_RGBA and GL_UNSIGNED_BYTE each pixel is stored as bytes R, G, B, A, which a
    // little-endian int read gives as 0xAABBGGRR.
    GLES20.glReadPixels(0, 0, dimension.x, dimension.y, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

    int offset;
    // k always equals j, and GL row j (counted from the bottom) is written to bitmap row
    // height-1-j.
    for (int j = 0, k = 0; j < dimension.y; j++, k++)
    {
      for (int i = 0; i < dimension.x; i++)
      {
        int pixel = screenContentsBuffer[(j * dimension.x) + i];
        // OpenGL bitmap's Y axis is inverted, so rows are written
        // from the bottom up.
        // Red and blue channels are swapped:
        int alpha = pixel & 0xFF000000;
        int green = pixel & 0x0000FF00;
        int red = (pixel >> 16) & 0x000000ff;
        // Swaps the low and high colour bytes to get ARGB_8888 order; for example 0x80112233 gives
        // alpha 0x80000000, green 0x2200, red 0x11 and blue 0x330000, so the result is 0x80332211.
        pixel = alpha | green | ((pixel << 16) & 0x00FF0000) | red;
        // For example, with a height of 4 and width of 10, GL row 0 pixel 3 lands at offset
        // (4-0-1)*10+3 = 33.
        offset = (dimension.y - k - 1) * dimension.x + i;
        modifiedArray[offset] = pixel;
      }
    }

    // The bitmap is built from the flipped, swapped array, with dimension.x as the row stride.
    return Bitmap.createBitmap(modifiedArray, dimension.x, dimension.y, Bitmap.Config.ARGB_8888);
  }

  public void saveScreenshotPNG(String imageCompanionFilePath)
  {
    // try-with-resources closes the stream; an IOException is only printed, so the caller gets no
    // sign of failure. PNG is lossless, so the quality of 100 has no effect.
    try (FileOutputStream out = new FileOutputStream(imageCompanionFilePath))
    {
      Bitmap bmp = makeScreenshot();

      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.flush();
      out.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Context.getDir creates the directory if needed, under the app's data directory with an "app_"
   * prefix, and the absolute path is returned.
   */
  public String createWorldReadableFolder(String folderName)
  {
    File folder = this.getDir(folderName, MODE_PRIVATE);
    
    return folder.getAbsolutePath();
  }
  
  public void setFileReadableByAll(String imageCompanionFilePath)
  {
    File file = new File(imageCompanionFilePath);
    // ownerOnly=false asks for read permission for all users; the boolean result is not checked,
    // so a refusal goes unnoticed.
    file.setReadable(true, false);
  }

  /**
   * Builds the overlay and three buttons at fixed pixel positions (x of 30, 210 and 390, y of 30,
   * each 150x50). All start hidden until showDebugView or updateDebugHudVisibility shows them.
   */
  public void createDebugView()
  {
    m_debugView = new DebugView(this);
    m_debugView.setVisibility(View.GONE);
    addView(m_debugView);
    
    m_showGroup = 0;
    
    m_debugPreviousButton = new Button(this);
    m_debugPreviousButton.setText("Previous");
    m_debugPreviousButton.setVisibility(View.INVISIBLE);
    m_debugPreviousButton.setOnClickListener(new View.OnClickListener() 
    {
        public void onClick(View view)
        {
          // Both the view and native code get the new group index, then the view is invalidated on
          // its own thread.
          if (m_showGroup > 0)
          {
            m_debugView.setShowGroup(--m_showGroup);
            setShowGroup(m_showGroup);
            updateDebugView();
          }
        }
    });
    addView(m_debugPreviousButton, 30, 30, 150, 50);
    
    m_debugNextButton = new Button(this);
    m_debugNextButton.setText("Next");
    m_debugNextButton.setVisibility(View.INVISIBLE);
    m_debugNextButton.setOnClickListener(new View.OnClickListener() 
    {
        public void onClick(View view) 
        {
          // Pre-increments, so the first press shows group 1.
          m_debugView.setShowGroup(++m_showGroup);
          setShowGroup(m_showGroup);
          updateDebugView();
        }
    });
    addView(m_debugNextButton, 210, 30, 150, 50);
    
    m_debugSwitchButton = new Button(this);
    m_debugSwitchButton.setText("Switch");
    m_debugSwitchButton.setVisibility(View.INVISIBLE);
    m_debugSwitchButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick (View view)
        {
          // The flip takes effect at once for the current rotation.
          m_isDebugViewVisibilityReversed = !m_isDebugViewVisibilityReversed;
          updateDebugHudVisibility();
        }
      }
    );
    addView(m_debugSwitchButton, 390, 30, 150, 50);
  }
  
  /**
   * Stores the rotation for the loop's change check, then picks the visible case. For example,
   * with the flag true and a rotation of 90 the HUD hides, and with a rotation of 270 it shows;
   * show and hide do nothing while m_debugView is null.
   */
  private void updateDebugHudVisibility()
  {
    m_screenRotation = this.getWindowManager().getDefaultDisplay().getRotation();
    boolean isReversed = m_screenRotation == Surface.ROTATION_180 || m_screenRotation == Surface.ROTATION_270;
    if (m_isDebugViewVisibilityReversed)
    {
      if (isReversed)
      {
        showDebugView();
      }
      else
      {
        hideDebugView();
      }
    }
    else
    {
      if (isReversed)
      {
        hideDebugView();
      }
      else
      {
        showDebugView();
      }
    }
  }
  
  protected void showDebugView()
  {
    if (m_debugView != null)
    {
      m_debugView.setVisibility(View.VISIBLE);
      m_debugPreviousButton.setVisibility(View.VISIBLE);
      m_debugNextButton.setVisibility(View.VISIBLE);
      m_debugSwitchButton.setVisibility(View.VISIBLE);
      
      m_debugView.bringToFront();
    }
  }
  
  /**
   * Uses INVISIBLE rather than GONE; toggleDebugView treats any state other than VISIBLE as
   * hidden.
   */
  protected void hideDebugView()
  {
    if (m_debugView != null)
    {
      m_debugView.setVisibility(View.INVISIBLE);
      m_debugPreviousButton.setVisibility(View.INVISIBLE);
      m_debugNextButton.setVisibility(View.INVISIBLE);
      m_debugSwitchButton.setVisibility(View.INVISIBLE);
    }
  }
  
  protected void toggleDebugView()
  {
    if (m_debugView != null) 
    {            
      // The overlay's own visibility decides the toggle; the buttons just follow it.
      if (m_debugView.getVisibility() == View.VISIBLE)
      {
        hideDebugView();
      }
      else
      {
        showDebugView();
      }
    }
  }

  /**
   * Adds a custom stat to the debug view
   */ 
  public void updateCustomStatInt(String label, int value, int bgColor)
  {
    // These stat and graph methods assume createDebugView has run, since m_debugView is null
    // before that.
    m_debugView.addStatInt(label, value, bgColor);
  }

  public void updateCustomStatFloat(String label, float value, int bgColor)
  {
    m_debugView.addStatFloat(label, value, bgColor);
  }

  public void updateCustomStatBoolean(String label, boolean value, int bgColor)
  {
    m_debugView.addStatBoolean(label, value, bgColor);
  }

  public void updateCustomStatString(String label, String value, int bgColor)
  {
    m_debugView.addStatString(label, value, bgColor);
  }
  
  public void updateGraph(float[] values, float maxValue, int bgColor)
  {
    m_debugView.addGraph(values, maxValue, bgColor);
  }

  public void flushCustomStat()
  {
    m_debugView.flushStat();
  }
    
  private void updateDebugView()
  {
    // Posting makes the invalidate run on the view's UI thread.
    m_debugView.post(new Runnable() 
    {
        public void run() 
        {
            getDebugView().invalidate();
        }
    });
  }
  
  /**
   * Each call replaces any earlier loop. A tick reposts itself before calling update, so ticks
   * start msFrameDuration apart whatever update costs; with 16 ms frames and a 5 ms update, the
   * next tick is still scheduled 16 ms after this one began, as long as update finishes in time.
   */
  public void startLoop(final int msFrameDuration)
  {
    Application.trace("startLoop(%d)", msFrameDuration);
    if (m_hasDoneShutDown)
    {
      Application.trace("Abording, game has shut down");
      return;
    }

    // Stop the previous loop
    stopLoop();
  
    // A tick that was already queued when shutdown happened returns at once because of the check
    // below.
    m_cappedLoop = new Runnable()
    {
      public void run()
      {
        // This option allows a possible delayed loop execution to be ignored
        if (m_hasDoneShutDown) { return; }
        
        // The finish path runs shutdown at most once, clears the loop and then calls finish; the
        // onDestroy that follows sees m_hasDoneShutDown set and does not shut down again.
        if (m_requestFinish)
        {
          if (!m_hasDoneShutDown)
          {
            m_hasDoneShutDown = true;
            shutdown();
          }

          stopLoop();
          finish();
        }
        else
        {
          // Reposted before update, so even if update calls stopLoop, removeCallbacks finds the
          // queued post and removes it.
          Application.getHandler().postDelayed(this, msFrameDuration);
          update();
  
          // Screen rotation changes can be decoupled from Android callbacks
          // So we periodically check the display rotation
          if (m_debugView != null && m_screenRotation != getWindowManager().getDefaultDisplay().getRotation())
          {
            updateDebugHudVisibility();
          }
        }
      } 
    };
    
    // The first tick runs one frame duration after the call, not immediately.
    Application.getHandler().postDelayed(m_cappedLoop, msFrameDuration);
  }
  
  public void stopLoop()
  {
    // Removes queued posts of the current Runnable, so no further ticks run.
    if (m_cappedLoop != null)
    {
      Application.getHandler().removeCallbacks(m_cappedLoop);
    }

    m_cappedLoop = null;
  }

  public void postFinish()
  {
    Application.trace("postFinish()");
    // Acted on only by a running loop tick; without a loop this flag has no effect.
    m_requestFinish = true;
  }

  protected void checkForPushNotification(Intent intent)
  {
    checkForPushNotification(intent, false);
  }

  protected void checkForPushNotification(Intent intent, boolean defer)
  {
    // Only intents with a true "PushNotification" extra count; a missing utm_source or utm_param
    // becomes an empty string.
    if (intent != null && intent.getBooleanExtra("PushNotification", false))
    {
      String source = "";
      String param = "";
      // getExtras cannot be null here, because the boolean extra was just read as true.
      if (intent.getExtras().containsKey("utm_source"))
      {
        source = intent.getStringExtra("utm_source");
      }
      if (intent.getExtras().containsKey("utm_param"))
      {
        param = intent.getStringExtra("utm_param");
      }
      // onCreate defers because native graphics are not ready yet; the onNewIntent path delivers
      // at once.
      if (defer)
      {
        m_deferNotification = true;
        m_notificationSource = source;
        m_notificationParam = param;
      }
      else
      {
        onNotificationInternal(source, param);
      }
    }
  }
  
  @Override
  protected void onStart()
  {
    Application.trace("GameActivity.onStart()");
    ActivityManager.onStart();
    super.onStart();

    m_motion.onStart();
    // Pairs with the hide in onStop; the show goes through the 50 ms delayed callback.
    if (m_delayedShowSurfaceOnStart)
    {
      setSurfaceViewVisibleDelayed();
      m_delayedShowSurfaceOnStart = false;
    }

    // Until the surface is created, the engine's onStartInternal is delayed to surfaceCreated.
    setScreenOrientation(this.getResources().getConfiguration().orientation);
    // Before the first surface, the start is only recorded and is replayed from surfaceCreated.
    if (isGraphicsInitialized())
    {
      onStartInternal();
    }
    else
    {
      m_delayedEvents.m_doStart = true;
    }
  }
  
  @Override
  protected void onRestart()
  {
    Application.trace("GameActivity.onRestart()");
    ActivityManager.onRestart();
    super.onRestart();
    
    // Not deferred: a restart before graphics initialization is not passed to native code.
    if (isGraphicsInitialized())
    {
      onRestartInternal();
    }
  }
  
  @Override
  protected void onResume()
  {
    Application.trace("GameActivity.onResume()");
    
    // Applied at once on resume, and the observer below applies it again whenever the system
    // auto-rotate setting changes; onPause unregisters the observer.
    AutoRotationHandler.manageRotation(this);
    m_contentObserver = new ContentObserver(new Handler())
    {
      @Override
      public void onChange(boolean selfChange)
      {
        AutoRotationHandler.manageRotation(GameActivity.this);
      }
    };

    this.getContentResolver().registerContentObserver(
        Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
        true, 
        m_contentObserver);
    
    ActivityManager.onResume();
    super.onResume();
    
    // A resume before the first surface is recorded for replay.
    if (isGraphicsInitialized())
    {
      onResumeInternal();
    }
    else
    {
      m_delayedEvents.m_doResume = true;
    }
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Only the overlay's existence is saved, not its visibility or group.
    outState.putBoolean(m_createDebugViewKey, m_debugView != null);
  }

  @Override
  protected void onPause()
  {
    Application.trace("GameActivity.onPause()");
    ActivityManager.onPause();    
    super.onPause();

    // After shutdown, native pause is skipped entirely.
    if(!m_hasDoneShutDown)
    {
      if (isGraphicsInitialized())
      {
        onPauseInternal();
      }
      else
      {
        // Cancels a resume still waiting for replay, so the replay will not resume a paused
        // activity.
        m_delayedEvents.m_doResume = false;
      }
    }

    this.getContentResolver().unregisterContentObserver(m_contentObserver);
  }
  
  @Override
  protected void onStop()
  {
    Application.trace("GameActivity.onStop()");
    ActivityManager.onStop();

    // Hides only if the last stop-hide has been matched by a start-show, which keeps the show
    // count balanced.
    if (!m_delayedShowSurfaceOnStart)
    {
      setSurfaceViewVisibility(false);
      m_delayedShowSurfaceOnStart = true;
    }
    m_motion.onStop();

    if (isGraphicsInitialized())
    {
      onStopInternal();
    }
    else
    {
      m_delayedEvents.m_doStart = false;
    }

    super.onStop();
  }
  
  @Override
  protected void onDestroy()
  {
    Application.trace("GameActivity.onDestroy()");

    ActivityManager.onDestroy();
    unregisterReceiver(m_lockCb);
    
    // isFinishing is false when the activity is destroyed for recreation, so the engine is shut
    // down only on a real finish.
    if(isFinishing())
    {
        stopLoop(); // Stop execution immediately
      
        if (!m_hasDoneShutDown)
        {
          m_hasDoneShutDown = true;
          shutdown();
        }
    }

    super.onDestroy();
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    Application.trace("GameActivity.onConfigurationChanged()");

    // Called only for configuration changes the manifest declares as handled; the orientation goes
    // to native code before the framework call.
    setScreenOrientation(newConfig.orientation);
    super.onConfigurationChanged(newConfig);

    updateDebugHudVisibility();
  }
  

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean swallowIt = true;
    Application.trace("GameActivity.onKeyDown(%d, repeat=%d, long=%b)", keyCode, event.getRepeatCount(), event.isLongPress());

    if (Keyboard.isKeyHandled(keyCode))
    {
      // A held menu key toggles the overlay only on the event with repeat count 1, so it toggles
      // once per hold; all other handled keys go to native code.
      if (keyCode == KeyEvent.KEYCODE_MENU && m_debugView != null && event.isLongPress() && event.getRepeatCount() == 1)
      {
        toggleDebugView();
      }
      else
      {
        notifyKeyEvent(keyCode, true, event.getRepeatCount());
      }
    }
    else
    {
      // Keys that Keyboard does not handle are not consumed, and super.onKeyDown is not called.
      swallowIt = false;
    }
    
    return swallowIt;
  }
  
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    boolean swallowIt = true;
    Application.trace("GameActivity.onKeyUp(%d)", keyCode);
    
    if (Keyboard.isKeyHandled(keyCode))
    {
      // Key-up is sent with a repeat count of 0.
      notifyKeyEvent(keyCode, false, 0);
    }
    else
    {
      swallowIt = false;
    }
    
    return swallowIt;
  }
  
  @Override 
  public void onBackPressed()
  {
    //intentionally empty
    //This overwrite is to stop the default system
    //behavior which calls finish() when back key
    //was hit.
  }
  
  @Override
  protected void onNewIntent(Intent intent)
  {
    // Unlike onCreate, a non-empty URI also triggers notifyUrlOpened, and a push notification is
    // delivered at once. setIntent is not called, so getIntent and getLaunchArguments still see
    // the original intent.
    String uri = intent.getDataString();
    Application.trace("GameActivity.onNewIntent(%s)", uri);
    if (uri != null && uri.length() > 0)
    {
      verifyCampaignLaunch(uri);
      notifyUrlOpened(uri);
    }
    checkForPushNotification(intent);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Application.trace("GameActivity.onActivityResult(%d, %d)", requestCode, resultCode);
    // Unknown request codes are ignored, and a callback stays registered after it runs.
    IActivityResultCallback cb = m_activityCb.get(requestCode);
    if (cb != null)
    {
      cb.onActivityResult(requestCode, resultCode, data);
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static String getLocaleScriptString()
  {
    // The first available locale that matches the default language and country wins, and its
    // script may itself be empty.
    Locale[] locales = Locale.getAvailableLocales();
    
    for (Locale loc : locales)
    {
      if (loc.getLanguage().equals(Locale.getDefault().getLanguage()))
      {
        if (loc.getCountry().equals(Locale.getDefault().getCountry()))
        {
          return loc.getScript();
        }
      }
    }
    
    return "";
  }

  private void initializeEngineStuff(final boolean firstCreate)
  {
    // Makes the hardware volume keys control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    DisplayMetrics dm = new DisplayMetrics();
    this.getWindowManager().getDefaultDisplay().getMetrics(dm);
    m_dpiX = dm.xdpi;
    m_dpiY = dm.ydpi;
    
    // Lifecycle events are delayed until the surface is first created.
    m_delayedEvents = new DelayedEvents();

    // One-shot callback for the first surface. It sets the surface with recreate equal to
    // !firstCreate, runs postGraphicsInit only on a first creation, replays delayed events, nulls
    // m_delayedEvents so isGraphicsInitialized turns true, then replaces itself with a plain
    // SurfaceCb.
    m_surfaceView.getHolder().addCallback(new SurfaceCb()
    {
      @Override
      public void surfaceCreated(SurfaceHolder holder)
      {
        Application.trace("GameActivity.SurfaceCb.surfaceCreated first time override");
        setRenderingSurface(holder.getSurface(), !firstCreate);

        if (firstCreate)
        {
          postGraphicsInit();
        }
        
        // Replay order is start, then resume, then the deferred notification; it must run before
        // the field is nulled below.
        m_delayedEvents.ApplyEvents();
        m_delayedEvents = null;

        m_surfaceView.getHolder().removeCallback(this);
        m_surfaceView.getHolder().addCallback(new SurfaceCb());
      }
    });
    
    m_surfaceView.setOnTouchListener(m_touchCb);
  }
  
  private boolean isGraphicsInitialized()
  {
    // False from onCreate until the first surfaceCreated, true afterwards.
    return m_delayedEvents == null;
  }

  private static RelativeLayout.LayoutParams makeLayoutParams(int x, int y, int w, int h, boolean centered)
  {
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, h);
    p.leftMargin = x;
    p.topMargin = y;
    // Centered parameters keep the given margins; addCenteredView passes 0 for both.
    if (centered)
    {
      p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    }
    return p;
  }

  private void setSurfaceViewVisibleDelayed()
  {
    Application.trace("Posting delated surface show in 50ms.");
    // DelayedShowSurfaceCb raises the show count when it runs, and activates the native watchdog
    // if the view is then visible.
    Application.getHandler().postDelayed(m_delayedShowSurfaceCb, 50);
  }

  public boolean setSurfaceViewVisibility(boolean visible)
  {
    // Example: the count starts at 1. Screen off brings it to 0 (hidden); onStop while locked
    // brings it to -1; unlock brings it to 0, still hidden, and returns false; onStart brings it
    // to 1, shows the view and returns true.
    if (visible)
    {
      Application.trace("Attempting to show surface view, show count = %d", ++m_surfaceViewVisibilityCount);
      if (m_surfaceViewVisibilityCount == 1)
      {
        m_surfaceView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      Application.trace("Attempting to hide surface view, show count = %d", --m_surfaceViewVisibilityCount);
      if (m_surfaceViewVisibilityCount == 0)
      {
        m_surfaceView.setVisibility(View.INVISIBLE);
      }
    }
    return m_surfaceViewVisibilityCount > 0;
  }

  public void pulseSurfaceViewVisibility()
  {
    Application.trace("Attempting to nudge surface view into working properly.");
    // Hide now and show 50 ms later, so the show count ends where it started.
    setSurfaceViewVisibility(false);
    setSurfaceViewVisibleDelayed();
  }

  private void bringDebugViewToFront(View addedView)
  {
    // Keeps the debug overlay above any view added later, unless the overlay itself is the view
    // being added.
    if (m_debugView != null && m_debugView != addedView)
    {
      m_debugView.bringToFront();
    }
  }
  
  public DebugView getDebugView()
  {
    return m_debugView;
  }
  
  public void addView(View view)
  {
    // Added views fill the root layout.
    m_rootLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    bringDebugViewToFront(view);
  }

  public void addView(View view, int x, int y, int w, int h)
  {
    m_rootLayout.addView(view, makeLayoutParams(x, y, w, h, false));
    bringDebugViewToFront(view);
  }

  public void addCenteredView(View view, int w, int h)
  {
    m_rootLayout.addView(view, makeLayoutParams(0, 0, w, h, true));
    bringDebugViewToFront(view);
  }

  public void moveView(View view, int x, int y, int w, int h)
  {
    // Replaces the parameters with uncentered RelativeLayout ones, which take effect only while
    // the view's parent is the root layout.
    view.setLayoutParams(makeLayoutParams(x, y, w, h, false));
  }

  /**
   * Remove a view that has been added to the window
   */
  
  public void removeView(View view)
  {
    m_rootLayout.removeView(view);
  }
  
  /**
   * Enable touch event relay to device
   */
  
  public void enableTouchRelay(View view)
  {
    // Shares the single TouchCb, which offsets coordinates by each view's on-screen position.
    view.setOnTouchListener(m_touchCb);
  }
  
  /**
   * Add an activity result callback
   */

  public void addActivityResultCallback(int code, IActivityResultCallback cb)
  {
    // A second registration for the same code replaces the first.
    m_activityCb.put(code, cb);
  }
  
  /**
   * Remove an added activity result callback
   */

  public void removeActivityResultCallback(int code)
  {
    m_activityCb.remove(code);
  }
  
  /**
   * Enable and disable activity indicator (number is not reference counted)
   */

  public void setActivityIndicatorEnabled(boolean enable)
  {
    if (enable)
    {
      // Raised first so the spinner is drawn above views added since onCreate.
      m_activityIndicator.bringToFront();
      m_activityIndicator.setVisibility(View.VISIBLE);
    }
    else
    {
      m_activityIndicator.setVisibility(View.GONE);
    }
  }

  /**
   * Return the current state of the activity indicator
   */

  public boolean isActivityIndicatorEnabled()
  {
    return m_activityIndicator.getVisibility() == View.VISIBLE;
  }
  
  /**
   * Check to see if handlers exist for the url provided
   */
  
  public boolean canOpenUrl(String url)
  {
    // True when at least one installed activity resolves a VIEW intent for the parsed URI.
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    List<ResolveInfo> resInfos = this.getPackageManager().queryIntentActivities(browserIntent, 0);
    return resInfos.size() > 0;
  }

  /**
   * Open URL in external program
   */

  public boolean openUrl(String url)
  {
    // The check and the launch build the same intent, so startActivity runs only when a handler
    // was found.
    boolean hasReceiver = canOpenUrl(url);
    if (hasReceiver)
    {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      this.startActivity(browserIntent);
    }
    return hasReceiver;
  }

  /**
   * Set and clear keep screen on flag
   */

  public void keepScreenOn(boolean enable)
  {
    if (enable)
    {
      // While the flag is set, the window keeps the display on.
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    else
    {
      this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * Flags hold only the net state, because onStop clears doStart and onPause clears doResume. For
   * example, start, resume and pause before the first surface leave only doStart set, so only
   * onStartInternal is replayed.
   */
  private class DelayedEvents
  {
    public boolean m_doStart;
    public boolean m_doResume;

    public void ApplyEvents()
    {
      if (m_doStart)
      {
        onStartInternal();
      }
      if (m_doResume)
      {
        onResumeInternal();
      }
      // Reads the outer activity's deferred notification fields, set by checkForPushNotification
      // in onCreate.
      if (m_deferNotification)
      {
        m_deferNotification = false;
        onNotificationInternal(m_notificationSource, m_notificationParam);
      }
    }
  }

  private class DelayedShowSurfaceCb implements Runnable
  {
    public void run()
    {
      Application.trace("Delayed surface re-creation happening now.");
      // Watchdog activation happens only when this show makes the count positive.
      if (setSurfaceViewVisibility(true))
      {
        activateSurfaceWatchdog();
      }
    }
  }

  private class SurfaceCb implements SurfaceHolder.Callback2
  {
    /**
     * Every callback after the first surface passes recreate=true.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
      Application.trace("GameActivity.SurfaceCb.surfaceChanged(%dx%d fmt=%d)", width, height, format);
      setRenderingSurface(holder.getSurface(), true);
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
      Application.trace("GameActivity.SurfaceCb.surfaceCreated");
      setRenderingSurface(holder.getSurface(), true);
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
      Application.trace("GameActivity.SurfaceCb.surfaceDestroyed");
      // A null surface tells native code the rendering surface is gone.
      setRenderingSurface(null, true);
    }

    public void surfaceRedrawNeeded(SurfaceHolder holder)
    {
      Application.trace("GameActivity.SurfaceCb.surfaceRedrawNeeded");
      setRenderingSurface(holder.getSurface(), true);
    }
  }
  
  private class LockCb extends BroadcastReceiver
  {
    private boolean isLockScreenEnabled()
    {
        // inKeyguardRestrictedInputMode is true while the keyguard is showing.
        KeyguardManager kgm = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        
        boolean lockScreenEnabled = kgm.inKeyguardRestrictedInputMode();
        
        Application.trace("Lock screen is %s.", lockScreenEnabled ? "enabled" : "disabled");
        
        return lockScreenEnabled;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Application.trace("GameActivity.LockCb.onReceive(\"%s\") : %s", intent.getAction(), m_locked ? "locked" : "unlocked");
      final String action = intent.getAction();
      // Screen off always locks, but only once until the next unlock.
      if (Intent.ACTION_SCREEN_OFF.equals(action))
      {
        if (!m_locked)
        {
          m_locked = true;
          setScreenLocked(true);
          setSurfaceViewVisibility(false);
        }
      }
      else if ((Intent.ACTION_SCREEN_ON.equals(action) && !isLockScreenEnabled()) || Intent.ACTION_USER_PRESENT.equals(action))
      {
        // SCREEN_ON while the keyguard shows is ignored; the USER_PRESENT broadcast sent after
        // unlocking then clears the lock and schedules the delayed show.
        if (m_locked)
        {
          m_locked = false;
          setScreenLocked(false);
          setSurfaceViewVisibleDelayed();
        }
      }
    }
  }
  
  private class TouchCb implements View.OnTouchListener
  {
    public boolean onTouch(View v, MotionEvent event)
    {
      // The masked action drops the pointer index bits, so POINTER_DOWN and POINTER_UP compare
      // correctly.
      int eventType = event.getActionMasked();
      int relativeCoords[] = new int[2];
      
      // To fix the touch positions because the view is not at (0,0) on screen.
      v.getLocationOnScreen(relativeCoords);
      
      // POINTER_DOWN / POINTER_UP: only the pointer that changed is reported
      if (eventType == MotionEvent.ACTION_POINTER_DOWN || eventType == MotionEvent.ACTION_POINTER_UP)
      {
        // getActionIndex gives the one pointer whose state changed.
        int pointerIndex = event.getActionIndex();
        int[] ids = new int[1];
        float[] xys = new float[2];
        ids[0] = event.getPointerId(pointerIndex);
        xys[0] = event.getX(pointerIndex) + relativeCoords[0];
        xys[1] = event.getY(pointerIndex) + relativeCoords[1];

        // Native code sees these as plain down and up for a single pointer; for example, a second
        // finger touching sends ACTION_DOWN with a count of 1 and that finger's id.
        if (eventType == MotionEvent.ACTION_POINTER_DOWN)
        {
          eventType = MotionEvent.ACTION_DOWN;
        }
        if (eventType == MotionEvent.ACTION_POINTER_UP)
        {
          eventType = MotionEvent.ACTION_UP;
        }

        notifyTouchEvent(eventType, 1, ids, xys);
      }
      else
      {
        // DOWN, MOVE, UP and other actions send every pointer, with coordinates interleaved; two
        // pointers give xys = [x0, y0, x1, y1].
        int ids[] = new int[event.getPointerCount()];
        float[] xys = new float[ids.length * 2];
        
        for (int i = 0; i < ids.length; i++)
        {
          ids[i] = event.getPointerId(i);
        }
        
        for (int i = 0; i < ids.length; i++)
        {
          xys[2*i+0] = event.getX(i) + relativeCoords[0];
          xys[2*i+1] = event.getY(i) + relativeCoords[1];
        }

        notifyTouchEvent(eventType, ids.length, ids, xys);
      }
      
      // Always consumes the event, so the view's own touch handling never runs.
      return true;
    }
  }
  
  // JNI.
  private native void initGraph();
  
  /**
   * Receives Configuration.orientation values from onStart and onConfigurationChanged.
   */
  public native void setScreenOrientation(int orientation);
  public native void preGraphicsInit();
  public native void postGraphicsInit();
  /**
   * recreate is false only for the first surface of a first-created activity.
   */
  public native void setRenderingSurface(Surface surface, boolean recreate);
  public native void setScreenLocked(boolean locked);
  /**
   * ids holds count entries and xys holds 2*count screen-relative coordinates.
   */
  public native void notifyTouchEvent(int type, int count, int[] ids, float[] xys);
  public native void notifyAcceleratorEvent(float x, float y, float z);
  public native void notifyKeyEvent(int key, boolean pressed, int repeat);
  public native void notifyUrlOpened(String uriString);
  public native void activateSurfaceWatchdog();
  public native void onStopInternal();
  public native void onResumeInternal();
  public native void onPauseInternal();
  public native void onStartInternal();
  public native void onRestartInternal();
  public native void onNotificationInternal(String medium, String param);
  /**
   * Called once per loop tick, after the next tick has been queued.
   */
  public native void update();
  public native void shutdown();
  public native void verifyCampaignLaunch(String url);
  public native void setShowGroup(int group);
}
