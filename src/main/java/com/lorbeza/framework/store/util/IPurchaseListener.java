/*
 * Callback for completed store purchases; PurchaseArgs bundles the product, intent, response,
 * purchase data and signature.
 */
package com.lorbeza.framework.store.util;

import android.content.Intent;

public interface IPurchaseListener
{
	static class PurchaseArgs
	{
		public String	productId;
		public Intent	intent;
		public String	response;
		public String	purchaseData;
		public String	dataSignature;
	}

	public void onPurchaseSuccess( PurchaseArgs args );
}
