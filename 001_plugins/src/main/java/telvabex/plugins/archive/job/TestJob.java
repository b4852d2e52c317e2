/*
 * Provides a minimal job of type "Test" that exercises the job framework without touching any
 * archive. Loading the class registers its factory, which rebuilds a job from only the user and
 * clip IDs. The run method then reports running, complete and 100% progress through the job
 * context.
 */
package telvabex.plugins.archive.job;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobFactory;
import telvabex.plugins.job.JobFactoryRegistry;
import telvabex.plugins.job.JobImpl;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceClipType;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/*
 * Test job implementation for testing.
 */
public class TestJob extends JobImpl {

	private static final String JOB_TYPE = "Test";
	private static final String JOB_DESCRIPTION = "Test";
	private static final String SERVICE_TYPE = "TEST";
	
	private int id;
	private ServiceClip jobClip;

	static {
		// The factory is registered only when the class is initialised, so "Test" jobs cannot be
		// recreated before something references TestJob.
		JobFactoryRegistry.register(JOB_TYPE, new TestJobFactory());
	}
	
	static class TestJobFactory implements JobFactory {
		@Override
		public Job createJob(JobContext jobContext, String jobType, int statusCode, String statusDescription, int userId, Integer clipId, Integer pos) throws Exception {
			// The stored status code, status description and position are not passed on to the new
			// job.
			return new TestJob(userId, clipId);
		}
	}
	
	public TestJob(int userId, int clipId) {
		super(JOB_TYPE, JOB_DESCRIPTION, userId, clipId, null);
		
		// The clip's other fields are fixed, and run reads only its clip ID.
		jobClip = new ServiceClip(clipId, -1, "Clip " + clipId, ServiceClipType.createQTMovie(), 0, "/test/data/testFile.jpg", null, new ArchiveParameters(SERVICE_TYPE));
	}
	
	@Override
	public String getServiceType() {
		return SERVICE_TYPE;
	}
	
	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void run(JobContext jobContext, JobListener jobListener, ServiceState serviceState) {

		try {
			// Moves to running, then complete, then sets progress to 100. The listener is never called.
			jobContext.updateJobStatus(this, STATUS_CODE_RUNNING);
			
			System.out.println("Running test job: clipId = " + jobClip.getClipID() + ", userId = " + userId);
			
			// complete job
			jobContext.updateJobStatus(this, STATUS_CODE_COMPLETE);
			jobContext.updateJobProgress(this.getId(), 100);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Only the message is rethrown, so the full stack trace survives only in the printed
			// output.
			throw new RuntimeException(ex.getMessage());
		}
	}

	@Override
	public String getProgressMessage(int percentProgress) {
		// For example, 40 gives "Testing (40%)", and 100 or more gives "Tested".
		return (percentProgress < 100) ? "Testing (" + percentProgress + "%)" : "Tested";
	}
	
	@Override
	public JSONObject getProgressNotificationDetails(int percentComplete) {
		return new JSONObject();
	}

	@Override
	public JSONObject getStatusNotificationDetails() {
		return new JSONObject();
	}
}
