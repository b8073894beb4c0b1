/*
 * Stand-in for the host platform's DistributeSessionlessCache: a shared key/value region, kept in
 * memory by CacheFactory.
 */
package kd.bos.cache;

public interface DistributeSessionlessCache {

	void remove(String key);
}
