// Stand-in of the Cosmic host: kd.bos.cache.LocalMemoryCache, only what the write-off module calls.
package kd.bos.cache;

public interface LocalMemoryCache {
}
