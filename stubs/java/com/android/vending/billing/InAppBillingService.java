// Stand-in for the Play Store's in-app billing service (API 3), in process. It knows only the products its caller
// (the start or a test, in the Play Console's part) adds, and answers unpaid: a buy intent is refused with
// USER_CANCELED and nothing is ever owned. Only a test's own setPaid(true) makes it answer paid; its purchases then
// carry a signature that is not valid (random bytes), so the app's purchase check refuses them.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub
{
	private static final int	RESULT_OK = 0;
	private static final int	RESULT_USER_CANCELED = 1;
	private static final int	RESULT_BILLING_UNAVAILABLE = 3;
	private static final int	RESULT_ITEM_UNAVAILABLE = 4;
	private static final int	RESULT_DEVELOPER_ERROR = 5;
	private static final int	RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int	RESULT_ITEM_NOT_OWNED = 8;

	// sku -> { type, SKU details JSON }
	private static final Map<String, String[]>	s_products = new LinkedHashMap<String, String[]>();
	// owned purchases: { type, sku, purchase data JSON, signature, token }
	private static final List<String[]>			s_owned = new ArrayList<String[]>();
	private static final List<String>			s_calls = new ArrayList<String>();
	private static boolean						s_paid = false;
	private static Intent						s_lastBuyResult = null;
	private static int							s_orderCount = 0;

	private final Context	m_context;

	public InAppBillingService( Context context )
	{
		m_context = context;
	}

	// The Play Console's part: a product the store knows ("inapp" or "subs").
	public static synchronized void addProduct( String sku, String type, String title, String description, long priceMicros, String currency )
	{
		NumberFormat format = NumberFormat.getCurrencyInstance( Locale.US );
		format.setCurrency( Currency.getInstance( currency ) );
		try
		{
			JSONObject details = new JSONObject();
			details.put( "productId", sku );
			details.put( "type", type );
			details.put( "price", format.format( priceMicros / 1000000.0 ) );
			details.put( "price_amount_micros", priceMicros );
			details.put( "price_currency_code", currency );
			details.put( "title", title );
			details.put( "description", description );
			s_products.put( sku, new String[] { type, details.toString() } );
		}
		catch ( JSONException e )
		{
			throw new IllegalArgumentException( e );
		}
	}

	// Tests only: the user pays for what they buy.
	public static synchronized void setPaid( boolean paid )
	{
		s_paid = paid;
	}

	// Forgets products, purchases, calls; answers unpaid again.
	public static synchronized void reset()
	{
		s_products.clear();
		s_owned.clear();
		s_calls.clear();
		s_paid = false;
		s_lastBuyResult = null;
	}

	// The calls received, e.g. "isBillingSupported inapp", "getSkuDetails inapp a,b,c", "getBuyIntent a inapp",
	// "getPurchases inapp", "consumePurchase <token>".
	public static synchronized List<String> getCalls()
	{
		return new ArrayList<String>( s_calls );
	}

	// The result the purchase screen returns for the last paid buy intent (RESPONSE_CODE, INAPP_PURCHASE_DATA,
	// INAPP_DATA_SIGNATURE), or null.
	public static synchronized Intent getLastBuyResult()
	{
		return s_lastBuyResult;
	}

	@Override
	public int isBillingSupported( int apiVersion, String packageName, String type )
	{
		synchronized ( InAppBillingService.class )
		{
			s_calls.add( "isBillingSupported " + type );
			return ( apiVersion >= 3 && ( "inapp".equals( type ) || "subs".equals( type ) ) ) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}
	}

	@Override
	public Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle )
	{
		synchronized ( InAppBillingService.class )
		{
			ArrayList<String> skus = skusBundle.getStringArrayList( "ITEM_ID_LIST" );
			s_calls.add( "getSkuDetails " + type + " " + ( skus == null ? "" : String.join( ",", skus ) ) );
			Bundle answer = new Bundle();
			if ( skus == null || skus.size() > 20 )
			{
				answer.putInt( "RESPONSE_CODE", RESULT_DEVELOPER_ERROR );
				return answer;
			}
			ArrayList<String> details = new ArrayList<String>();
			for ( String sku : skus )
			{
				String[] product = s_products.get( sku );
				if ( product != null && product[0].equals( type ) )
					details.add( product[1] );
			}
			answer.putInt( "RESPONSE_CODE", RESULT_OK );
			answer.putStringArrayList( "DETAILS_LIST", details );
			return answer;
		}
	}

	@Override
	public Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload )
	{
		synchronized ( InAppBillingService.class )
		{
			s_calls.add( "getBuyIntent " + sku + " " + type );
			Bundle answer = new Bundle();
			String[] product = s_products.get( sku );
			if ( !s_paid )
				answer.putInt( "RESPONSE_CODE", RESULT_USER_CANCELED );
			else if ( product == null || !product[0].equals( type ) )
				answer.putInt( "RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE );
			else if ( findOwned( sku ) != null )
				answer.putInt( "RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED );
			else
			{
				s_orderCount++;
				String token = UUID.randomUUID().toString();
				String purchaseData;
				try
				{
					JSONObject purchase = new JSONObject();
					purchase.put( "orderId", "GPA.STANDIN-" + s_orderCount );
					purchase.put( "packageName", packageName );
					purchase.put( "productId", sku );
					purchase.put( "purchaseTime", System.currentTimeMillis() );
					purchase.put( "purchaseState", 0 );
					purchase.put( "developerPayload", developerPayload );
					purchase.put( "purchaseToken", token );
					purchaseData = purchase.toString();
				}
				catch ( JSONException e )
				{
					throw new IllegalStateException( e );
				}
				// Not signed by the key the app holds: random bytes of a 2048-bit signature's length.
				byte[] signatureBytes = new byte[256];
				new SecureRandom().nextBytes( signatureBytes );
				String signature = Base64.encodeToString( signatureBytes, Base64.NO_WRAP );
				s_owned.add( new String[] { type, sku, purchaseData, signature, token } );

				s_lastBuyResult = new Intent();
				s_lastBuyResult.putExtra( "RESPONSE_CODE", RESULT_OK );
				s_lastBuyResult.putExtra( "INAPP_PURCHASE_DATA", purchaseData );
				s_lastBuyResult.putExtra( "INAPP_DATA_SIGNATURE", signature );

				Intent purchaseScreen = new Intent( "com.android.vending.billing.PURCHASE" );
				purchaseScreen.setPackage( "com.android.vending" );
				purchaseScreen.putExtra( "productId", sku );
				answer.putInt( "RESPONSE_CODE", RESULT_OK );
				answer.putParcelable( "BUY_INTENT", PendingIntent.getActivity( m_context, s_orderCount, purchaseScreen, PendingIntent.FLAG_IMMUTABLE ) );
			}
			return answer;
		}
	}

	@Override
	public Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken )
	{
		synchronized ( InAppBillingService.class )
		{
			s_calls.add( "getPurchases " + type );
			ArrayList<String> skus = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			for ( String[] owned : s_owned )
			{
				if ( owned[0].equals( type ) )
				{
					skus.add( owned[1] );
					data.add( owned[2] );
					signatures.add( owned[3] );
				}
			}
			Bundle answer = new Bundle();
			answer.putInt( "RESPONSE_CODE", RESULT_OK );
			answer.putStringArrayList( "INAPP_PURCHASE_ITEM_LIST", skus );
			answer.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", data );
			answer.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", signatures );
			return answer;
		}
	}

	@Override
	public int consumePurchase( int apiVersion, String packageName, String purchaseToken )
	{
		synchronized ( InAppBillingService.class )
		{
			s_calls.add( "consumePurchase " + purchaseToken );
			for ( String[] owned : s_owned )
			{
				if ( owned[0].equals( "inapp" ) && owned[4].equals( purchaseToken ) )
				{
					s_owned.remove( owned );
					return RESULT_OK;
				}
			}
			return RESULT_ITEM_NOT_OWNED;
		}
	}

	private static String[] findOwned( String sku )
	{
		for ( String[] owned : s_owned )
		{
			if ( owned[1].equals( sku ) )
				return owned;
		}
		return null;
	}
}
