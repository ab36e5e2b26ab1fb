/*
 * Base class for the platform store. It allows one live instance at a time, through a static field
 * that the constructor checks and sets and destroy clears. Subclasses carry out the operations and
 * report outcomes through the protected on...Result methods. Each of these posts a Runnable to the
 * UI thread that calls a private native method, and enum outcomes are passed as ordinals. The
 * application handler is fetched once, at construction.
 */
package com.lorbeza.framework.store;

import android.os.Handler;

import com.lorbeza.engine.application.Application;

public abstract class StoreBase
{
	protected final Handler		m_handler;
    /**
     * The single live store: set by the constructor and cleared by destroy.
     */
    protected static StoreBase	s_instance = null;
    
  	/**
  	 * Subclasses must call this, or no new store can be built afterwards.
  	 */
  	public void destroy()
    {
        s_instance = null;
    }
    
	public abstract void refreshProductData( String[] productUids );
	public abstract void buyProduct( String productId, int productType );
	public abstract void isProductOwned( String productId, int productType );
	/**
	 * Does nothing by default; a subclass can override it.
	 */
	public void finalizeTransaction( String _transactionId ) {}
	public abstract void productsInitialized();
	public abstract String getStoreVersion();
	
	/**
	 * Checks and sets the singleton before fetching the handler. The check throws if an instance
	 * exists, so a second construction fails before any subclass setup runs.
	 */
	public StoreBase()
	{
		if (s_instance != null)
		{
			throw new RuntimeException("Only one instance of com.lorbeza.engine.store.Store is allowed.");
		}
		s_instance = this;
		m_handler = Application.getHandler();
	}

	
	protected void onBeginRefreshProductDataResult()
	{
		Application.runInUiThread( new Runnable() {
    			
            @Override
            public void run() 
            {
            	onBeginRefreshProductData();
            }
		} );	
	}
	
	protected void onAddRefreshProductDataResult( final Product[] _products )
	{
		Application.runInUiThread( new Runnable() {
    			
            @Override
            public void run() 
            {
            	onAddRefreshProductData( _products );
            }
		} );	
	}
	
	protected void onFinalizeRefreshProductDataResult()
	{
		Application.runInUiThread( new Runnable() {
    			
            @Override
            public void run() 
            {
            	onFinalizeRefreshProductData();
            }
		} );	
	}
	

	/**
	 * The outcome goes to native code as its ordinal, which Const.TransactionOutcome.valueOf(int)
	 * maps back. Failure callers pass an empty data array.
	 */
	protected void onBuyProductResult( final String _productUid, 
									   final Const.TransactionOutcome _purchaseOutcome, 
									   final String[] _pairedPlatformData )
	{
		Application.runInUiThread( new Runnable() {
    			
            @Override
            public void run() 
            {
            	onBuyProduct( _productUid, _purchaseOutcome.ordinal(), _pairedPlatformData );
            }
		} );	
	}

	
	protected void onIsProductOwnedResult( final String _productUid,
										   final boolean _isOwned )
	{
		Application.runInUiThread( new Runnable() {
    			
            @Override
            public void run() 
            {
            	onIsProductOwned( _productUid, _isOwned );
            }
		} );	
	}
	
	
	protected void onRestoreTransactionsResult( final Const.TransactionOutcome _restorationOutcome )
	{
		Application.runInUiThread( new Runnable() {
    			
            @Override
            public void run() 
            {
            	onRestoreTransactions( _restorationOutcome.ordinal() );
            }
		} );	
	}
	
	/**
	 * These are native, so their bodies are not in Java. Being private and final, they are called
	 * only through the UI-thread wrappers above.
	 */
	private final native void onBeginRefreshProductData();
	private final native void onAddRefreshProductData( Product[] _products );
	private final native void onFinalizeRefreshProductData();
	
	private final native void onBuyProduct( String _productUid, int _purchaseOutcome, String[] _pairedPlatformData );
	private final native void onIsProductOwned( String _productUid, boolean _isOwned );
	private final native void onRestoreTransactions( int _restorationOutcome );
}
