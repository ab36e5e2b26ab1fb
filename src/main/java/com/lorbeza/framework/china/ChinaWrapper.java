package com.lorbeza.framework.china;

public class ChinaWrapper extends BaseChinaWrapper
{
    public ChinaWrapper()
    {
        // Passing false makes isImplemented report false, so the no-op base behaviour applies.
        super(false); // Set "true" to enable China SDK
    }
}
