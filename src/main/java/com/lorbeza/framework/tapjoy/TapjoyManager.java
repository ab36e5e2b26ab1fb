/*
 * Bridges the Tapjoy SDK to native game code: init connects with the configured API key, and SDK
 * results are forwarded to static native callbacks. A placement must be cached before it is shown;
 * cachePlacement requests content, and onContentReady marks the stored element ready and reports
 * it through onPlacementCached. showPlacement shows content only when both its flag and the SDK
 * say it is ready, then clears the flag, so each cached load is shown once. m_isConnected gates
 * caching and showing, and m_placementOpened ties onPlacementClosed to content this class opened.
 * On Google builds, store purchases are also forwarded to Tapjoy tracking.
 */
package com.lorbeza.framework.tapjoy;

import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;
import com.lorbeza.engine.application.HconfHelper;
import com.lorbeza.engine.application.IActivityStateListener;
import com.lorbeza.framework.store.util.IPurchaseListener;
import com.lorbeza.framework.store.util.IabHelper;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class TapjoyManager implements TJPlacementListener, IActivityStateListener, IPurchaseListener
{
	public TapjoyManager()
	{
		Application.trace( "Create TapJoyManager" );
		m_placementOpened = false;
		m_isConnected = false;
		m_placementElements = new HashMap< String, TapjoyPlacementElement >();
	}

	// Connect to the Tapjoy servers; the result is reported through the connect listener.
	public final void init( boolean isGoogle )
	{
		Application.trace( "TapJoyManager.init()" );

		// Prepare connect
		Hashtable< String, Object > connectFlags = new Hashtable< String, Object >();

		// The advertising ID check is only kept on Google builds
		if( isGoogle )
		{
			connectFlags.put( "TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "false" );

			// Get notified of store purchases to track them
			IabHelper.addPurchaseListener( this );
		}
		else
		{
			connectFlags.put( "TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "true" );
		}

		// Connecting is asynchronous: m_isConnected stays false until onConnectSuccess runs, so
		// earlier cache or show calls report failure.
		Tapjoy.connect( ActivityManager.getActivity().getApplicationContext(), HconfHelper.readNetwork( "tapjoy api key" ), connectFlags, new TJConnectListener()
		{
			@Override
			public void onConnectSuccess()
			{
				Application.trace( "TapJoy: the connect call succeeded." );
				// Set before onConnection(true) so native code reacting to the callback can cache
				// placements at once.
				m_isConnected = true;
				onConnection( true );
				Tapjoy.setGcmSender( HconfHelper.readNetwork( "tapjoy gcm sender" ) );
			}

			@Override
			public void onConnectFailure()
			{
				Application.trace( "TapJoy: the connect call failed." );
				// m_isConnected stays false, so later cache requests report unavailable and shows
				// report an error.
				onConnection( false );
			}
		} );

		// Registered whatever the connect result, so onStart and onStop keep passing the current
		// activity to Tapjoy.
		ActivityManager.addActivityStateListener( this );
	}

	public void setDebug( boolean debugEnabled )
	{
		Tapjoy.setDebugEnabled( debugEnabled );
	}

	public final void actionComplete( String actionID )
	{
		Application.trace( "TapjoyManager.actionComplete(%s)", actionID );
		Tapjoy.actionComplete( actionID );
	}

	@Override
	public final void onPause()
	{

	}

	@Override
	public void onStop()
	{
		Tapjoy.onActivityStop( ActivityManager.getActivity() );
	}

	@Override
	public void onDestroy()
	{

	}

	@Override
	public void onRecreate()
	{

	}

	@Override
	public void onResume()
	{

	}

	@Override
	public void onStart()
	{
		Tapjoy.onActivityStart( ActivityManager.getActivity() );
	}

	@Override
	public void onRestart()
	{
		// Nothing
	}

	// Connection
	//
	public final boolean isConnected()
	{
		return m_isConnected;
	}

	public final void setUserId( String id )
	{
		Application.trace( "TapJoyManager.setUserId(%s)", id );

		Tapjoy.setUserID( id );
	}

	// Placements
	//
	public final void cachePlacement( String name )
	{
		// Without a connection the failure goes through the same callback as the asynchronous
		// path, so native callers handle a single outcome route.
		if( !m_isConnected )
			onPlacementCached( name, false );
		else
			preloadContent( name );
	}

	public void preloadContent( String name )
	{
		Application.trace( "Requesting placement = " + name );

		TapjoyPlacementElement element = new TapjoyPlacementElement();
		// A new element replaces any earlier one for the same name, dropping its ready flag; the
		// map holds one element per placement name.
		m_placementElements.put( name, element );

		// This manager is the listener, so the outcome arrives in onRequestSuccess,
		// onRequestFailure or onContentReady.
		element.placement = new TJPlacement( ActivityManager.getActivity(), name, this );
		element.placement.requestContent();
	}

	@Override
	public void onRequestSuccess( TJPlacement placement )
	{
		Application.trace( "onRequestSuccess" );

		// Success with content available is reported later by onContentReady; success without
		// content counts as a failed cache.
		if( !placement.isContentAvailable() )
			onPlacementCached( placement.getName(), false );
	}

	@Override
	public void onRequestFailure( TJPlacement placement, TJError error )
	{
		Application.trace( "onRequestFailure" );
		// The element stays in the map with isReady false, so showPlacement refuses it.
		onPlacementCached( placement.getName(), false );
	}

	@Override
	public void onContentReady( TJPlacement placement )
	{
		String placementName = placement.getName();

		TapjoyPlacementElement el = m_placementElements.get( placementName );

		Application.trace( "onContentReady = " + placementName );
		// el is null when the name never went through preloadContent.
		if( el != null )
		{
			el.isReady = true;
			onPlacementCached( placementName, true );
		}
		else
			// Content ready for a placement not requested by the app.
			onPlacementCached( placementName, false );
	}

	@Override
	public void onContentShow( TJPlacement placement )
	{

	}

	@Override
	public void onContentDismiss( TJPlacement placement )
	{
		// Ignores dismissals of content that showPlacement did not open.
		if( m_placementOpened )
		{
			try
			{
				// Exceptions from the native callback are swallowed so the flag below is still
				// reset.
				onPlacementClosed();
			}
			catch( Exception E )
			{
			}
			m_placementOpened = false;
		}
	}

	@Override
	public void onPurchaseRequest( TJPlacement placement, TJActionRequest request, String productId )
	{

		onInAppPromotionClicked( placement.getName(), productId );
	}

	@Override
	public void onRewardRequest( TJPlacement placement, TJActionRequest request, String itemId, int quantity )
	{
		// Resolves to the static native three-argument overload, since a String first argument
		// does not match this TJPlacement listener method.
		onRewardRequest( placement.getName(), itemId, quantity );
	}

	public final void showPlacement( String name )
	{
		Application.trace( "Showing Tapjoy interstitial..." );

		if( !m_isConnected )
		{
			Application.trace( "Not connected." );
			onPlacementError();
			return;
		}

		TapjoyPlacementElement el = m_placementElements.get( name );
		// All four checks must pass; for example, content already shown once has isReady false
		// until it is cached again.
		if( el == null || el.isReady == false || el.placement == null || !el.placement.isContentReady() )
		{
			Application.trace( "No interstitial in cache." );
			onPlacementError();
			return;
		}

		onPlacementWillShow();

		// Set before showContent so a dismissal raised during the show is matched.
		m_placementOpened = true;
		el.placement.showContent();
		// A second showPlacement with the same name now errors until a new cache succeeds.
		el.isReady = false;
	}

	@Override
	public void onPurchaseSuccess( PurchaseArgs args )
	{
		Application.trace( "TapJoy -- GoogleStore connected." );
		// track the purchase
		Tapjoy.trackPurchase( args.response, args.purchaseData, args.dataSignature, null );
	}

	/**
	 * Per-name state: the SDK placement and whether its content was reported ready.
	 */
	private class TapjoyPlacementElement
	{
		public TJPlacement	placement	= null;
		public boolean		isReady		= false;
	}

	// Keep track of placements available
	private Map< String, TapjoyPlacementElement >	m_placementElements;
	/**
	 * True from showPlacement until the matching onContentDismiss.
	 */
	private boolean									m_placementOpened;
	/**
	 * Written only by onConnectSuccess and never set back to false afterwards.
	 */
	private boolean								m_isConnected;

	// Native methods
	public static final native void onConnection( boolean connected );

	public static final native void onPlacementError();

	public static final native void onInAppPromotionClicked( String name, String productId );

	public static final native void onRewardRequest( String name, String itemId, int quantity );

	public static final native void onPlacementCached( String name, boolean isAvailable );

	public static final native void onPlacementWillShow();

	public static final native void onPlacementClosed();
}
