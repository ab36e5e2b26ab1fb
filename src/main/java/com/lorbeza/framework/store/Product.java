/*
 * A plain data holder that Store fills from SKU details and passes to native code as an array;
 * m_cost is in currency units.
 */
package com.lorbeza.framework.store;

public class Product 
{
    public enum BillingType
    {
        MANAGED,
        UNMANAGED,
        SUBSCRIPTION;
    };

    public double m_cost;
    public String m_currencyCode;
    public String m_description;
    public String m_formattedCost;
    public String m_name;
    public BillingType m_billingType;
    public String m_uid;
    public String m_productUrl;
}
