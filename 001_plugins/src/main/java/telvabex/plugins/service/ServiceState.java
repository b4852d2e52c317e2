package telvabex.plugins.service;

import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;

/**
 * What commands and jobs see of a running service: its config, loaded from the server with the
 * licence check, and job cancelling.
 */
public interface ServiceState {

	public ServiceConfig getConfig();

	public void load() throws Exception;

	public void load(ServiceContext serviceContext) throws Exception;

	public boolean isLoaded();

	public boolean isInitialised();

	public boolean isRunning();

	public boolean cancelJob(JobContext jobContext, Job job) throws Exception;
}
