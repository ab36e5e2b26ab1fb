/*
 * Holds purchases keyed by SKU in the order they were first added. Adding a purchase whose SKU is
 * already present replaces it in place, and getAllOwnedSkus returns a fresh copy of the keys.
 */
package com.lorbeza.framework.store.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The verified purchases the user owns, by SKU.
public class Inventory
{
	private final Map<String, Purchase>	m_purchases = new LinkedHashMap<String, Purchase>();

	public List<String> getAllOwnedSkus()
	{
		return new ArrayList<String>( m_purchases.keySet() );
	}

	public Purchase getPurchase( String sku )
	{
		return m_purchases.get( sku );
	}

	void addPurchase( Purchase purchase )
	{
		m_purchases.put( purchase.getSku(), purchase );
	}
}
