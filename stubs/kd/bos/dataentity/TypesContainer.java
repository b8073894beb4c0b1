/*
 * Stand-in for the host platform's TypesContainer: creates one instance of a class given by name
 * (with its no-argument constructor) and returns that same instance afterwards.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {

	private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

	public static Object getOrRegisterSingletonInstance(String className) {
		Object instance = SINGLETONS.get(className);
		if (instance == null) {
			try {
				instance = Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create " + className, e);
			}
			Object previous = SINGLETONS.putIfAbsent(className, instance);
			if (previous != null) {
				instance = previous;
			}
		}
		return instance;
	}
}
