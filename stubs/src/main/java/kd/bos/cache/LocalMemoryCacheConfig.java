// Stand-in of the Cosmic host: kd.bos.cache.LocalMemoryCacheConfig, the size and timeout of a local memory cache.
package kd.bos.cache;

public class LocalMemoryCacheConfig {

	private int cacheSize;

	private int timeout;

	public int getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
