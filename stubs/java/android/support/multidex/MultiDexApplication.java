// Stand-in for the Android support library's multidex (android.support.multidex.MultiDexApplication):
// on this host all classes are in one place, so it is a plain Application.
package android.support.multidex;

public class MultiDexApplication extends android.app.Application
{
}
