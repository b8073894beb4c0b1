/*
 * Stand-in for the host platform's CacheFactory: hands out in-memory cache regions, one per
 * account and region name for local caches and one per region name for distributed ones; the
 * same region object comes back on every call.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only the first CacheConfigInfo given for an account and region sets its timeout, since
 * computeIfAbsent ignores later ones; a timeout of zero or less never expires entries, and putting
 * null removes the key.
 */
public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();

	private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

	private final Map<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<>();

	private CacheFactory() {
	}

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo info) {
		String key = accountId + "/" + region;
		return localCaches.computeIfAbsent(key, k -> new MapLocalMemoryCache(info.getTimeout()));
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return distributeCaches.computeIfAbsent(region, k -> new MapDistributeSessionlessCache());
	}

	private static class MapLocalMemoryCache implements LocalMemoryCache {

		private final Map<String, Entry> entries = new ConcurrentHashMap<>();

		private final long timeoutMillis;

		MapLocalMemoryCache(int timeoutSeconds) {
			this.timeoutMillis = timeoutSeconds * 1000L;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T get(String key) {
			Entry entry = entries.get(key);
			if (entry == null) {
				return null;
			}
			if (timeoutMillis > 0 && System.currentTimeMillis() - entry.time > timeoutMillis) {
				entries.remove(key, entry);
				return null;
			}
			return (T) entry.value;
		}

		@Override
		public void put(String key, Object value) {
			if (value == null) {
				entries.remove(key);
			} else {
				entries.put(key, new Entry(value));
			}
		}

		@Override
		public void clear() {
			entries.clear();
		}
	}

	private static class Entry {

		final Object value;

		final long time = System.currentTimeMillis();

		Entry(Object value) {
			this.value = value;
		}
	}

	private static class MapDistributeSessionlessCache implements DistributeSessionlessCache {

		private final Map<String, Object> entries = new ConcurrentHashMap<>();

		@Override
		public void remove(String key) {
			entries.remove(key);
		}
	}
}
