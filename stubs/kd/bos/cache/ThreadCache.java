/*
 * Stand-in for the host platform's ThreadCache: memoizes values per thread until the thread's
 * next request (RequestContext.set empties it).
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {

	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	@SuppressWarnings("unchecked")
	public static <T> T get(String key, CacheLoader<T> loader) {
		Map<String, Object> values = VALUES.get();
		if (values.containsKey(key)) {
			return (T) values.get(key);
		}
		T value = loader.load();
		values.put(key, value);
		return value;
	}

	/**
	 * Host side: forgets this thread's values when a new request starts.
	 */
	public static void clear() {
		VALUES.get().clear();
	}
}
