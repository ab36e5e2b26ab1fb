/*
 * Parses one purchase's JSON once, in the constructor, and keeps the raw text and signature next
 * to the order id, product id and token read from it; the getters only return those fields.
 */
package com.lorbeza.framework.store.util;

import org.json.JSONException;
import org.json.JSONObject;

// One purchase as the billing service reports it: its INAPP_PURCHASE_DATA JSON and signature.
public class Purchase
{
	private final String	m_itemType;
	private final String	m_originalJson;
	private final String	m_signature;
	private final String	m_orderId;
	private final String	m_sku;
	private final String	m_token;

	Purchase( String itemType, String jsonPurchaseInfo, String signature ) throws JSONException
	{
		// Text that is not a JSON object throws JSONException here, so no Purchase is built.
		JSONObject o = new JSONObject( jsonPurchaseInfo );
		m_itemType = itemType;
		m_originalJson = jsonPurchaseInfo;
		m_signature = signature;
		// optString gives an empty string, not null, when a key is missing, so a purchase without
		// these keys still builds.
		m_orderId = o.optString( "orderId" );
		m_sku = o.optString( "productId" );
		m_token = o.optString( "purchaseToken" );
	}

	String getItemType()
	{
		return m_itemType;
	}

	public String getSku()
	{
		return m_sku;
	}

	public String getToken()
	{
		return m_token;
	}

	public String getOrderId()
	{
		return m_orderId;
	}

	public String getOriginalJson()
	{
		return m_originalJson;
	}

	public String getSignature()
	{
		return m_signature;
	}

	@Override
	public String toString()
	{
		return "Purchase(" + m_itemType + "): " + m_originalJson;
	}
}
