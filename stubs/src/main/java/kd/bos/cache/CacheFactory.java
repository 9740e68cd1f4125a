// Stand-in of the Cosmic host: kd.bos.cache.CacheFactory, where the caches come from.
package kd.bos.cache;

public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();

	private final TempFileCache tempFileCache = new TempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}
}
