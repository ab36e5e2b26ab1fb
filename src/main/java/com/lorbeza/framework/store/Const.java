/*
 * Holds the transaction outcomes that are passed as ordinals to native code, so the order of the
 * constants is part of that contract.
 */
package com.lorbeza.framework.store;

public class Const 
{
    /**
     * Outcomes reported when a transaction is complete.
     */
	public enum TransactionOutcome
	{
		FAILEDTOCONNECT,
		AUTHORIZATIONDENIED,
		PRODUCTBOUGHT,
		PRODUCTBOUGHTINPREVIOUSSESSION,
		FAILEDTOBUY,
	    PRODUCTRESTORED;
	    
	    /**
	     * Maps an ordinal back to an outcome. For example, 2 gives PRODUCTBOUGHT, while -1 or 6
	     * falls back to FAILEDTOBUY.
	     */
	    public static TransactionOutcome valueOf( int _order )
	    {
	    	TransactionOutcome[]	values = TransactionOutcome.values();
	    	
	    	if ( _order < 0 || _order >= values.length )
	    	{
	    		return TransactionOutcome.FAILEDTOBUY;
	    	}
	    	else
	    	{
	    		return values[_order];
	    	}
	    }
	};

}
