package telvabex.plugins.job;

import java.util.HashMap;

/**
 * Process-wide registry held in a static map. Re-registering a service type with an instance of
 * the same class replaces it; a different class throws RuntimeException; a null factory throws
 * NullPointerException.
 */
public class JobContextFactoryRegistry {

	/**
	 * The registry of job context factories
	 * Implemented as a map of service types to job context factories
	 */
	private static HashMap<String, JobContextFactory> factories = new HashMap<String, JobContextFactory>();

	/**
	 * Register the specified jobContextFactory against the service type
	 * @param serviceType - the name of the service type
	 * @param jobContextFactory - job context factory
	 */
	public static void register(String serviceType, JobContextFactory jobContextFactory) {

		// Check if a factory of a different class is already registered
		if ((factories.containsKey(serviceType)) && (jobContextFactory.getClass() != factories.get(serviceType).getClass()))
			throw new RuntimeException("Job context factory for service type " + serviceType + " is already registered with class " + factories.get(serviceType).getClass().getName());

		// Add the job context factory
		factories.put(serviceType, jobContextFactory);
	}

	/**
	 * Deregister the job context factory for a given service type
	 * @param serviceType the name of the service type
	 */
	public static void deregister(String serviceType) {
		// Removing a type that is not registered does nothing.
		factories.remove(serviceType);
	}

	/**
	 * Gets the job context factory for a given service type
	 * @param serviceType - the name of the service type
	 * @return the job context factory associated with the specified service type, or null if not found
	 */
	public static JobContextFactory get(String serviceType) {
		// Returns null when no factory is registered for the type.
		return factories.get(serviceType);
	}
}
