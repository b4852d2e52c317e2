package telvabex.plugins.service;

import java.util.HashMap;
import java.util.Objects;

/**
 * Process-wide registry of service config factories by service type, held in a static map.
 * Re-registering a type with an instance of the same class replaces it; a different class throws
 * RuntimeException; a null factory throws NullPointerException.
 */
public class ServiceConfigFactoryRegistry {

	private static HashMap<String, ServiceConfigFactory> factories = new HashMap<String, ServiceConfigFactory>();

	public static synchronized void register(String serviceType, ServiceConfigFactory serviceConfigFactory) {
		Objects.requireNonNull(serviceConfigFactory, "serviceConfigFactory");

		// Check if a factory of a different class is already registered
		if (factories.containsKey(serviceType) && serviceConfigFactory.getClass() != factories.get(serviceType).getClass())
			throw new RuntimeException("Service config factory for service type " + serviceType + " is already registered with class " + factories.get(serviceType).getClass().getName());

		factories.put(serviceType, serviceConfigFactory);
	}

	/**
	 * Returns null when no factory is registered for the type.
	 */
	public static synchronized ServiceConfigFactory get(String serviceType) {
		return factories.get(serviceType);
	}
}
