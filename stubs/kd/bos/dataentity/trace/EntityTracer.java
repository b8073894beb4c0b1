/*
 * Stand-in for the host platform's EntityTracer: creates spans that keep their tags in memory
 * until closed; nothing is reported anywhere.
 */
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityTracer {

	public static EntityTraceSpan create(String type, String name) {
		return new MemorySpan();
	}

	private static class MemorySpan implements EntityTraceSpan {

		private final Map<String, Object> tags = new LinkedHashMap<>();

		@Override
		public boolean isRealtime() {
			return false;
		}

		@Override
		public void addLocaleTag(String key, Object value) {
			tags.put(key, value);
		}

		@Override
		public void close() {
			tags.clear();
		}
	}
}
