// Stand-in of the Cosmic host: kd.bos.cache.LocalMemoryCacheHelper, the process-local memory cache (kept in a map).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCacheHelper {

	private static final LocalMemoryCache LOCAL_CACHE = new LocalMemoryCache() {

		private final Map<String, Object> values = new ConcurrentHashMap<>();

		@Override
		public Object get(String key) {
			return values.get(key);
		}

		@Override
		public void put(String key, Object value) {
			values.put(key, value);
		}
	};

	public static LocalMemoryCache getLocalCache() {
		return LOCAL_CACHE;
	}
}
