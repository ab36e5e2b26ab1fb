// Stand-in for Google Play services (common): GooglePlayServicesNotAvailableException (never thrown here: the stand-in is
// always available).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception
{
}
