/*
 * Reads one product's details JSON in the constructor into final fields that the getters return
 * unchanged.
 */
package com.lorbeza.framework.store.util;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details as the billing service answers them (one DETAILS_LIST entry).
public class SkuDetails
{
	private final String	m_sku;
	private final String	m_title;
	private final String	m_description;
	private final String	m_price;
	private final long		m_priceAmountMicros;
	private final String	m_priceCurrencyCode;

	public SkuDetails( String json ) throws JSONException
	{
		// Text that is not a JSON object throws JSONException, so no SkuDetails is built.
		JSONObject o = new JSONObject( json );
		// A missing string key comes back from optString as an empty string rather than null.
		m_sku = o.optString( "productId" );
		m_title = o.optString( "title" );
		m_description = o.optString( "description" );
		// price is the service's ready-formatted text, kept apart from the numeric micros and the
		// currency code.
		m_price = o.optString( "price" );
		// optLong gives 0 when the key is missing or not a number. The amount is in millionths of
		// the currency unit, so 1990000 means 1.99.
		m_priceAmountMicros = o.optLong( "price_amount_micros" );
		m_priceCurrencyCode = o.optString( "price_currency_code" );
	}

	public String getSku()
	{
		return m_sku;
	}

	public String getTitle()
	{
		return m_title;
	}

	public String getDescription()
	{
		return m_description;
	}

	public long getPriceAmountMicros()
	{
		return m_priceAmountMicros;
	}

	public String getPrice()
	{
		return m_price;
	}

	public String getPriceCurrencyCode()
	{
		return m_priceCurrencyCode;
	}
}
