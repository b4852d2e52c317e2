package telvabex.plugins.job;

import java.util.HashMap;

/**
 * Process-wide registry of job factories by job type, held in a static map. Re-registering a job
 * type with an instance of the same class replaces it; a different class throws RuntimeException.
 */
public class JobFactoryRegistry {

	private static HashMap<String, JobFactory> factories = new HashMap<String, JobFactory>();

	/**
	 * Register the job factory against the job type
	 * @param jobType - the job type, e.g. "Copy"
	 * @param jobFactory - job factory
	 */
	public static synchronized void register(String jobType, JobFactory jobFactory) {
		if ((factories.containsKey(jobType)) && (jobFactory.getClass() != factories.get(jobType).getClass()))
			throw new RuntimeException("Job factory for job type " + jobType + " is already registered with class " + factories.get(jobType).getClass().getName());

		factories.put(jobType, jobFactory);
	}

	/**
	 * @param jobType - the job type
	 * @return the job factory registered for the job type, or null if none
	 */
	public static synchronized JobFactory get(String jobType) {
		return factories.get(jobType);
	}
}
