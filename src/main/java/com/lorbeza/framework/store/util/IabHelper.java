/*
 * Setup binds to the billing service, checks version 3 support for in-app items and subscriptions,
 * and only then marks the helper usable and tells the setup listener. After that the caller can
 * query product details, start a purchase flow whose outcome arrives when the activity forwards
 * its result to handleActivityResult, list owned purchases, or consume them; listing and consuming
 * run on background threads and report on the main thread. One operation at a time holds the async
 * flag through flagStartAsync and flagEndAsync, and a purchase flow keeps it until its activity
 * result comes back. A verified purchase is reported to every listener in the static list before
 * the flow's own listener, and dispose unbinds and silences callbacks still queued.
 */
package com.lorbeza.framework.store.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.lorbeza.engine.application.Application;
import com.lorbeza.framework.store.Store;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

// Talks to Google Play's in-app billing service (API version 3): setup, product details, purchase flows,
// owned purchases and their consumption. Every purchase is verified against the app's public key
// (SHA1withRSA over the purchase data); one that does not verify is refused.
public class IabHelper
{
	// Billing service response codes
	static final int		BILLING_RESPONSE_RESULT_OK = 0;
	static final int		BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int		BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	static final int		BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int		BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	static final int		BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	static final int		BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int		BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	static final int		BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// The helper's own error codes
	static final int		IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int		IABHELPER_BAD_RESPONSE = -1002;
	static final int		IABHELPER_VERIFICATION_FAILED = -1003;
	static final int		IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int		IABHELPER_USER_CANCELLED = -1005;
	static final int		IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final int		IABHELPER_MISSING_TOKEN = -1007;
	static final int		IABHELPER_UNKNOWN_ERROR = -1008;
	static final int		IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	static final int		IABHELPER_INVALID_CONSUMPTION = -1010;
	/**
	 * Returned when setup has not completed or the service connection has been lost.
	 */
	static final int		IABHELPER_NOT_SET_UP = -1011;
	/**
	 * Returned when another flow, inventory query or consume already holds the async flag.
	 */
	static final int		IABHELPER_ASYNC_IN_PROGRESS = -1012;

	/**
	 * Passed as the API version argument on every service call.
	 */
	private static final int	API_VERSION = 3;
	/**
	 * Only this item type can be consumed; it is also used whenever a product type is not a
	 * subscription.
	 */
	private static final String	ITEM_TYPE_INAPP = "inapp";
	private static final String	ITEM_TYPE_SUBS = "subs";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished( IabResult result );
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished( IabResult result, Purchase purchase );
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished( IabResult result, Inventory inventory );
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished( Purchase purchase, IabResult result );
	}

	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished( List<Purchase> purchases, List<IabResult> results );
	}

	/**
	 * Shared by every helper instance and guarded by synchronizing on the list itself.
	 */
	private static final List<IPurchaseListener>	s_purchaseListeners = new ArrayList<IPurchaseListener>();

	private final Context				m_context;
	private final String				m_packageName;
	private final String				m_publicKey;
	/**
	 * Posting to the main looper lets the background threads deliver their listener calls on the
	 * main thread.
	 */
	private final Handler				m_mainHandler = new Handler( Looper.getMainLooper() );
	private boolean						m_debugLog = false;
	private String						m_debugTag = "IabHelper";

	private ServiceConnection			m_serviceConn = null;
	/**
	 * These three are volatile so a value written on one thread, such as the binder callback or
	 * dispose, is seen by background threads and posted runnables.
	 */
	private volatile IInAppBillingService	m_service = null;
	private volatile boolean			m_setupDone = false;
	private volatile boolean			m_disposed = false;
	/**
	 * Set once during setup; when false, subscription purchases and subscription inventory queries
	 * are refused.
	 */
	private boolean						m_subscriptionsSupported = false;

	/**
	 * Read and written only inside synchronized methods; m_asyncOperation names the holder for the
	 * "in progress" error messages.
	 */
	private boolean						m_asyncInProgress = false;
	private String						m_asyncOperation = "";

	// The purchase flow waiting for its activity result
	private int							m_requestCode;
	/**
	 * Item type of the pending flow, used to build its Purchase and to look up its SKU details.
	 */
	private String						m_purchasingItemType;
	/**
	 * Non-null only while a purchase flow awaits its activity result; handleActivityResult uses it
	 * to recognize the request.
	 */
	private OnIabPurchaseFinishedListener	m_purchaseListener = null;

	public IabHelper( Context context, String base64PublicKey )
	{
		// Prefers the application context, so binding and unbinding always go through the same
		// long-lived context.
		m_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		m_packageName = m_context.getPackageName();
		m_publicKey = base64PublicKey;
	}

	public void enableDebugLogging( boolean enable, String tag )
	{
		m_debugLog = enable;
		m_debugTag = tag;
	}

	public static void addPurchaseListener( IPurchaseListener listener )
	{
		synchronized ( s_purchaseListeners )
		{
			// Adding a listener already in the list, by equals, changes nothing, so it is never
			// called twice for one purchase.
			if ( !s_purchaseListeners.contains( listener ) )
				s_purchaseListeners.add( listener );
		}
	}

	// Binds to the billing service; the listener hears whether billing (API 3) can be used.
	public void startSetup( final OnIabSetupFinishedListener listener )
	{
		logDebug( "Starting in-app billing setup." );
		// Kept in a field so dispose can unbind the same connection.
		m_serviceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected( ComponentName name )
			{
				logDebug( "Billing service disconnected." );
				// Only the service is cleared; m_setupDone stays true, but later calls see a null
				// service and report IABHELPER_NOT_SET_UP.
				m_service = null;
			}

			@Override
			public void onServiceConnected( ComponentName name, IBinder binder )
			{
				// If dispose ran before the connection arrived, the setup listener is never
				// called.
				if ( m_disposed )
					return;
				logDebug( "Billing service connected." );
				IInAppBillingService service = IInAppBillingService.Stub.asInterface( binder );
				if ( service == null )
				{
					listener.onIabSetupFinished( new IabResult( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device." ) );
					return;
				}
				try
				{
					// Without version 3 support for in-app items, setup fails with the service's
					// own response code.
					int response = service.isBillingSupported( API_VERSION, m_packageName, ITEM_TYPE_INAPP );
					if ( response != BILLING_RESPONSE_RESULT_OK )
					{
						listener.onIabSetupFinished( new IabResult( response, "Error checking for billing v3 support." ) );
						return;
					}
					logDebug( "In-app billing version 3 supported for " + m_packageName );

					// A subscription check that fails does not fail setup; it only leaves
					// subscriptions unavailable.
					m_subscriptionsSupported = service.isBillingSupported( API_VERSION, m_packageName, ITEM_TYPE_SUBS ) == BILLING_RESPONSE_RESULT_OK;
					logDebug( "Subscriptions " + ( m_subscriptionsSupported ? "available." : "NOT available." ) );
				}
				catch ( RemoteException e )
				{
					listener.onIabSetupFinished( new IabResult( IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing." ) );
					return;
				}
				// The service is published before m_setupDone is set, so any thread that sees
				// setup done also finds a service unless it was disconnected since.
				m_service = service;
				m_setupDone = true;
				listener.onIabSetupFinished( new IabResult( BILLING_RESPONSE_RESULT_OK, "Setup successful." ) );
			}
		};

		Intent serviceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
		// Naming the package limits the bind to the Play Store's billing service.
		serviceIntent.setPackage( "com.android.vending" );
		// An empty lookup or a false from bindService both end setup at once with
		// BILLING_UNAVAILABLE, without waiting for a connection.
		List<ResolveInfo> services = m_context.getPackageManager().queryIntentServices( serviceIntent, 0 );
		if ( services == null || services.isEmpty() || !m_context.bindService( serviceIntent, m_serviceConn, Context.BIND_AUTO_CREATE ) )
		{
			// Cleared so dispose does not unbind a connection that was never bound.
			m_serviceConn = null;
			listener.onIabSetupFinished( new IabResult( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device." ) );
		}
	}

	// Unbinds from the billing service; no listener is told anything afterwards.
	public void dispose()
	{
		logDebug( "Disposing." );
		m_setupDone = false;
		// Queued callbacks and a late onServiceConnected check this flag and drop their results.
		m_disposed = true;
		if ( m_serviceConn != null )
		{
			logDebug( "Unbinding from service." );
			m_context.unbindService( m_serviceConn );
			m_serviceConn = null;
		}
		m_service = null;
		// With no pending listener, handleActivityResult returns false for any later result.
		m_purchaseListener = null;
	}

	// Asks the service for the details of (at most 20) products; answers the service's bundle (RESPONSE_CODE, DETAILS_LIST).
	public Bundle querySkuDetails( String[] skus, String itemType ) throws RemoteException
	{
		// Local copy, so a dispose on another thread cannot null the service between the check and
		// the call.
		IInAppBillingService service = m_service;
		if ( service == null )
		{
			Bundle notSetUp = new Bundle();
			// A missing service is answered as a SERVICE_UNAVAILABLE bundle rather than an
			// exception, so callers check RESPONSE_CODE either way.
			notSetUp.putInt( "RESPONSE_CODE", BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE );
			return notSetUp;
		}
		Bundle query = new Bundle();
		query.putStringArrayList( "ITEM_ID_LIST", new ArrayList<String>( Arrays.asList( skus ) ) );
		logDebug( "Querying SKU details for " + skus.length + " " + itemType + " products." );
		// A RemoteException from the service goes to the caller.
		return service.getSkuDetails( API_VERSION, m_packageName, itemType, query );
	}

	public void launchPurchaseFlow( Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener )
	{
		launchPurchaseFlow( act, sku, ITEM_TYPE_INAPP, requestCode, listener );
	}

	public void launchSubscriptionPurchaseFlow( Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener )
	{
		launchPurchaseFlow( act, sku, ITEM_TYPE_SUBS, requestCode, listener );
	}

	private void launchPurchaseFlow( Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener )
	{
		IInAppBillingService service = m_service;
		if ( !m_setupDone || service == null )
		{
			listener.onIabPurchaseFinished( new IabResult( IABHELPER_NOT_SET_UP, "Billing is not set up." ), null );
			return;
		}
		if ( ITEM_TYPE_SUBS.equals( itemType ) && !m_subscriptionsSupported )
		{
			listener.onIabPurchaseFinished( new IabResult( IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available." ), null );
			return;
		}
		// The flag taken here is released on every failure below, or else in handleActivityResult
		// when the purchase screen returns.
		if ( !flagStartAsync( "launchPurchaseFlow" ) )
		{
			listener.onIabPurchaseFinished( new IabResult( IABHELPER_ASYNC_IN_PROGRESS, "Another operation is in progress: " + m_asyncOperation ), null );
			return;
		}

		try
		{
			logDebug( "Constructing buy intent for " + sku + ", item type: " + itemType );
			// The last argument passes an empty developer payload.
			Bundle buyIntentBundle = service.getBuyIntent( API_VERSION, m_packageName, sku, itemType, "" );
			// getResponseCode accepts an int, a long or a missing code, which counts as OK.
			int response = getResponseCode( buyIntentBundle.get( "RESPONSE_CODE" ) );
			if ( response != BILLING_RESPONSE_RESULT_OK )
			{
				logError( "Unable to buy item, error response: " + getResponseDesc( response ) );
				flagEndAsync();
				listener.onIabPurchaseFinished( new IabResult( response, "Unable to buy item " + sku ), null );
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable( "BUY_INTENT" );
			logDebug( "Launching buy intent for " + sku + ". Request code: " + requestCode );
			// These must be stored before the launch, because the only way back is
			// handleActivityResult matching m_requestCode with a non-null m_purchaseListener.
			m_requestCode = requestCode;
			m_purchaseListener = listener;
			m_purchasingItemType = itemType;
			// The caller's activity must pass its onActivityResult arguments to
			// handleActivityResult, or the async flag stays held and every later operation is
			// refused.
			act.startIntentSenderForResult( pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0 );
		}
		catch ( IntentSender.SendIntentException e )
		{
			logError( "SendIntentException while launching purchase flow for sku " + sku );
			// Clearing the pending listener keeps a stray result with this request code from being
			// taken as this flow's result.
			m_purchaseListener = null;
			flagEndAsync();
			listener.onIabPurchaseFinished( new IabResult( IABHELPER_SEND_INTENT_FAILED, "Failed to send intent." ), null );
		}
		catch ( RemoteException e )
		{
			logError( "RemoteException while launching purchase flow for sku " + sku );
			flagEndAsync();
			listener.onIabPurchaseFinished( new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow" ), null );
		}
	}

	// Handles the result of the purchase screen; answers true when it was the pending purchase flow's request.
	public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
	{
		// False lets the activity handle other request codes itself; a result arriving after
		// dispose or a failed launch is also not claimed.
		if ( requestCode != m_requestCode || m_purchaseListener == null )
			return false;

		// The listener is taken and the flag released before any reporting, so each path below
		// reports exactly once and that listener may start a new operation.
		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		m_purchaseListener = null;
		flagEndAsync();

		if ( data == null )
		{
			logError( "Null data in IAB activity result." );
			listener.onIabPurchaseFinished( new IabResult( IABHELPER_BAD_RESPONSE, "Null data in IAB result" ), null );
			return true;
		}

		// A result without extras has no RESPONSE_CODE and so counts as OK.
		int responseCode = getResponseCode( data.getExtras() != null ? data.getExtras().get( "RESPONSE_CODE" ) : null );
		String purchaseData = data.getStringExtra( "INAPP_PURCHASE_DATA" );
		String dataSignature = data.getStringExtra( "INAPP_DATA_SIGNATURE" );

		// A purchase is accepted only when both the activity result and the billing response are
		// OK.
		if ( resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK )
		{
			logDebug( "Purchase data: " + purchaseData );
			if ( purchaseData == null || dataSignature == null )
			{
				logError( "BUG: either purchaseData or dataSignature is null." );
				listener.onIabPurchaseFinished( new IabResult( IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature" ), null );
				return true;
			}

			Purchase purchase;
			try
			{
				// Parsing comes before verification so the SKU is known for the error message.
				purchase = new Purchase( m_purchasingItemType, purchaseData, dataSignature );
			}
			catch ( JSONException e )
			{
				logError( "Failed to parse purchase data." );
				listener.onIabPurchaseFinished( new IabResult( IABHELPER_BAD_RESPONSE, "Failed to parse purchase data." ), null );
				return true;
			}

			// Verification runs over the raw purchaseData string exactly as the service signed it,
			// not over a re-serialized form.
			if ( !verifyPurchase( m_publicKey, purchaseData, dataSignature ) )
			{
				logError( "Purchase signature verification FAILED for sku " + purchase.getSku() );
				listener.onIabPurchaseFinished( new IabResult( IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku() ), null );
				return true;
			}
			logDebug( "Purchase signature successfully verified." );

			IPurchaseListener.PurchaseArgs args = new IPurchaseListener.PurchaseArgs();
			args.productId = purchase.getSku();
			args.intent = data;
			// This makes a blocking service call on the thread that delivers the activity result;
			// it yields null if the details cannot be found.
			args.response = getSkuDetailsJson( purchase.getSku(), m_purchasingItemType );
			args.purchaseData = purchaseData;
			args.dataSignature = dataSignature;
			List<IPurchaseListener> purchaseListeners;
			synchronized ( s_purchaseListeners )
			{
				// Listeners are called on a copy, outside the lock, so one may register another
				// listener during the callback.
				purchaseListeners = new ArrayList<IPurchaseListener>( s_purchaseListeners );
			}
			// Every registered listener hears of the purchase before the flow's own listener does.
			for ( IPurchaseListener purchaseListener : purchaseListeners )
				purchaseListener.onPurchaseSuccess( args );

			listener.onIabPurchaseFinished( new IabResult( BILLING_RESPONSE_RESULT_OK, "Success" ), purchase );
		}
		else if ( resultCode == Activity.RESULT_OK )
		{
			logDebug( "Result code was OK but in-app billing response was not OK: " + getResponseDesc( responseCode ) );
			// The activity finished normally but the service refused, so the service's code is
			// passed on.
			listener.onIabPurchaseFinished( new IabResult( responseCode, "Problem purchasing item." ), null );
		}
		else if ( resultCode == Activity.RESULT_CANCELED )
		{
			logDebug( "Purchase canceled - Response: " + getResponseDesc( responseCode ) );
			// A cancelled screen is reported as a user cancel whatever the response code says.
			listener.onIabPurchaseFinished( new IabResult( IABHELPER_USER_CANCELLED, "User canceled." ), null );
		}
		else
		{
			logError( "Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc( responseCode ) );
			listener.onIabPurchaseFinished( new IabResult( IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response." ), null );
		}
		return true;
	}

	/**
	 * Synchronized on the helper like the flag methods, so it sees their latest write.
	 */
	public synchronized boolean isAsyncInProgress()
	{
		return m_asyncInProgress;
	}

	// Lists the verified owned purchases of one kind (Store.STORE_PRODUCT_TYPE_*) off the main thread;
	// the listener is told on the main thread.
	public void queryInventoryAsync( int productType, final QueryInventoryFinishedListener listener )
	{
		// Any product type other than the subscription one is queried as in-app.
		final String itemType = ( productType == Store.STORE_PRODUCT_TYPE_SUBSCRIPTION ) ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP;
		final IInAppBillingService service = m_service;
		final Inventory inventory = new Inventory();
		IabResult refused = null;
		// Refusal checks run in this order, and the flag is taken last, so a refused call never
		// holds it.
		if ( !m_setupDone || service == null )
			refused = new IabResult( IABHELPER_NOT_SET_UP, "Billing is not set up." );
		else if ( ITEM_TYPE_SUBS.equals( itemType ) && !m_subscriptionsSupported )
			refused = new IabResult( IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available." );
		else if ( !flagStartAsync( "refresh inventory" ) )
			refused = new IabResult( IABHELPER_ASYNC_IN_PROGRESS, "Another operation is in progress: " + m_asyncOperation );
		if ( refused != null )
		{
			// Even a refusal is posted to the main thread, so the listener is never called from
			// inside this method.
			postInventory( listener, refused, inventory );
			return;
		}

		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				// getPurchases blocks on the service, which is why this runs on its own thread.
				IabResult result = queryPurchases( service, itemType, inventory );
				// The flag is released before posting, so the listener can start the next
				// operation.
				flagEndAsync();
				postInventory( listener, result, inventory );
			}
		} ).start();
	}

	public void consumeAsync( Purchase purchase, OnConsumeFinishedListener listener )
	{
		List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add( purchase );
		// A single purchase is wrapped in a one-element list; postConsumeResults hands the single
		// listener its first entries.
		consumeAsync( purchases, listener, null );
	}

	public void consumeAsync( List<Purchase> purchases, OnConsumeMultiFinishedListener listener )
	{
		consumeAsync( purchases, null, listener );
	}

	private void consumeAsync( final List<Purchase> purchases, final OnConsumeFinishedListener singleListener, final OnConsumeMultiFinishedListener multiListener )
	{
		final IInAppBillingService service = m_service;
		IabResult refused = null;
		if ( !m_setupDone || service == null )
			refused = new IabResult( IABHELPER_NOT_SET_UP, "Billing is not set up." );
		else if ( !flagStartAsync( "consume" ) )
			refused = new IabResult( IABHELPER_ASYNC_IN_PROGRESS, "Another operation is in progress: " + m_asyncOperation );
		if ( refused != null )
		{
			List<IabResult> results = new ArrayList<IabResult>();
			// One refusal per purchase keeps results the same length and order as purchases.
			for ( int i = 0 ; i < purchases.size() ; i++ )
				results.add( refused );
			postConsumeResults( purchases, results, singleListener, multiListener );
			return;
		}

		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				List<IabResult> results = new ArrayList<IabResult>();
				for ( Purchase purchase : purchases )
					results.add( consume( service, purchase ) );
				flagEndAsync();
				postConsumeResults( purchases, results, singleListener, multiListener );
			}
		} ).start();
	}

	private IabResult queryPurchases( IInAppBillingService service, String itemType, Inventory inventory )
	{
		logDebug( "Querying owned items, item type: " + itemType );
		String continueToken = null;
		try
		{
			// Pages through owned items: each response may carry a continuation token that is
			// passed to the next call, until the token is null or empty.
			do
			{
				Bundle owned = service.getPurchases( API_VERSION, m_packageName, itemType, continueToken );
				int response = getResponseCode( owned.get( "RESPONSE_CODE" ) );
				if ( response != BILLING_RESPONSE_RESULT_OK )
					return new IabResult( response, "Error refreshing inventory (querying owned items)." );

				ArrayList<String> purchaseDataList = owned.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
				ArrayList<String> signatureList = owned.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );
				// The data and signature lists are parallel, so entry i of one must belong to
				// entry i of the other.
				if ( purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size() )
					return new IabResult( IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields." );

				for ( int i = 0 ; i < purchaseDataList.size() ; i++ )
				{
					Purchase purchase = new Purchase( itemType, purchaseDataList.get( i ), signatureList.get( i ) );
					// A purchase that fails verification is only logged and left out; the query as
					// a whole still succeeds.
					if ( verifyPurchase( m_publicKey, purchase.getOriginalJson(), purchase.getSignature() ) )
					{
						logDebug( "Sku is owned: " + purchase.getSku() );
						inventory.addPurchase( purchase );
					}
					else
						logError( "Purchase signature verification FAILED for sku " + purchase.getSku() + "; left out of the inventory." );
				}
				// Bundle.getString yields null when the key is absent, which ends the loop.
				continueToken = owned.getString( "INAPP_CONTINUATION_TOKEN" );
			}
			while ( continueToken != null && continueToken.length() > 0 );
		}
		catch ( RemoteException e )
		{
			return new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory." );
		}
		catch ( JSONException e )
		{
			// A parse error stops the query; purchases already added to the inventory remain in
			// the one posted to the listener.
			return new IabResult( IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory." );
		}
		return new IabResult( BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful." );
	}

	private IabResult consume( IInAppBillingService service, Purchase purchase )
	{
		String sku = purchase.getSku();
		// Subscriptions and any other non in-app type are refused before the service is asked.
		if ( !ITEM_TYPE_INAPP.equals( purchase.getItemType() ) )
			return new IabResult( IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed." );
		String token = purchase.getToken();
		if ( token == null || token.length() == 0 )
			return new IabResult( IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku );
		try
		{
			logDebug( "Consuming sku: " + sku + ", token: " + token );
			// The purchase token alone identifies the purchase to the service.
			int response = service.consumePurchase( API_VERSION, m_packageName, token );
			if ( response != BILLING_RESPONSE_RESULT_OK )
				return new IabResult( response, "Error consuming sku " + sku );
		}
		catch ( RemoteException e )
		{
			return new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + sku );
		}
		return new IabResult( BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku );
	}

	// The product's SKU details JSON as the service answers it, or null.
	private String getSkuDetailsJson( String sku, String itemType )
	{
		try
		{
			// Through querySkuDetails, a lost service yields a SERVICE_UNAVAILABLE bundle and so a
			// null result here.
			Bundle details = querySkuDetails( new String[] { sku }, itemType );
			ArrayList<String> list = details.getStringArrayList( "DETAILS_LIST" );
			if ( getResponseCode( details.get( "RESPONSE_CODE" ) ) == BILLING_RESPONSE_RESULT_OK && list != null )
			{
				for ( String json : list )
				{
					// The list may hold more than one entry, so the entry is picked by matching
					// SKU.
					if ( sku.equals( new SkuDetails( json ).getSku() ) )
						return json;
				}
			}
		}
		catch ( RemoteException e )
		{
			logError( "Remote exception while querying SKU details of " + sku );
		}
		catch ( JSONException e )
		{
			logError( "Bad SKU details JSON for " + sku );
		}
		return null;
	}

	private void postInventory( final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inventory )
	{
		m_mainHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				// A result that arrives after dispose is dropped.
				if ( !m_disposed )
					listener.onQueryInventoryFinished( result, inventory );
			}
		} );
	}

	private void postConsumeResults( final List<Purchase> purchases, final List<IabResult> results,
									 final OnConsumeFinishedListener singleListener, final OnConsumeMultiFinishedListener multiListener )
	{
		m_mainHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				if ( m_disposed )
					return;
				if ( singleListener != null )
					singleListener.onConsumeFinished( purchases.get( 0 ), results.get( 0 ) );
				if ( multiListener != null )
					multiListener.onConsumeMultiFinished( purchases, results );
			}
		} );
	}

	private synchronized boolean flagStartAsync( String operation )
	{
		// Check and set happen under the helper's lock, so two threads cannot both take the flag.
		if ( m_asyncInProgress )
			return false;
		m_asyncOperation = operation;
		m_asyncInProgress = true;
		logDebug( "Starting async operation: " + operation );
		return true;
	}

	private synchronized void flagEndAsync()
	{
		logDebug( "Ending async operation: " + m_asyncOperation );
		m_asyncOperation = "";
		m_asyncInProgress = false;
	}

	// The purchase data must carry a SHA1withRSA signature by the key whose public half the app holds.
	private static boolean verifyPurchase( String base64PublicKey, String signedData, String signature )
	{
		// Missing inputs or an empty signature count as unverified without trying the crypto.
		if ( base64PublicKey == null || signedData == null || signature == null || signature.length() == 0 )
			return false;
		try
		{
			// The key is decoded from base64 and parsed as an X.509 encoded RSA public key on
			// every call.
			PublicKey key = KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( Base64.decode( base64PublicKey, Base64.DEFAULT ) ) );
			Signature verifier = Signature.getInstance( "SHA1withRSA" );
			verifier.initVerify( key );
			// The signature covers the UTF-8 bytes of the data string.
			verifier.update( signedData.getBytes( StandardCharsets.UTF_8 ) );
			return verifier.verify( Base64.decode( signature, Base64.DEFAULT ) );
		}
		catch ( Exception e )
		{
			Application.trace( "IabHelper: purchase verification error: %s", e.toString() );
			return false;
		}
	}

	// The service answers RESPONSE_CODE as an int or a long; a missing one means OK.
	private static int getResponseCode( Object code )
	{
		// A bundle with no RESPONSE_CODE is treated as success.
		if ( code == null )
			return BILLING_RESPONSE_RESULT_OK;
		if ( code instanceof Integer )
			return ( (Integer) code ).intValue();
		if ( code instanceof Long )
			return (int) ( (Long) code ).longValue();
		// Any other type is reported as a bad response.
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * Readable names for log messages; codes not listed come out as "Unknown response".
	 */
	static String getResponseDesc( int code )
	{
		switch ( code )
		{
			case BILLING_RESPONSE_RESULT_OK: return "OK";
			case BILLING_RESPONSE_RESULT_USER_CANCELED: return "User Canceled";
			case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "Service Unavailable";
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing Unavailable";
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "Item unavailable";
			case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "Developer Error";
			case BILLING_RESPONSE_RESULT_ERROR: return "Error";
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "Item Already Owned";
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "Item not owned";
			case IABHELPER_REMOTE_EXCEPTION: return "Remote exception during initialization";
			case IABHELPER_BAD_RESPONSE: return "Bad response received";
			case IABHELPER_VERIFICATION_FAILED: return "Purchase signature verification failed";
			case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
			case IABHELPER_USER_CANCELLED: return "User cancelled";
			case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
			case IABHELPER_MISSING_TOKEN: return "Missing token";
			case IABHELPER_UNKNOWN_ERROR: return "Unknown error";
			case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return "Subscriptions not available";
			case IABHELPER_INVALID_CONSUMPTION: return "Invalid consumption attempt";
			case IABHELPER_NOT_SET_UP: return "Billing not set up";
			case IABHELPER_ASYNC_IN_PROGRESS: return "Another async operation in progress";
			default: return "Unknown response";
		}
	}

	private void logDebug( String msg )
	{
		// Debug lines appear only after enableDebugLogging(true, ...), while logError always
		// traces.
		if ( m_debugLog )
			Application.trace( "%s: %s", m_debugTag, msg );
	}

	private void logError( String msg )
	{
		Application.trace( "%s: In-app billing error: %s", m_debugTag, msg );
	}
}
