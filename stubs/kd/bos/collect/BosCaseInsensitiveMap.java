/*
 * Stand-in for the host platform's BosCaseInsensitiveMap: a map whose String keys are looked up
 * regardless of case; keys keep the case they were first put with.
 */
package kd.bos.collect;

import java.util.TreeMap;

public class BosCaseInsensitiveMap<V> extends TreeMap<String, V> {

	private static final long serialVersionUID = 1L;

	public BosCaseInsensitiveMap(int initialCapacity) {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	@Override
	public V get(Object key) {
		return key instanceof String ? super.get(key) : null;
	}

	@Override
	public boolean containsKey(Object key) {
		return key instanceof String && super.containsKey(key);
	}
}
