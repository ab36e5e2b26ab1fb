/*
 * Default platform wrapper: login, logout and purchase only trace that they are not implemented,
 * and getName returns a fixed placeholder. isImplemented reports the flag given to the
 * constructor, and the native methods carry purchase results, account changes and config values.
 */
package com.lorbeza.framework.china;

import com.lorbeza.engine.application.Application;

public class BaseChinaWrapper
{
    private boolean m_implemented;

    public BaseChinaWrapper(boolean implemented)
    {
        this.m_implemented = implemented;
    }

    public void login()
    {
        Application.trace("Not implemented");
    }

    public void logout()
    {
        Application.trace("Not implemented");
    }

    public void buyProduct(String productId, String lunaProductId, long productPrice, long accountId)
    {
        Application.trace("Not implemented");
    }

    public String getName()
    {
        return "ChinaWrapper not implemented";
    }

    /**
     * Traces the flag on every call, then returns it unchanged.
     */
    public boolean isImplemented()
    {
        Application.trace("China implemented: %b", m_implemented);
        return m_implemented;
    }

    public native void onBuyProduct(String productId, int errorCode, String[] args);

    public native void onChangeAccountComplete();

    // Get a value from the network config
    public native String getValueFromNetworkConfig(String key);

    public native String getProductTitle();
}
