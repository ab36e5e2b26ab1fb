// Stand-in for the Android support library v4 (android.support.v4.util.LruCache), needed by the Mixpanel AAR
// (ImageStore subclasses it overriding sizeOf, and calls get/put/remove/evictAll): the platform's LruCache.
package android.support.v4.util;

public class LruCache<K, V> extends android.util.LruCache<K, V>
{
	public LruCache(int maxSize)
	{
		super(maxSize);
	}
}
