/*
 * Stand-in for the host platform's ServiceFactory: finds a service's implementation with
 * java.util.ServiceLoader (the module registers its own in META-INF/services), else the host's
 * own stand-in implementation, and keeps one instance per service; throws when there is none.
 */
package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.inte.api.IInteService;
import kd.bos.inte.api.InteServiceImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.PermissionServiceImpl;

public class ServiceFactory {

	private static final Map<Class<?>, Supplier<Object>> HOST_SERVICES = Map.of(
			PermissionService.class, PermissionServiceImpl::new,
			IInteService.class, InteServiceImpl::new);

	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

	public static <T> T getService(Class<T> type) {
		Object service = SERVICES.get(type);
		if (service == null) {
			// Created outside the map: a service's constructor may look up other services.
			service = ServiceLoader.load(type).findFirst().orElse(null);
			if (service == null && HOST_SERVICES.containsKey(type)) {
				service = HOST_SERVICES.get(type).get();
			}
			if (service == null) {
				throw new IllegalStateException("No service registered for " + type.getName());
			}
			Object previous = SERVICES.putIfAbsent(type, service);
			if (previous != null) {
				service = previous;
			}
		}
		return type.cast(service);
	}
}
