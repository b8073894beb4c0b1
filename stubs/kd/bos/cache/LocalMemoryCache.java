/*
 * Stand-in for the host platform's LocalMemoryCache: an in-process key/value region of one
 * account, kept in memory by CacheFactory; get gives null on a miss.
 */
package kd.bos.cache;

public interface LocalMemoryCache {

	<T> T get(String key);

	void put(String key, Object value);

	void clear();
}
