package telvabex.plugins.job;

/**
 * Creates the job of a job type from its stored details; registered in JobFactoryRegistry.
 */
public interface JobFactory {
	public Job createJob(JobContext jobContext, String jobType, int statusCode, String statusDescription, int userId, Integer clipId, Integer pos) throws Exception;
}
