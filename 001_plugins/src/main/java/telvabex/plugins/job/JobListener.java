/*
 * Callback that receives a job's progress events along with its context; implementations may throw
 * any exception.
 */
package telvabex.plugins.job;

public interface JobListener {

	public void jobProgressChanged(JobContext context, Job job, JobEvent event) throws Exception;
}
