// Stand-in of the Cosmic host: kd.bos.cache.CacheFactory, where the caches come from.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();

	private final TempFileCache tempFileCache = new TempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}

	private final Map<String, LocalMemoryCache> localMemoryCaches = new ConcurrentHashMap<>();

	/** One in-process cache per region and type; the config's size and timeout are kept, entries stay in a map. */
	public LocalMemoryCache getOrCreateLocalMemoryCache(String region, String type, LocalMemoryCacheConfig config) {
		return localMemoryCaches.computeIfAbsent(region + "/" + type, key -> new MapLocalMemoryCache(config));
	}

	private static class MapLocalMemoryCache implements LocalMemoryCache {

		private final Map<String, Object> values = new ConcurrentHashMap<>();

		private final LocalMemoryCacheConfig config;

		MapLocalMemoryCache(LocalMemoryCacheConfig config) {
			this.config = config;
		}

		@Override
		public Object get(String key) {
			return values.get(key);
		}

		@Override
		public void put(String key, Object value) {
			if (config != null && config.getCacheSize() > 0 && values.size() >= config.getCacheSize() && !values.containsKey(key)) {
				values.clear();
			}
			values.put(key, value);
		}
	}
}
