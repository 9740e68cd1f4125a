// Stand-in of the Cosmic host: kd.bos.entity.cache.IAppCache, a named cache shared by an application's requests.
package kd.bos.entity.cache;

public interface IAppCache {

	<T> T get(String key, Class<T> type);

	void put(String key, Object value);

	void remove(String key);
}
