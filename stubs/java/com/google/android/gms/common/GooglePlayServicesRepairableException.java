// Stand-in for Google Play services (common): GooglePlayServicesRepairableException (never thrown here: the stand-in is
// always available).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception
{
}
