/*
 * Runs in-app billing through IabHelper as the StoreBase implementation. The constructor registers
 * for activity results under RC_REQUEST, builds the helper with a key from manifest meta-data, and
 * starts an asynchronous setup. When setup succeeds, a broadcast receiver for purchase updates is
 * registered and the shared setup flag is raised; every operation checks that flag first.
 * buyProduct picks a purchase listener by product type. Consumable purchases are consumed before
 * they are reported, while non-consumables and subscriptions are reported at once. All outcomes go
 * out through StoreBase's result methods, and m_productId is the product that buy and ownership
 * callbacks refer to, so each new request replaces it.
 */
package com.lorbeza.framework.store;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;
import com.lorbeza.engine.application.IActivityResultCallback;
import com.lorbeza.framework.store.util.IabBroadcastReceiver;
import com.lorbeza.framework.store.util.IabHelper;
import com.lorbeza.framework.store.util.IabResult;
import com.lorbeza.framework.store.util.Inventory;
import com.lorbeza.framework.store.util.Purchase;
import com.lorbeza.framework.store.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class Store extends StoreBase implements IActivityResultCallback
{
	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 10001; 
	/**
	 * Static and false from construction until the setup callback succeeds, and false again after
	 * destroy.
	 */
	private static boolean m_helperSetup;
	/**
	 * Static and set to null by destroy; the setup callback checks for that null in case it
	 * arrives after disposal.
	 */
	private static IabHelper	mHelper = null;

	/**
	 * Type codes that callers pass to buyProduct and isProductOwned. In buyProduct, any value
	 * other than 2 or 4 takes the consumable path.
	 */
	public static final int	STORE_PRODUCT_TYPE_CONSUMABLE = 1;
	public static final int	STORE_PRODUCT_TYPE_NON_CONSUMABLE = 2;
	public static final int	STORE_PRODUCT_TYPE_SUBSCRIPTION = 4;
	
	/**
	 * Written by buyProduct and isProductOwned and read by the listeners, so a second request made
	 * before a callback arrives replaces the id that callback reports.
	 */
	private String 					m_productId = ""; // used to retain product identification during billing sequence
	private IabBroadcastReceiver	m_broadcastReceiver = null;
	

	/**
	 * StoreBase's constructor runs first and throws if another store is alive, and getKey throws
	 * when the manifest has no key. Setup finishes later, so any operation called before its
	 * callback is refused by isHelperSetup.
	 */
	public Store()
	{
		Application.trace("Creating GoogleStore");
		
		m_helperSetup = false;

		ActivityManager.getActivity().addActivityResultCallback( RC_REQUEST, this );
		
		// Create IAB helper.
		Application.trace("Creating IAB helper.");
        mHelper = new IabHelper( ActivityManager.getActivity(), getKey() );
        mHelper.enableDebugLogging( Application.isDebug(), "LorbezaSDK/GoogleStoreHelper" );
        
        // Starting setup.
        Application.trace("Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
        {
            public void onIabSetupFinished(IabResult result) 
            {
                Application.trace("Setup finished.");

                // On failure the setup flag stays false, so every later operation is refused.
                if (!result.isSuccess()) 
                {
                    // Oh noes, there was a problem.
                	Application.trace("Problem setting up in-app billing: " + result);
                	return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) 
                {
                	Application.trace("We have been disposed of");
                	return;
                }

                // Whenever Play announces changed purchases, the receiver triggers the same
                // consume-all pass that runs during a refresh.
                m_broadcastReceiver = new IabBroadcastReceiver( new IabBroadcastReceiver.IabBroadcastListener()
                	{
                		@Override
                		public void receivedBroadcast() 
                		{
                			// Received a broadcast notification that the inventory of items has changed
                			// Maybe it is a good time to consume the owned item before the app crash
                	        consumeOwnedProduct();
                		}
                	} );

                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                ActivityManager.getActivity().registerReceiver( m_broadcastReceiver, broadcastFilter);

                // The helper is now set up.
                Application.trace("Setup successful.");
                // Set last, so operations only see the helper as ready once the receiver is
                // registered.
                m_helperSetup = true;
            }
        });				
	}	

	
	/**
	 * The order matters: unregister the receiver, dispose the helper, clear the flag, then let
	 * super.destroy clear the singleton so that a new Store can be built.
	 */
	@Override
	public void destroy()
	{
		Application.trace("destroy()" );
		if ( m_broadcastReceiver != null )
		{
			// unregister the broadcast receiver
			ActivityManager.getActivity().unregisterReceiver( m_broadcastReceiver );
			m_broadcastReceiver = null;
		}
		
		if (mHelper != null) 
		{ 
			mHelper.dispose();
			mHelper = null; 
		}	
		
		m_helperSetup = false;
		
		super.destroy();
	}

	/**
	 * Sends begin, then one add per batch, then finalize. Finalize is sent even when the helper is
	 * not set up or an exception stops the batches. Ids with no matching details are left out.
	 */
	@Override
	public void refreshProductData( String[] productUids )
	{
		Application.trace( "Refreshing product list." );
		consumeOwnedProduct();		
		
		onBeginRefreshProductDataResult();
		
		int	i;

		// Example: 45 ids are queried in batches of 20, 20 and 5, which gives three add callbacks.
		if ( isHelperSetup() )
		{
			for (i = 0 ; i < productUids.length ; i++)
				Application.trace("ProductUid :" + productUids[i]);
			
			try
			{
				int parsedCount = 0;
				while ( parsedCount < productUids.length )
				{
					// Query at most 20 products per request, looping until all products have been queried
					int nbToParse = productUids.length - parsedCount;
					if ( nbToParse >20 )
						nbToParse = 20;
					
					ArrayList<Product> products = new ArrayList<Product>();
				
					// The end index of copyOfRange is exclusive, so this takes ids parsedCount
					// through parsedCount + nbToParse - 1.
					String[]	localProductsUids = Arrays.copyOfRange(productUids, parsedCount, parsedCount + nbToParse);
					Bundle 		inAppBundle = mHelper.querySkuDetails( localProductsUids, "inapp");
					
					// Only a zero response code is read; any other code still gives an add
					// callback, with an empty array for that batch.
					if ( inAppBundle.getInt("RESPONSE_CODE") == 0 )
					{
						List<String> 	skuLists = inAppBundle.getStringArrayList("DETAILS_LIST");
						
						try
						{
							// Walks the requested ids in order and takes the first detail entry
							// with the same SKU. A JSON error stops the rest of the batch but
							// keeps the products already added.
							for ( i = 0 ; i < localProductsUids.length ; i++ )
							{
								for ( int j = 0 ; j < skuLists.size() ; j++ )
								{
									SkuDetails skuDetails = new SkuDetails( skuLists.get(j) );
									if ( localProductsUids[i].equals( skuDetails.getSku() ) )
									{
										// The product information was found.
										Product product = new Product();
										product.m_uid = skuDetails.getSku();
										product.m_name = skuDetails.getTitle(); 
										product.m_description = skuDetails.getDescription();
										// Prices arrive in micros, so 990000 becomes 0.99.
										product.m_cost = skuDetails.getPriceAmountMicros() / 1000000.0;
										product.m_formattedCost = skuDetails.getPrice();
										product.m_currencyCode = skuDetails.getPriceCurrencyCode();
										// Every product is marked MANAGED, whatever its real type.
										product.m_billingType = Product.BillingType.MANAGED;
										products.add( product );
										break;
									}
								}
							}
						}
						catch ( JSONException e )
						{
							Application.trace("Json Parsing error when parsing SkuDetails : " + e.toString());
						}
					}
					
					parsedCount += nbToParse;
					
					onAddRefreshProductDataResult( products.toArray( new Product[products.size()] ) );
				}
			}
			catch ( Exception e )
			{
				Application.trace("Exception while refreshing products : " + e.getLocalizedMessage());
			}
		}
		
		onFinalizeRefreshProductDataResult();
	}
	
	
	/**
	 * The result comes later through a purchase listener. If the helper is not set up, FAILEDTOBUY
	 * is reported at once with empty platform data.
	 */
	@Override
	public void buyProduct( String productId, int productType )
	{
		m_productId = productId;
		Application.trace("Buying: " + m_productId);
		// Launch the purchase UI flow.
		// Completion is reported to the purchase finished listeners.

		if ( !isHelperSetup() )
		{
			onBuyProductResult(m_productId, Const.TransactionOutcome.FAILEDTOBUY, new String[]{});
		}			
		else
		{
			// Example: type 1 or any unknown value falls to the default and uses the consumable
			// listener, which consumes the purchase before reporting it.
			switch ( productType )
			{
			case STORE_PRODUCT_TYPE_NON_CONSUMABLE:
				mHelper.launchPurchaseFlow( ActivityManager.getActivity(), productId, RC_REQUEST, mPurchaseFinishedNonConsumableListener );
				break;
				
			case STORE_PRODUCT_TYPE_SUBSCRIPTION:
				{
					mHelper.launchSubscriptionPurchaseFlow( ActivityManager.getActivity(), productId, RC_REQUEST, mPurchaseFinishedNonConsumableListener );
				} 
				break;
				
			default:
				mHelper.launchPurchaseFlow( ActivityManager.getActivity(), productId, RC_REQUEST, mPurchaseFinishedConsumableListener );
				break;
			}
		}
	}

	/**
	 * Only the subscription type starts an inventory query and so produces an ownership callback.
	 * Other types, a helper that is not set up, or an async operation already running end without
	 * a result.
	 */
	@Override
	public void isProductOwned( String productId, int productType )
	{
		m_productId = productId;
		
		Application.trace("isProductOwned: " + productId);
		Application.trace("Let's get an inventory of stuff we own and consume it.");
		if ( isHelperSetup() ) 
		{
			if(!mHelper.isAsyncInProgress())
			{
				switch( productType )
				{
					case STORE_PRODUCT_TYPE_CONSUMABLE:
					case STORE_PRODUCT_TYPE_NON_CONSUMABLE:
						//We don't support verification of this product type
					break;
					case STORE_PRODUCT_TYPE_SUBSCRIPTION:
						// The inventory query is started from the UI thread, the same way
						// consumeOwnedProduct does it.
						Application.runInUiThread( new Runnable() 
						{
							@Override
							public void run() 
							{
								mHelper.queryInventoryAsync( STORE_PRODUCT_TYPE_SUBSCRIPTION, mGotInventoryIsProductOwnedListener );	
							}
						});
					
					
					break;
				}
			}
			else
				Application.trace("Store - consumeOwnedProduct : Can't consume. Another Async is in progress");				
		}
	}

	/**
	 * Once products are initialized, any items still owned are consumed and reported.
	 */
	@Override
	public void productsInitialized()
	{
		consumeOwnedProduct();
	}

	@Override
	public String getStoreVersion()
	{
		return "3";
	}

	/**
	 * Logs and returns false until the setup callback has succeeded.
	 */
	private boolean isHelperSetup()
	{
		if (!m_helperSetup)
		{
			Application.trace("Google Store Helper was not successfully setup. Operation canceled");
			return false;
		}
		return true;
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryIsProductOwnedListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        // Reports true for the first owned SKU equal to m_productId. If none matches, or the query
        // failed, it reports false for m_productId.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
        	Application.trace("Query inventory finished.");
        	
            if (!result.isFailure())
            {
            	Application.trace("Query inventory was successful. Now comparing");
            	for ( String item : inventory.getAllOwnedSkus() )
                {
                	Application.trace( "Purchased " + item );
	            	if( item.equals( m_productId ) )
	            	{
	                	Application.trace( "Product was bought" );
	            		onIsProductOwnedResult(item, true);
	            		return;
	            	} 
                }
            	onIsProductOwnedResult(m_productId, false);
            }
            else 
            {
                // handle error
            	Application.trace( "Failed to query inventory: " + result );
            	onIsProductOwnedResult(m_productId, false);
            }
        }
    };
	
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        // Gathers the purchase for every owned SKU and consumes them in one call. Nothing is
        // reported when the query fails or nothing is owned.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
        	Application.trace("Query inventory finished.");
        	
            if (result.isFailure()) 
            {
            	Application.trace("Failed to query inventory: " + result);
            }
            else
            {
            	Application.trace("Query inventory was successful. Consume all owned product.");
            	List<Purchase> purchaseItems = new ArrayList<Purchase>();
            
                for ( String item : inventory.getAllOwnedSkus() )
                {
                	Application.trace("We have " + item + ". Adding it to consume list.");
                	purchaseItems.add(inventory.getPurchase(item));
                }
                
                // Consume all items at once
                if(purchaseItems.size() > 0)
                {
                	Application.trace("Consuming list of " + purchaseItems.size() + " products.");
                	
                	mHelper.consumeAsync(purchaseItems, mConsumeMultiFinishedListener);
                }
            }
        }
    };	
    
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedConsumableListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        // A failure reports FAILEDTOBUY for m_productId. On success PRODUCTBOUGHT is held back
        // until mConsumeFinishedListener confirms the consumption.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Application.trace("Purchase finished. " + result + ", purchase: " + purchase);

            if (result.isFailure())
            {
                Application.trace("Error purchasing: " + result);
                onBuyProductResult(m_productId, Const.TransactionOutcome.FAILEDTOBUY, new String[]{});
                return;
            }

            Application.trace("Purchase successful");

            // consume the product
        	Application.trace("Purchase is " + purchase.getSku() + ". Starting " + purchase.getSku() + " consumption.");
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    };    
    /**
     * Reports PRODUCTBOUGHT at once and does not consume the purchase, so it stays owned.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedNonConsumableListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Application.trace("Purchase finished. " + result + ", purchase: " + purchase);

            if (result.isFailure()) 
            {
                Application.trace("Error purchasing: " + result);
                onBuyProductResult(m_productId, Const.TransactionOutcome.FAILEDTOBUY, new String[]{});
                return;
            }

            Application.trace("Purchase successful");

            // compact from purchase information
            String purchasetoken = "na";
            // The token is replaced by "na" when it is empty, so the "r" entry always has a value.
            if( purchase.getToken().length() > 0 )
            	purchasetoken = purchase.getToken();
            
            // Five tag/value pairs in ten entries: p = SKU, t = order id, d = original JSON, s =
            // signature, r = token.
            String[] purchaseInfo = new String[]{ "p" , purchase.getSku() , "t" , purchase.getOrderId() , "d" , purchase.getOriginalJson() , "s" , purchase.getSignature() , "r" , purchasetoken };
            onBuyProductResult(purchase.getSku(), Const.TransactionOutcome.PRODUCTBOUGHT, purchaseInfo);

        }
    };    
    
    /**
     * Reports the result under the purchase's own SKU, not m_productId. Items consumed by the
     * consume-all pass are therefore also reported as PRODUCTBOUGHT.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
    {
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
            Application.trace("Consumption finished. " + result + ", purchase: " + purchase);

            if (result.isSuccess()) 
            {
                Application.trace("Consumption successful. Provisioning.");

                // compact from purchase information
                String purchasetoken = "na";
                if( purchase.getToken().length() > 0 )
                	purchasetoken = purchase.getToken();
                
                String[] purchaseInfo = new String[]{ "p" , purchase.getSku() , "t" , purchase.getOrderId() , "d" , purchase.getOriginalJson() , "s" , purchase.getSignature() , "r" , purchasetoken };
                onBuyProductResult(purchase.getSku(), Const.TransactionOutcome.PRODUCTBOUGHT, purchaseInfo);
            	
            }
            else {
                Application.trace("Error while consuming: " + result);
                onBuyProductResult(purchase.getSku(), Const.TransactionOutcome.FAILEDTOBUY, new String[]{});
            }

            Application.trace("End consumption flow.");
        }
    };
    
    /**
     * Pairs purchases[i] with results[i] and runs each pair through the single-item listener, so
     * each item gets its own buy callback.
     */
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() 
    {
        public void onConsumeMultiFinished( List<Purchase> purchases, List<IabResult> results ) 
        {
            Application.trace("Consumption Multi finished for " + purchases.size() + " products.");
            
            // Note: We know this is the sku in question because it was in the queue.
            for(int i = 0 ; i < purchases.size() ; i++)
            {
            	Purchase purchase = purchases.get(i);
            	IabResult result = results.get(i);
            	mConsumeFinishedListener.onConsumeFinished(purchase, result);
            	//We may need to check that all product consumed and/or log failed consumption
        	}
        }
    };    
	/**
	 * When another async helper operation is running, the pass is skipped rather than queued.
	 */
	private void consumeOwnedProduct()
	{
		Application.trace("Let's get an inventory of stuff we own and consume it.");
		if ( isHelperSetup() )
		{
			if(!mHelper.isAsyncInProgress())
			{
				Application.runInUiThread( new Runnable() 
				{
					@Override
					public void run() 
					{
						mHelper.queryInventoryAsync( STORE_PRODUCT_TYPE_NON_CONSUMABLE, mGotInventoryListener );	
					}
				});
			}
			else
				Application.trace("Store - consumeOwnedProduct : Can't consume. Another Async is in progress");
		}
	}
	/**
	 * Hands the result to the helper under RC_REQUEST; results that arrive before setup has
	 * succeeded are only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Application.trace("onActivityResult(" + RC_REQUEST + "," + resultCode + "," + data);
		
		if ( !isHelperSetup() )
			Application.trace("Unhandled because helper has not yet been setup.");
		// Pass on the activity result to the helper for handling
		else if ( mHelper.handleActivityResult( RC_REQUEST, resultCode, data ) )
		{
			Application.trace(" handled by com.lorbeza.engine.store.google.GoogleStore.");
		}
	}
	

	/**
	 * Any failure in the lookup, including missing meta-data, is logged and leaves key null. That
	 * ends in a RuntimeException, which stops the Store constructor.
	 */
	public String getKey()
	{
		String key = null;
	
		try 
		{
			ApplicationInfo ai = ActivityManager.getActivity().getPackageManager().getApplicationInfo(ActivityManager.getActivity().getPackageName(), PackageManager.GET_META_DATA);
			key = ai.metaData.getString("com.lorbeza.framework.store.google.KEY");
		}
		catch (Exception e)
		{
			Application.trace("Failed to get public key from meta-data : "+e.getMessage());
		}
	
		if (key == null)
		{
			throw new RuntimeException("Cannot find Google Play Key in the manifest.");
		}

		return key;
	}	
}
