// Stand-in for the Tapjoy SDK (ad service): a reward or purchase request made by placement content.
package com.tapjoy;

public interface TJActionRequest
{
}
