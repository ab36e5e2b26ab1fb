// Stand-in for the Tapjoy SDK (ad service): an error reported for a placement request.
package com.tapjoy;

public class TJError
{
}
