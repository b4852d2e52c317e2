/*
 * Checks two behaviours of the archive service, which is loaded behind the licence check with
 * copies scheduled through the shared support object. First, the job-queue form's events: refresh,
 * row selection, cancelling jobs, and the clip-scoped queue reached through a chained command.
 * Second, a waiting job's retry timing, driven by calling the service's private updateWaitingJobs
 * and reading its private waitingJobTimers map through reflection. Status code 1 is asserted for
 * queued jobs, 3 for waiting jobs and 5 for failed or cancelled ones.
 */
package telvabex.plugins.service.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Command3;
import telvabex.plugins.archive.archiware.ArchiwareArchiveServiceConfig;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.plugin.ArchivePluginCommandBuilder;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceImpl;
import telvabex.plugins.service.StandInSupport;

/**
 * The job queue view with its cancel (its events as they follow the service's load), and the retries
 * of waiting jobs, behind the licence check.
 */
public class ArchiwareJobQueueTest {

	/**
	 * Sends one event with the selection under "jobTable" (null means no selection) and returns
	 * the updates keyed by item name, so a later update with the same name replaces an earlier
	 * one. A queue command of any class other than ServiceJobQueueCommand fails the cast.
	 */
	private static Map<String, ArgumentFormItemUpdate> event(Command3 command, StandInSupport standIn, String event, String selection) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("jobTable", selection);
		Map<String, ArgumentFormItemUpdate> updates = new HashMap<>();
		for (ArgumentFormItemUpdate update : ((ServiceJobQueueCommand) command).processLoadedEvent(standIn.client, event, params)) {
			updates.put(update.name, update);
		}
		return updates;
	}

	/**
	 * Returns one column of a table update, in row order.
	 */
	private static List<String> column(ArgumentFormItemUpdate table, int column) {
		return Arrays.stream(table.data).map(row -> row[column]).toList();
	}

	@Test
	public void queueListsSelectsRefreshesAndCancels(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		ArchiwareArchiveServiceConfig config = standIn.loadBehindCheck();
		standIn.scheduleCopy(1);
		standIn.scheduleCopy(2);
		List<Command> commands = new ArchivePluginCommandBuilder(standIn.client, standIn.manager).getBulkArchivingCommands();
		Command3 queue = (Command3) commands.stream().filter(c -> c.getName().equals("View Archiware Archive Service Job Queue")).findFirst().get();

		// The queue lists parent jobs 3 and 1, newest first, so a selection is a row index: "1"
		// below is job 1, the one for snap 1.png.
		Map<String, ArgumentFormItemUpdate> updates = event(queue, standIn, "REFRESH", null);
		assertEquals(List.of("3", "1"), column(updates.get("jobTable"), 0), "the service's parent jobs, newest first");
		updates = event(queue, standIn, "jobTable", "1");
		assertEquals("Bulk copy \"snap 1.png\" to Archiware", updates.get("jobDescription").value);
		assertEquals("Bulk copy queued", updates.get("jobStatus").value);

		// Job 3 waits on a P5 job that is still scheduled, its verify job not yet started
		JobContext jobContext = new ArchiveJobContext(standIn.restAPI(), config);
		// Makes job 3 a waiting job (code 3) tied to a P5 job ID that has no verify job. Its state
		// file is written with status=scheduled, and cancelling is expected to rewrite it.
		Job waiting = jobContext.findJobById(3);
		waiting.getJobData().put("Archiware Job ID", "7");
		waiting.getJobData().put("Archiware Verify Job ID", "");
		jobContext.updateJobStatus(waiting, 3, null, "Archiware job: timed out");
		Path p5Job = Files.createDirectories(folder.resolve("nsdchat-state/jobs")).resolve("7.properties");
		Files.writeString(p5Job, "status=scheduled\n");

		// This refresh sends no selection, yet row 1 comes back, so the command keeps the
		// selection between events.
		updates = event(queue, standIn, "REFRESH", null);
		assertEquals("1", updates.get("jobTable").value, "refresh keeps the selection");
		assertEquals("Bulk copy \"snap 1.png\" to Archiware", updates.get("jobDescription").value);

		// Selects rows 0 and 1, which are jobs 3 and 1, so one Cancel covers both a waiting job
		// and a queued job.
		event(queue, standIn, "jobTable", "0,1");
		updates = event(queue, standIn, "jobButtons.Cancel", null);
		assertEquals("Cancelled 2 job(s)", updates.get("jobMessage").value);
		// Column 3 holds the status text, in the same row order as above: job 3 was waiting and
		// job 1 was queued.
		assertEquals(List.of("Bulk copy failed (Job cancelled when waiting)", "Bulk copy failed (Job cancelled when queued)"), column(updates.get("jobTable"), 3));
		assertEquals(5, jobContext.findJobById(2).getStatusCode(), "the child job is cancelled with its parent");
		assertEquals("status=stopped", Files.readString(p5Job).lines().filter(line -> line.startsWith("status=")).findFirst().get());

		// Running this command on clip 1 returns a queue form as its chained action, and that
		// queue lists only job 1.
		Command forClips = commands.stream().filter(c -> c.getName().equals("View Archiware Jobs for Clip(s)")).findFirst().get();
		Command3 clipQueue = (Command3) forClips.execute(standIn.client, standIn.clips(1)).chainedAction;
		assertEquals(List.of("1"), column(event(clipQueue, standIn, "REFRESH", null).get("jobTable"), 0), "only the selected clip's job");
		standIn.host.shutdown();
	}

	@Test
	public void waitingJobIsRequeuedAfterItsDelayUntilItsRetriesAreUsed(@TempDir Path folder) throws Exception {
		StandInSupport standIn = new StandInSupport(folder, null);
		ArchiwareArchiveServiceConfig config = standIn.loadBehindCheck();
		// With a cap of 180000 ms, the delays go 60000, then 120000, then 180000 instead of the
		// doubled 240000.
		config.setMaxRetryDelay(180000);
		standIn.scheduleCopy(1);
		ServiceImpl service = (ServiceImpl) standIn.service;
		JobContext jobContext = new ArchiveJobContext(standIn.restAPI(), config);
		// updateWaitingJobs and waitingJobTimers are private, so they are reached through
		// reflection. The map holds each job's retry time in milliseconds, keyed by job ID.
		Method updateWaitingJobs = ServiceImpl.class.getDeclaredMethod("updateWaitingJobs", JobContext.class);
		updateWaitingJobs.setAccessible(true);
		Field timersField = ServiceImpl.class.getDeclaredField("waitingJobTimers");
		timersField.setAccessible(true);
		updateWaitingJobs.invoke(service, jobContext);
		@SuppressWarnings("unchecked")
		Map<Integer, Long> retryTimes = (Map<Integer, Long>) timersField.get(service);

		for (long delay : new long[] { 60000, 120000, 180000 }) {
			Job job = jobContext.findJobById(1);
			service.jobProgressChanged(jobContext, job, new JobEvent(new JobError("Archiware job: temporary failure")));
			assertEquals(3, jobContext.findJobById(1).getStatusCode());
			// The map stores an absolute time, so subtracting the job's last-update time gives the
			// delay. For example, on the second failure the difference is expected to be 120000.
			assertEquals(delay, retryTimes.get(1) - job.getDateLastUpdated(), "one minute, then doubling, capped");
			updateWaitingJobs.invoke(service, jobContext);
			assertEquals(3, jobContext.findJobById(1).getStatusCode(), "still waiting before its delay");
			// Setting the retry time to 0 puts it in the past, so the next pass requeues the job
			// without waiting for the real delay.
			retryTimes.put(1, 0L);
			updateWaitingJobs.invoke(service, jobContext);
			assertEquals(1, jobContext.findJobById(1).getStatusCode(), "queued again once its delay has passed");
		}

		// This is the fourth failure; three retries have already been used, so the job is expected
		// to fail instead of waiting again.
		service.jobProgressChanged(jobContext, jobContext.findJobById(1), new JobEvent(new JobError("Archiware job: temporary failure")));
		Job failed = jobContext.findJobById(1);
		assertEquals(5, failed.getStatusCode(), "failed once its 3 retries are used");
		assertEquals("Bulk copy failed (Maximum retries attempted, job is not recoverable.)", failed.getStatus());
		// A failed job no longer has a timer entry.
		assertFalse(retryTimes.containsKey(1));
		standIn.host.shutdown();
	}
}
