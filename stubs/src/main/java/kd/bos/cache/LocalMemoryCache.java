// Stand-in of the Cosmic host: kd.bos.cache.LocalMemoryCache, only what the write-off module calls.
package kd.bos.cache;

public interface LocalMemoryCache {

	Object get(String key);

	void put(String key, Object value);
}
