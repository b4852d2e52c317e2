/*
 * Queues archive backup and restore jobs for clips, keeps clip metadata in step with job status,
 * and rebuilds lost archive parameters. scheduleBackup and scheduleRestore walk a ClipIterator,
 * validate each clip, build one clip job per clip and, for bulk job types, group children under
 * parent jobs capped at the service's max files per job, finalising parents only after every child
 * is queued. Status changes go through checkAndUpdateJobStatus under a per-job lock: it writes
 * status onto the clip, cascades a bulk parent's status to its children page by page, and fails
 * top-level waiting jobs that reach their retry limit. recoverArchiveData probes the archive first
 * with last-archived parameters, then with regenerated ones, then with locations from history.
 * Archive keys and restore paths are derived from media stores fetched once through the REST API
 * and cached in jsonMediaStores until resetMediaStores clears them.
 */
package telvabex.plugins.archive.job;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveError;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobContextFactory;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobException;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ClipIterator;
import telvabex.plugins.service.MediaStore;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceClipType;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceMediaParameters;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.shared.rest.client.ClipQuery;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.client.RestAPIModifiedException;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.JobLocks;
import telvabex.plugins.shared.util.Util;

/**
 * ArchiveJobContext is the main Archive service wrapper class used to handle queue & backup interaction with Archive services.
 */
public class ArchiveJobContext extends JobContext {
	
	/**
	 * Lets the generic job framework build this archive-specific context from a REST client and
	 * service config without knowing the subclass.
	 */
	public static class ArchiveJobContextFactory implements JobContextFactory {
		public JobContext createJobContext(RestAPI catDVapi, ServiceConfig serviceConfig) throws Exception {
			return new ArchiveJobContext(catDVapi, serviceConfig);
		}
	}
	
	public ArchiveJobContext(RestAPI restAPI, ServiceConfig serviceConfig) {
		super(restAPI, serviceConfig);
	}
	
	/**
	 * Casts the shared serviceConfig; every caller depends on the config passed at construction
	 * being an ArchiveServiceConfig, otherwise this throws ClassCastException.
	 */
	public ArchiveServiceConfig getArchiveServiceConfig() {
		return (ArchiveServiceConfig) serviceConfig;
	}
	
	/**
	 * Override addJob to update the clip 'Queued' status metadata as appropriate.
	 */
	@Override
	public int addJob(Job job) throws Exception {
		// A non-zero result from super.addJob is taken as success; only clip-level archive jobs
		// get the queued transition written to their clip, so bulk parent jobs leave clip metadata
		// untouched here.
		int result = super.addJob(job);  // add job
		if (result != 0 && job instanceof ClipArchiveJob)
			reviseAndUpdateClipMediaParameters(job, new JobStatusUpdate(Job.STATUS_CODE_UNKNOWN, Job.STATUS_CODE_QUEUED), "");
		return result;
	}
	
	/**
	 * Update clip with archive key. Status is not changed.
	 * @param jobClip ServiceClip
	 * @param archiveKey String
	 * @throws Exception Exception
	 */
	void updateClipArchiveKey(ServiceClip jobClip, String archiveType, String archiveKey) throws Exception {
 		// Builds a parameter set holding only the archive type and key and writes it with
 		// NO_CHANGE, so the clip's status field keeps its current value.
 		ArchiveParameters params = new ArchiveParameters(archiveType);
 		params.setObjectId(archiveKey);
		updateMediaMetadata(jobClip, params.toMap(), JobStatusUpdate.NO_CHANGE);
	}
	
	/**
	 * Tracks one bulk parent while scheduling: firstChild supplies the clip used for the parent's
	 * description, and numFiles and fileSize accumulate over each child attached, feeding both the
	 * final description and size and the split into batches.
	 */
	private static class BulkJobData {
		BulkArchiveJob job;
		ClipArchiveJob firstChild;
		BulkJobData(BulkArchiveJob job, ClipArchiveJob firstChild) {
			this.job = job;
			this.firstChild = firstChild;
		}
		int numFiles = 0;
		long fileSize = 0;
	}
	
	/**
	 * Override checkAndUpdateJobStatus to check and update the clip metadata 
	 */
	@Override
	public boolean checkAndUpdateJobStatus(Job job, Integer currentStatusCode, Integer newStatusCode, String newStatusDescription, Object errorDetails) throws Exception {
		boolean result = false;
		try {
			// One lock per job lock ID, released in the finally block even when an update throws,
			// so status changes and child cascades for the same job run one at a time across
			// threads.
			synchronized (JobLocks.get().getJobLock(job.getLockID())) {
				// Captured before super changes the job so the clip update can report the
				// transition from the old code; a caller-supplied current code takes precedence
				// over the job's own.
				int oldStatusCode = currentStatusCode != null ? currentStatusCode : job.getStatusCode();
				result = super.checkAndUpdateJobStatus(job, currentStatusCode, newStatusCode, newStatusDescription, errorDetails);  // update job
				// result is true only when super accepted the change, so a rejected transition
				// leaves clip metadata, children and the retry check untouched.
				if (result && job instanceof ClipArchiveJob) {
					ServiceClip clip = job.getClip();
					// A clip that can no longer be found keeps the job's new status but gets no
					// metadata write, since there is nothing to update.
					if (clip.isClipNotFound()) {
						debug("checkAndUpdateJobStatus", "Not updating clip [" + clip.getClipID() + 
										"] media parameters: Clip not found");
					} else {
						// update clip in CatDV with archive status details:
						String archiveStatusDetails = Job.JobHelper.generateStatusDetails(job.getJobType(), newStatusCode, newStatusDescription, errorDetails.toString());
						// Set on the job's clip parameters first so the revised media parameters
						// written next carry the new status text.
						job.getClip().getParams().setStatus(archiveStatusDetails);
						reviseAndUpdateClipMediaParameters(job, new JobStatusUpdate(oldStatusCode, newStatusCode), errorDetails.toString());
					}
				} else if (result && job instanceof BulkArchiveJob && !(errorDetails instanceof JobError && !((JobError) errorDetails).cascadeToChildren())) {
					// Child errors are matched by position: the Nth child in ID order takes
					// childErrors[N] when present and non-empty, otherwise the parent's
					// errorDetails. E.g. with ["", "disk full"], the first child gets the parent's
					// error and the second gets "disk full".
					List<String> childErrors = errorDetails instanceof JobError ? ((JobError) errorDetails).getChildErrors() : new ArrayList<String>();
					int errorIndex = 0;
					int offset = 0;
					int jobsPerPage = 50;
					List<Job> jobs;
					// Children of this job sorted by ascending ID, which keeps their order stable
					// across pages and aligned with the childErrors positions.
					String[][][] queries = new String [][][] {{ { "parentJobID" , Integer.toString(job.getId()) }, {"sortBy", "ID"}, {"sortDir", "ASC"} }};
					// Paging stops only when a page comes back empty, so the last request always
					// returns no jobs. Children already complete or failed keep their status.
					do {
						jobs = findJobsByComplexCriteria(queries, offset, jobsPerPage);
						for (Job childJob : jobs) {
							if (childJob.getStatusCode() != Job.STATUS_CODE_COMPLETE && childJob.getStatusCode() != Job.STATUS_CODE_FAILED) {
								Object childError = childErrors.size() > errorIndex && !childErrors.get(errorIndex).isEmpty() ? childErrors.get(errorIndex) : errorDetails;
								updateJobStatus(childJob, newStatusCode, newStatusDescription, childError);
							}
							// Called once per child visited; how often the parent's last-modified
							// date is actually written is decided inside that method.
							updateJobLastModifiedDatePeriodically(job);
							// Incremented for every child, including complete or failed ones that
							// are not updated, so later children still line up with their error
							// positions.
							errorIndex++;
						}
						// Offsets run 0, 50, 100 and so on; with 120 children the requests return
						// 50, 50, 20 and then 0 jobs, which ends the loop.
						offset += jobsPerPage;
					} while (jobs.size() > 0);
				}
				
				// Only top-level jobs are checked against the retry limit. A job's own positive
				// "Max retries" wins over the service setting: a job value of 3 caps it at 3,
				// while 0 or no value uses getNumDelayedRetries. The job is set to failed once the
				// limit is reached.
				if (result && newStatusCode == Job.STATUS_CODE_WAITING && job.getParentJobId() == null) {
					int serviceMaxRetries = serviceConfig.getNumDelayedRetries();
					Integer jobMaxRetries = job.getJobData().getInteger("Max retries");
					int maxRetries =  (jobMaxRetries != null && jobMaxRetries > 0) ? jobMaxRetries : serviceMaxRetries;
					// The comparison is >=, so with a limit of 3 the job fails as soon as its
					// recorded retry count reaches 3, not after a fourth attempt.
					if (job.getJobData().getInteger("Number of retries") >= maxRetries) {
						updateJobStatus(job, Job.STATUS_CODE_FAILED, null, new JobError("Maximum retries attempted, job is not recoverable."));
						info("Service " + getArchiveServiceConfig().getName() + " job failed: [" + job.getId() + "] " + job.getDescription()+ 
																					" - Maximum retries attempted, job is not recoverable.");
					}
				}
			}
		} finally {
			// Runs whether or not the body threw, matching the lock taken above.
			JobLocks.get().releaseJobLock(job.getLockID());
		}
		return result;
	}
	
	/*
	 * Update specified clip and all clips with matching media file path / associated file.
	 * Regenerate metaclip status if member status is changed.
	 */
	@Override
	public int updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath(ServiceClip clip, JSONObject jsonSourceMedia, boolean statusChanged) throws Exception {
		debug("updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath", "clip " + clip.getClipName() + ", status = " + clip.getParams().getStatus());
		ClipQuery clipQuery = new ClipQuery();
		// Matches clips whose media file path equals the source clip's exactly; each result
		// carries its members and metadata, so the recursive helper walks nested members from this
		// one response.
		clipQuery.addAndTerm("media.filePath", "eq", clip.getMediaPath());
		JSONObject resultSet = catDVapi.getClipsWithMembersAndMetadata(clipQuery.toString());
		JSONArray jsonClips = resultSet.getJSONArray("items");
		// Shared across every matching clip and all their members, so each source media record is
		// written at most once per call even when it appears under several metaclips.
		List<Integer> updatedSourceMediaIDs = new ArrayList<Integer>();
		int numSourceMediaUpdated = 0;
		for (int clipIndex = 0; clipIndex < jsonClips.size(); clipIndex++) {
			JSONObject jsonMatchingClip = jsonClips.getJsonObject(clipIndex);
			numSourceMediaUpdated += updateSourceMediaAndReviseMetaclipForClipMatchingMediaPath(clip, jsonSourceMedia, jsonMatchingClip, updatedSourceMediaIDs, statusChanged, clipIndex == 0);
		}
		return numSourceMediaUpdated;
	}
	
	/**
	 * Recursively handles one clip entry, top-level or member: writes its source media if the path
	 * matches, descends into members where allowed, and returns how many media records were
	 * written at and below it, regenerating metaclip status on the way back up.
	 */
	private int updateSourceMediaAndReviseMetaclipForClipMatchingMediaPath(ServiceClip clip, JSONObject jsonSourceMedia, JSONObject jsonMatchingClip, List<Integer> updatedSourceMediaIDs, boolean statusChanged, boolean isFirst) throws Exception {
		boolean metaclipUpdated = false;
		if (jsonMatchingClip.containsKey("media")) {
			String clipMediaPath = jsonMatchingClip.getJSONObject("media").getString("filePath");
			if (clipMediaPath == null)
				clipMediaPath = "";
			int clipSourceMediaID = jsonMatchingClip.getJSONObject("media").getMandatoryInteger("ID");
			// A media ID already written returns 0 before members are visited, so a repeated
			// record neither counts twice nor has its members walked again.
			if (updatedSourceMediaIDs.contains(clipSourceMediaID))
				return 0;
			// An empty or missing path never matches, so entries without a media path are not
			// written even though their members may still be checked.
			if (!clipMediaPath.isEmpty() && clipMediaPath.equals(clip.getMediaPath())) {
				updateClipSourceMedia(jsonMatchingClip, jsonSourceMedia);
				updatedSourceMediaIDs.add(clipSourceMediaID);
				metaclipUpdated = true;
			}
		}
		
		// check metaclip members to see if media is present:
		JSONArray jsonClipMembers = jsonMatchingClip.getJSONArray("members");
		// A lightweight directory with no lite members counts as empty; only that case and
		// non-lightweight clips descend into members, while lightweight clips with members stop
		// here.
		boolean clipIsEmptyDirectory = clip.getClipType().isLightweightDirectory() && getNumLiteMembers(clip) == 0;
		int numMembersUpdated = 0;
			
		if (jsonClipMembers != null && (clipIsEmptyDirectory || !clip.isLightweight())) {
			// check members of empty lightweight directories and non-lightweight clips:
			for (int memberIndex = 0; memberIndex < jsonClipMembers.size(); memberIndex++) {
				JSONObject jsonClipMember = jsonClipMembers.getJsonObject(memberIndex);
				numMembersUpdated += updateSourceMediaAndReviseMetaclipForClipMatchingMediaPath(clip, jsonSourceMedia, jsonClipMember, updatedSourceMediaIDs, statusChanged, isFirst);
			}
		}
		
		// Status is regenerated only for non-holding clips, only when the caller reported a status
		// change, and only if at least one member below was written; the entry's own media match
		// does not count toward this.
		if (!ServiceClipType.isHoldingClip(jsonMatchingClip) && statusChanged && numMembersUpdated > 0)
			updateMetaclipStatusWithConflictHandling(jsonMatchingClip, clip.getParams());
			
		// E.g. a metaclip whose own media matched plus two updated members returns 3 to its
		// caller.
		return (metaclipUpdated ? 1 : 0) + numMembersUpdated;
	}
	
	/**
	 * Optimistic retry loop: on RestAPIModifiedException it waits a random 25 to 49 ms, refetches
	 * the clip with fresh members by ID and regenerates again, repeating until an attempt
	 * completes without that exception; any other exception propagates.
	 */
	private void updateMetaclipStatusWithConflictHandling(JSONObject jsonClip, ServiceMediaParameters params) throws Exception {
		boolean updateConflict = false;
		do {
			try {
				// The first attempt uses the JSON passed in; only retries refetch.
				if (updateConflict) 
					jsonClip = catDVapi.getClipWithMembersAndMetadata(jsonClip.getInteger("ID"));
				generateAndUpdateMetaclipStatus(jsonClip, params);
				updateConflict = false;
			} catch (RestAPIModifiedException ex) {
				debug("JobContext", "updateMediaMetadata", "Conflict updating lightweight clip status (will retry): " + ex.getMessage());
				Thread.sleep(25 + (int) (Math.random() * 25));
				updateConflict = true;
			}
		} while (updateConflict);
	}
	
	/**
	 * Recomputes a metaclip's aggregate status from its members and writes back both a readable
	 * summary and complete, failed and other counts to the metaclip's source media metadata.
	 */
	private void generateAndUpdateMetaclipStatus(JSONObject jsonMetaclip, ServiceMediaParameters params) throws Exception {
		
		// Field names come from the parameters object so the metadata keys match this service's
		// naming.
		String membersDataParamName = params.getParamName("membersStatus");
		String clipStatusParamName = params.getParamName("status");
		
		int numComplete = 0, numFailed = 0, numOther = 0;
		String jobType = "";
		JSONArray jsonClipMembers = jsonMetaclip.getJSONArray("members");
		
		for (int memberIndex = 0; memberIndex < jsonClipMembers.size(); memberIndex++) {
			// determine status from each member:
			JSONObject jsonClipMember = jsonClipMembers.getJsonObject(memberIndex);
			JSONObject jsonMemberMedia = jsonClipMember.getJSONObject("media");
			logMissingDataToGenerateMetaclipStatus(jsonClipMember, clipStatusParamName);
			if (jsonMemberMedia != null && jsonMemberMedia.containsKey("metadata") && jsonMemberMedia.getJSONObject("metadata") != null ) {
				
				JSONObject jsonMemberMetadata = jsonMemberMedia.getJSONObject("metadata");
				
				// A member carrying its own members-status block contributes its counts instead of
				// counting as a single item, which lets a status be regenerated from stored
				// totals.
				if (jsonMemberMetadata.containsKey(membersDataParamName)) {
					// obtain contribution from each member in metaclip to global status (supports regeneration):
					JSONObject membersStatus = jsonMemberMetadata.getJSONObject(membersDataParamName);
					// The layout is chosen by whether the metaclip being regenerated is
					// lightweight: then each count is the length of an array, otherwise an integer
					// field read with a default of 0.
					if (ServiceClipType.isLightweight(jsonMetaclip)) {
						numComplete += membersStatus.containsKey("complete") ? membersStatus.getJSONArray("complete").size() : 0;
						numFailed += membersStatus.containsKey("failed") ? membersStatus.getJSONArray("failed").size() : 0;
						numOther += membersStatus.containsKey("other") ? membersStatus.getJSONArray("other").size() : 0;
					} else {
						numComplete += membersStatus.getInt("complete", 0);
						numFailed += membersStatus.getInt("failed", 0);
						numOther += membersStatus.getInt("other", 0);
					}
				} else if (jsonMemberMetadata.containsKey(clipStatusParamName)) {
					// derive status from the member's own status:
					String memberStatusDetails = jsonMemberMetadata.getString(clipStatusParamName);
					// Status details are read as a job type, a space, then the status word. E.g.
					// "Move complete" gives "complete"; a single word such as "failed" is used
					// whole.
					String memberStatus = memberStatusDetails.contains(" ") ? memberStatusDetails.split(" ")[1] : memberStatusDetails;
					if (memberStatus.equals("complete"))
						numComplete++;
					else if (memberStatus.equals("failed"))
						numFailed++;
					else
						numOther++;
					// The job type shown in the summary comes from the first member whose status
					// details contain a space.
					if (jobType.isEmpty() && memberStatusDetails.contains(" "))
						jobType = memberStatusDetails.split(" ")[0];
				}
			}
		}	
		
		// Nothing is written when no member contributes, leaving the metaclip's existing status in
		// place.
		if (numComplete > 0 || numFailed > 0 || numOther > 0) {		
			// E.g. job type Move with 1 other, 2 failed and 7 complete across 10 members gives
			// "Move other:1, failed:2, complete:7 of 10"; members without status data still count
			// in the total.
			String metaclipStatus = (jobType.isEmpty() ? "" : jobType + " ") +
							(numOther > 0 ? "other:" + numOther + ", " : "") +
							(numFailed > 0 ? "failed:" + numFailed + ", " : "") +
							"complete:" + numComplete + " of " + jsonClipMembers.size();
			
			JSONObject membersData = new JSONObject();
			membersData.put("complete",  numComplete);
			membersData.put("failed",  numFailed);
			membersData.put("other",  numOther);
			
			debug("generateAndUpdateMetaclipStatus", "metaclip status = " + metaclipStatus);
	
			// Shaped as a source media object whose metadata holds only the status summary and the
			// counts.
			JSONObject jsonMetaclipSourceMedia = new JSONObject();
			JSONObject jsonMetaclipMetadata = new JSONObject();
			jsonMetaclipMetadata.put(clipStatusParamName, metaclipStatus);
			jsonMetaclipMetadata.put(membersDataParamName, membersData);
			jsonMetaclipSourceMedia.put("metadata", jsonMetaclipMetadata);
			updateClipSourceMedia(jsonMetaclip, jsonMetaclipSourceMedia);
		}
	}
	
	/**
	 * Debug only: logs the first reason a member cannot feed the status, in the same order the
	 * main loop checks (no media, no metadata, no status field); it does not look for the
	 * members-status block, so a member holding only that block is still logged.
	 */
	private void logMissingDataToGenerateMetaclipStatus(JSONObject jsonClipMember, String clipStatusParamName) {
		JSONObject jsonMemberMedia = jsonClipMember.getJSONObject("media");
		if (jsonMemberMedia == null)
			debug("regenerateAndUpdateMetaclipStatus", "jsonMemberMedia null for member [" + jsonClipMember.getInteger("ID") + "] " + jsonClipMember.getString("name")	);
		else if (!jsonMemberMedia.containsKey("metadata") || jsonMemberMedia.getJSONObject("metadata") == null)
			debug("regenerateAndUpdateMetaclipStatus", "jsonMemberMedia no metadata for member [" + jsonClipMember.getInteger("ID") + "] " + jsonClipMember.getString("name"));
		else if (!jsonMemberMedia.getJSONObject("metadata").containsKey(clipStatusParamName))
			debug("regenerateAndUpdateMetaclipStatus", "jsonMemberMedia no " + clipStatusParamName + " in metadata for member [" + jsonClipMember.getInteger("ID") + "] " + jsonClipMember.getString("name"));
	}
	
	/*****************************
	 * Queue functionality
	 *****************************/
	
	/**
	 * DATA RECOVERY:
	 * Iterate clips and attempt to recover data for clips with lost / unknown archiving params (where file actually exists on archive)
	 * @param clipIterator ClipIterator
	 * @return result OperationResult
	 */
	public OperationResult recoverArchiveData(ClipIterator clipIterator, JSONObject overrides, Archive archive, String userName) {
		
		// Failures are collected per clip and never stop the loop; each clip ends as recovered, as
		// an error, or as neither for duplicates and clips that already have files.
		ArrayList<JobError> errors = new ArrayList<JobError>();
		int numClipsUpdated = 0;
		
		while (clipIterator.hasNext()) {
			JobError error = null;
			try {
				ServiceClip jobClip = clipIterator.next();
				if (jobClip.isClipNotFound()) {
					error = JobError.createClipNotFound(jobClip.getClipID(), jobClip.getMetaclipID(), jobClip.getClipName());
				} else if (jobClip.isClipExcluded()) {
					error = JobError.createClipExcluded(jobClip.getClipID(), jobClip.getMetaclipID(), jobClip.getClipName(), jobClip.getClipType().getData());
				} else {
					// Duplicates and clips reporting files are passed over silently, adding
					// neither an error nor a count.
					if (!jobClip.isClipDuplicate() && !jobClip.hasFiles()) {
						error = verifyMediaPathDataCanBeUpdated(jobClip);
						if (error == null) {
							debug("recoverArchiveData", "Recovering data for clip " + jobClip.getClipID() + " : " + jobClip.getClipName());
							recoverArchiveData(jobClip, overrides, archive, userName);
							numClipsUpdated++;
						}
					}
				}
			} catch (JobException jex) {
				// Errors use the iterator's underlying clip IDs, which exist even when next()
				// itself threw and no clip was returned.
				error = new JobError(jex.getCode(), jex.getMessage(), clipIterator.getUnderlyingClipID(), clipIterator.getUnderlyingMetaclipID());
			} catch (Throwable thr) {
				error = new JobError(JobError.ERROR_UNKNOWN, "Unexpected error: " + thr.getMessage(), clipIterator.getUnderlyingClipID(), clipIterator.getUnderlyingMetaclipID());
				thr.printStackTrace();
			}
			if (error != null) {
				debug("recoverArchiveData", "Cannot recover data for clip '" + clipIterator.getUnderlyingClipName() + 
											"' ["+ clipIterator.getUnderlyingClipID() +"]: " + error.getMessage());
				errors.add(error);
			}
		}
		
		// Success means at least one clip was recovered; matching and duplicate counts come from
		// everything the iterator visited, including skipped clips.
		OperationResult result = new OperationResult(numClipsUpdated > 0, numClipsUpdated, errors);
		result.setNumMatchingClips(clipIterator.getNumClipsVisited());
		result.setNumDuplicates(clipIterator.getNumDuplicateClipsVisited());
		
		return result;
	}
	   
	/**
	 * DATA RECOVERY:
	 * Attempt to recover data for clip
	 * @param jobClip
	 * @throws Exception if data could not be recovered
	 */
	protected void recoverArchiveData(ServiceClip jobClip, JSONObject overrides, Archive archive, String userName) throws Exception {
		
		// Every strategy below needs the archive, so an offline service fails the clip before any
		// parameters change.
		if (!serviceConfig.isOnline())
			throw new Exception("Service offline, cannot attempt to access file on archive");
		
		ArchiveParameters existingParams = (ArchiveParameters) jobClip.getParams();
		
		Map<Integer, String> objectMetadata = null;
		
		// First strategy: reinstate the parameters saved at the last successful archive and
		// confirm the object is on the archive; if so they are saved as they are and no further
		// probing happens.
		if (existingParams.hasLastArchivedParams()) {
			debug("recoverArchiveData", "Try re-instating last archived parameters for clip: " + jobClip.getClipName() + " [" + jobClip.getClipID() + "]");
			// The config's first account identifier, or an empty string when it has none, is
			// handed to the restore of last-archived values.
			Optional<String> migrationAccountIdentifier = getArchiveServiceConfig().getFirstAccountIdentifier();
			existingParams.restoreLastArchived(migrationAccountIdentifier.orElse(""));
			if (existingParams.getMissingParamsToFindOnArchive().isEmpty()) {
				// Lightweight directories are not looked up on the archive; a fixed one-entry map
				// is used in place of object metadata.
				objectMetadata = jobClip.getClipType().isLightweightDirectory() 
				? Collections.singletonMap(0, "Empty directory not on archive") 
						: archive.getObjectMetadata(jobClip);
			} else {
				debug("recoverArchiveData", "Missing params to check file on archive: " + existingParams.getMissingParamsToFindOnArchive());
			}
			// Found means a non-empty result with no METADATA_ERROR key, which carries the message
			// used in the not-found error below.
			if (objectMetadata != null && !objectMetadata.isEmpty() && !objectMetadata.containsKey(Archive.METADATA_ERROR)) {
				// restore last archived archiveParameters and proceed without re-running archive process:
				existingParams.addHistoryEntry("", userName, "Recovered archive data", "From last archived params");
				debug("recoverArchiveData", "Saving recovered archive data for: " + jobClip.getClipName() + " [" + jobClip.getClipID() + "]");
				updateClipMediaParameters(jobClip, new JobStatusUpdate(true));
				return;
			} else {
				debug("recoverArchiveData", "File not found on archive with existing params");
			}
		}
		
		// obtain user ID of owner of most recent archive job for this file (attribute to same user - may be 0):
		ArchiveJob completeArchiveJob = findLatestCompleteArchiveJobForClip(jobClip);
		int userId = completeArchiveJob != null ? completeArchiveJob.getUserId() : 0;
 
		// obtain media store mapped to service path for archives & generate a new set of parameters:
		MediaStore mediaStoreWithServicePath = findMediaStoreWithServicePathMatchingMediaPath(serviceConfig.getMediaStoreMappingName(), jobClip.getMediaPath());
		ServicePath servicePath = mediaStoreWithServicePath != null ? 
				mediaStoreWithServicePath.getServicePath(serviceConfig.getMediaStoreMappingName()) : 
					new ServicePath();
		debug("recoverArchiveData", "Service path = " + servicePath.toString());
		// A media store naming an account missing from the config is a hard error rather than a
		// fallback to defaults.
		if (mediaStoreWithServicePath != null && getArchiveServiceConfig().getAccount(servicePath.accountIdentifier) == null)
			throw new Exception("Account '" + servicePath.accountIdentifier + "' not found, from Media Store service path '" + servicePath.path + "'");
		ArchiveParameters newParams = getArchiveServiceConfig().createArchiveParameters(servicePath);
		
		// create a copy or move job depending on whether file path exists or not:
		String clipJobType = jobClip.pathValidAndFileExists() ? "Copy" : "Move";
		ClipBackupJob backupJob = new ClipBackupJob(clipJobType, getArchiveServiceConfig(), newParams, jobClip, userId);
		// Re-read from the job's clip so every later change lands on the parameters that clip
		// holds.
		newParams = (ArchiveParameters) backupJob.getClip().getParams();  
		
		// retain archive context params and existing params where possible:
		if (!existingParams.getBatchId().isEmpty())
			newParams.setBatchId(existingParams.getBatchId());
		if (!existingParams.getMediaFilePath().isEmpty())
			newParams.setMediaFilePath(existingParams.getMediaFilePath());
		
		// Recovery continues unless all three fail: the clip has no archive status, no batch ID
		// was kept, and the location mapping is batchMirror. E.g. batchMirror with neither a
		// status nor a batch ID throws ERROR_MISSING_BATCH_ID.
		if ((jobClip.getArchiveStatus() != null && !jobClip.getArchiveStatus().isEmpty()) ||
				!newParams.getBatchId().isEmpty() || 
						!getArchiveServiceConfig().getLocationMapping().equals("batchMirror")) {
		
			// attempt to recover other data from archive status if present:
			if (jobClip.getArchiveStatus() != null && !jobClip.getArchiveStatus().isEmpty() && 
														jobClip.getArchiveStatus().contains(serviceConfig.getName())) {
				debug("recoverArchiveData", "Attempting to recover data from source media archive status: " + jobClip.getArchiveStatus());
				newParams.updateFromClipArchiveStatus(serviceConfig.getName(), jobClip.getArchiveStatus());
			} else 
				debug("recoverArchiveData", "Service name '" + serviceConfig.getName() + "' not found in source media archive status: " + jobClip.getArchiveStatus());
			
			// attempt to recover other data from job if present:
			debug("recoverArchiveData", "Attempting to recover data from complete archive job: " + (completeArchiveJob != null ? completeArchiveJob.getId() : "none"));
			newParams.updateFromCompleteArchiveJob(completeArchiveJob);  // do not overwrite values already set
			
			// apply any archive parameter overrides to ensure that we attempt to find file in the correct location:
			getArchiveServiceConfig().applyOverrides(newParams, overrides);
			
			// generate archive key if not set (to find file on archive):
			if (newParams.getObjectId().isEmpty() || overrides.containsKey("archiveLocation")) { 
				debug("recoverArchiveData", "Generating archive key from paths (& override if applicable)");
				String archiveKey = generateArchiveKey(backupJob.getClip(), mediaStoreWithServicePath, overrides);
				newParams.setObjectId(archiveKey);
			}
			
			debug("recoverArchiveData", "Recovered archive key = " + newParams.getObjectId());
			
			// The archive lookup receives the clip, so the new parameters go on it first;
			// existingParams are put back if nothing is found.
			jobClip.setParams(newParams);
			
			// check if file (still) exists on archive:
			if (newParams.getMissingParamsToFindOnArchive().isEmpty()) {
				objectMetadata = jobClip.getClipType().isLightweightDirectory() 
										? Collections.singletonMap(0, "Empty directory not on archive") 
										: archive.getObjectMetadata(jobClip);
			} else {
				debug("recoverArchiveData", "Missing params to check file on archive: " + existingParams.getMissingParamsToFindOnArchive());
			}
			
			// Third strategy: try each archive location extracted from the clip's history, keyed
			// by date, stopping at the first one found; every attempt updates the same newParams,
			// so later tries start from values left by earlier ones.
			if (objectMetadata == null || objectMetadata.isEmpty() || objectMetadata.containsKey(Archive.METADATA_ERROR)) {
				debug("recoverArchiveData", "Could not recover archive data (failed to find file on archive) for: " + jobClip.getClipName() + "[" + jobClip.getClipID() + "]");
				debug("recoverArchiveData", "Archive parameters used to find file: " + newParams.toMap().toString());
				Map<String, String> datesToLocations = existingParams.extractArchiveLocationsFromHistory();
				if (!datesToLocations.isEmpty())
					debug("recoverArchiveData", "Attempting to recover data using locations from archive history");
				for (Map.Entry<String, String> dateToLocation : datesToLocations.entrySet()) {
					debug("recoverArchiveData", "Trying archive location from " + dateToLocation.getKey() + ": " + dateToLocation.getValue());
					newParams.updateFromArchiveStatusElements(serviceConfig.getName(), "", dateToLocation.getValue(), dateToLocation.getKey());
					if (newParams.getMissingParamsToFindOnArchive().isEmpty()) {
						jobClip.setParams(newParams);
						objectMetadata = jobClip.getClipType().isLightweightDirectory() 
								? Collections.singletonMap(0, "Empty directory not on archive") 
										: archive.getObjectMetadata(jobClip);
								if (objectMetadata != null && !objectMetadata.isEmpty() && !objectMetadata.containsKey(Archive.METADATA_ERROR))
									break;
					}	
				}
			}
			// On success the old history and an archive count above 1 are carried over, a recovery
			// entry is added, and the parameters are saved as last-archived, the values
			// createRestoreJob later reinstates.
			if (objectMetadata != null && !objectMetadata.isEmpty() && !objectMetadata.containsKey(Archive.METADATA_ERROR)) {
				JSONObject existingParamsJsonHistory = existingParams.getHistoryJSON();
				if (existingParams.getNumArchives() > 1)
					newParams.setNumArchives(existingParams.getNumArchives());
				if (!existingParamsJsonHistory.isEmpty())
					newParams.setHistoryJSON(existingParams.getHistoryJSON());
				newParams.addHistoryEntry("", userName, "Recovered archive data", "");
				newParams.setLocation(newParams.getLocation());
				newParams.saveLastArchived();
				debug("recoverArchiveData", "Saving recovered archive data for: " + jobClip.getClipName() + " [" + jobClip.getClipID() + "]");
				updateClipMediaParameters(jobClip, new JobStatusUpdate(true));
				return;
			}
			
			jobClip.setParams(existingParams);  // could not recover archive data, restore existing params
			
			String errMsg = "Failed to find file on archive for: '" + jobClip.getClipName() + "'";
			// The archive's own error text, when one came back, is appended to the not-found
			// message.
			errMsg += (objectMetadata != null && objectMetadata.containsKey(Archive.METADATA_ERROR)) ? " - " + objectMetadata.get(Archive.METADATA_ERROR) : "";
			throw new JobException(errMsg, ArchiveError.ERROR_FILE_NOT_FOUND_ON_ARCHIVE);
		
		} else 
			throw new JobException("Location mapping is batch mirror: need batch id or source media archive status to recover: '" + jobClip.getClipName() + "'", ArchiveError.ERROR_MISSING_BATCH_ID);
	}	
	
	/**
	 * Add a list of archive jobs for the specified action, defined by a list of clips.
	 * @param jobType String
	 * @param clipIterator ClipIterator
	 * @param overrides JSONObject of overrides
	 * @return OperationResult
	 * @throws Exception Exception
	 */
	public OperationResult scheduleBackup(String jobType, int userId, String userName, ClipIterator clipIterator, JSONObject overrides) throws Exception {
		
		// batchNos holds the current batch number per bulk identifier and parentJobs the parent
		// for each "identifier-batchNo" key; together they split children into parents of at most
		// getMaxFilesPerJob files.
		Map<String, Integer> batchNos = new HashMap<String, Integer>(); 
		Map<String, BulkJobData> parentJobs = new HashMap<String, BulkJobData>();
		ArrayList<Job> jobs = new ArrayList<Job>();
		int numFiles = 0;
		// One batch ID, derived from the current time, stamps every job created in this call.
		String batchId = Util.generateBatchId(Calendar.getInstance().getTime());
		ArrayList<JobError> errors = new ArrayList<JobError>();
		
		while (clipIterator.hasNext()) {
			
			ServiceClip jobClip = null;
			JobError error = null;
			try {
				jobClip = clipIterator.next();
				if (jobClip.isClipNotFound()) {
					error = JobError.createClipNotFound(jobClip.getClipID(), jobClip.getMetaclipID(), jobClip.getClipName());
				} else if (jobClip.isClipExcluded()) {
					error = JobError.createClipExcluded(jobClip.getClipID(), jobClip.getMetaclipID(), jobClip.getClipName(), jobClip.getClipType().getData());
				} else {
					if (!jobClip.isClipDuplicate() && !jobClip.hasFiles()) {
						// Pending jobs are compared against the clip-level job type derived from
						// jobType, not against the bulk job name itself.
						error = verifyMediaPathCanBeArchived(ArchiveJob.getClipJobType(jobType), jobClip);
						if (error == null) {
							debug("scheduleBackup", "Adding job for clip " + jobClip.getClipID() + " : " + jobClip.getClipName());
							ClipBackupJob job = createBackupJob(jobType, jobClip, overrides, userId, batchId);
							// The metaclip media path is recorded on the job only when the clip
							// has a non-empty one.
							if (jobClip.getMetaclipMediaPath() != null && !jobClip.getMetaclipMediaPath().isEmpty())
								job.setDataMetaclipMediaPath(jobClip.getMetaclipMediaPath());
							if (jobType.equals("Bulk copy") || jobType.equals("Bulk move")) {
								ArchiveParameters archiveParameters = (ArchiveParameters) job.getClip().getParams();
								String bulkJobIdentifier = archiveParameters.getIdentifierForBulkJob();
								if (!batchNos.containsKey(bulkJobIdentifier))
									batchNos.put(bulkJobIdentifier, 1);
								int bulkJobBatchNo = batchNos.get(bulkJobIdentifier);
								String  bulkJobBatchIdentifier = bulkJobIdentifier + "-" + bulkJobBatchNo;
								// A new parent is created and queued, not ready to run, before its
								// first child, so every child can reference an existing parent ID.
								if (!parentJobs.containsKey(bulkJobBatchIdentifier)) {
									BulkBackupJob parentJob = createBulkBackupJob(jobType, userId);
									parentJob.setDataAccountIdentifier(archiveParameters.getAccountIdentifier());
									BulkJobData bulkJobData = new BulkJobData(parentJob, job);
									parentJobs.put(bulkJobBatchIdentifier, bulkJobData);
									jobs.add(parentJob);
								}
								job.setParent(parentJobs.get(bulkJobBatchIdentifier).job);
								parentJobs.get(bulkJobBatchIdentifier).numFiles++;
								// File size defaults to 0 when the job data lacks it, so such a
								// child adds nothing to the parent's total.
								parentJobs.get(bulkJobBatchIdentifier).fileSize += job.getJobData().getLong("File size", 0);
								// E.g. with a maximum of 100, the 100th child bumps the batch
								// number to 2, so the 101st child finds no parent for
								// "identifier-2" and creates one; a maximum of 0 or less never
								// splits.
								if (serviceConfig.getMaxFilesPerJob() > 0 && parentJobs.get(bulkJobBatchIdentifier).numFiles == serviceConfig.getMaxFilesPerJob()) {
									bulkJobBatchNo = bulkJobBatchNo + 1;
									batchNos.put(bulkJobIdentifier, bulkJobBatchNo);
								}
							}
							// Children are queued only after setParent, so they carry their
							// parent's ID when added.
							addJob(job);
							jobs.add(job);
							numFiles++;
							info("Queued " + (job.getParentJobId() != null ? "child " : "") + jobType + " job [" + job.getId() + "] " + job.getDescription());
						}
					}
				}
			} catch (JobException jex) {
				error = new JobError(jex.getCode(), jex.getMessage(), clipIterator.getUnderlyingClipID(), clipIterator.getUnderlyingMetaclipID());
			} catch (Throwable thr) {
				thr.printStackTrace();
				error = new JobError(JobError.ERROR_UNKNOWN, "Unexpected error: " + thr.getMessage(), clipIterator.getUnderlyingClipID(), clipIterator.getUnderlyingMetaclipID());
			}
			if (error != null) {
				errors.add(error);
				info("Cannot queue " + jobType + " job for clip '" + clipIterator.getUnderlyingClipName() +
											"' ["+ clipIterator.getUnderlyingClipID() +"] : " + error.getMessage());
				// only record the failure in history for found clips with a media path:
				if (jobClip != null && !jobClip.isClipNotFound() && !jobClip.isMissingMediaPath()) {
					ArchiveParameters archiveParameters = (ArchiveParameters) jobClip.getParams();
					// Records the failure, including whether it was a skip, in the clip's history
					// and writes only the history field, leaving status unchanged.
					archiveParameters.addQueueFailedEntryToHistory(jobType, userName, error.isSkipped(), error.getMessage());
					updateMediaMetadata(jobClip, archiveParameters.getHistoryJSONAsMap(), JobStatusUpdate.NO_CHANGE);
				}
			}
		} 
		
		// Parents are finalised only after all children are queued: the description is built from
		// the first child's clip and the file count, the total size is stored, then the parent is
		// marked ready to run.
		for (BulkJobData bulkJobData : parentJobs.values()) {
			BulkArchiveJob parentJob = bulkJobData.job;
			parentJob.updateDescription(bulkJobData.firstChild.getClip(), bulkJobData.numFiles);
			parentJob.getJobData().put("File size", Long.valueOf(bulkJobData.fileSize));
			updateBulkJobReadyToRun(parentJob);
			debug("scheduleBackup", "Parent job configured, status = " + parentJob.getStatusCode() + " : " + parentJob.getStatus());
			info("Queued bulk job [" + parentJob.getId() + "] " + parentJob.getDescription());
		}
		
		// Success if any job, parent or child, was created; numFiles counts clip jobs only.
		OperationResult result = new OperationResult(!jobs.isEmpty(), jobs, numFiles, errors);
		result.setNumMatchingClips(clipIterator.getNumClipsVisited());
		result.setNumDuplicates(clipIterator.getNumDuplicateClipsVisited());
		
		return result;
	}	
	
	/**
	 * Builds one clip backup job without queueing it: fresh parameters from the matching service
	 * path, history and last-archived data kept from the clip, this run's batch ID, overrides,
	 * then the archive key and job data derived from the service config.
	 */
	private ClipBackupJob createBackupJob(String jobType, ServiceClip jobClip, JSONObject overrides, int userId, String batchId) throws Exception {
		
		debug("createBackupJob", jobType + " " + jobClip.getClipName());
		
		// With excludeArchivedFromArchive set to "yes", an already archived clip throws a skip
		// error that scheduleBackup records as that clip's queue failure.
		if (((ArchiveServiceConfig) serviceConfig).getExcludeArchivedFromArchive().equals("yes") && 
								((ArchiveParameters) jobClip.getParams()).isArchived()) {
			throw new JobException("Warning: skipping '" + jobClip.getClipName() + "', file archived.", ArchiveError.ERROR_SKIPPED_AS_FILE_ARCHIVED);
		}
		
		String clipJobType = ArchiveJob.getClipJobType(jobType);

		// obtain media store service path for archive & generate new parameters:
		MediaStore mediaStoreWithServicePath = findMediaStoreWithServicePathMatchingMediaPath(serviceConfig.getMediaStoreMappingName(), jobClip.getMediaPath());
		ServicePath servicePath = mediaStoreWithServicePath != null ? 
				mediaStoreWithServicePath.getServicePath(serviceConfig.getMediaStoreMappingName()) : 
					new ServicePath();
		debug("createBackupJob", "Service path = " + servicePath.toString());
		if (mediaStoreWithServicePath != null && getArchiveServiceConfig().getAccount(servicePath.accountIdentifier) == null)
			throw new Exception("Account '" + servicePath.accountIdentifier + "' not found, from Media Store service path '" + servicePath.path + "'");
		ArchiveParameters newParams = getArchiveServiceConfig().createArchiveParameters(servicePath);

		// re-instate history so that not losing this information: 
		ArchiveParameters existingArchiveParams = (ArchiveParameters) jobClip.getParams();
		if (existingArchiveParams != null) {
			newParams.setMediaFilePath(existingArchiveParams.getMediaFilePath());
			newParams.setHistory(existingArchiveParams.getHistory());
			// A failure copying the JSON history is printed and ignored, so the job is still
			// created with the plain history.
			try {
				newParams.setHistoryJSON(existingArchiveParams.getHistoryJSON());
			} catch (Exception ex) {
				ex.printStackTrace();  // not critical, continue
			}
			newParams.setNumArchives(existingArchiveParams.getNumArchives());
			if (existingArchiveParams.hasLastArchivedParams())
				newParams.setLastArchivedParams(existingArchiveParams.getLastArchivedParams());
		}
		// The batch ID always comes from this scheduling run, never from the clip's earlier
		// parameters.
		newParams.setBatchId(batchId);
		
		// apply any archive parameter overrides so that we generate the correct archive key:
		getArchiveServiceConfig().applyOverrides(newParams, overrides);
		
		// create job and add to queue:
		ClipBackupJob backupJob = new ClipBackupJob(clipJobType, getArchiveServiceConfig(), newParams, jobClip, userId);
		// generate the archive key (and object ID) for the job:
		String archiveKey = generateArchiveKey(backupJob.getClip(), mediaStoreWithServicePath, overrides);
		backupJob.getClip().getParams().setObjectId(archiveKey);	
				
		// configure job data (derived from service configuration):
		backupJob.getJobData().putAll(getArchiveServiceConfig().getJobData(jobType, newParams.getAccountIdentifier(),  overrides));
		
		return backupJob;
	}
	
	/**
	 * The archiveLocation override becomes the key prefix; media-store derivation is tried first,
	 * and the config's own generateArchiveKey runs only when that yields null.
	 */
	String generateArchiveKey(ServiceClip jobClip, MediaStore mediaStoreWithServicePath, JSONObject overrides) throws Exception {
		ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig)serviceConfig;
		// obtain prefix string (if any) specified in user interface:
		String objectKeyPrefix = overrides.containsKey("archiveLocation") ? overrides.getString("archiveLocation") : "";
		String archiveKey = generateArchiveKeyUsingMediaStores(jobClip.getMediaPath(), mediaStoreWithServicePath, 
				objectKeyPrefix, archiveServiceConfig.getLocationMapping());
		if (archiveKey == null) 
			archiveKey = archiveServiceConfig.generateArchiveKey(jobClip, objectKeyPrefix);
		return archiveKey;
	}

	/**
	 * Returns null when no media store rule applies, which tells generateArchiveKey to fall back
	 * to the service config.
	 */
	public String generateArchiveKeyUsingMediaStores(String mediaPath, MediaStore mediaStoreWithServicePath, String objectKeyPrefix, String locationMapping) throws Exception {
		
		String archiveKey = null;
		
		if (mediaStoreWithServicePath != null) {  // add base media store path and service path folder (if any)
			
			String mediaStorePath = mediaStoreWithServicePath.getHiresPathMatchingMediaPath(mediaPath);
			// The +1 drops the separator after the store path; backslashes then become slashes and
			// each "//" pair becomes "/". E.g. /Volumes/Media/Show/ep1.mov under store path
			// /Volumes/Media gives "Show/ep1.mov".
			archiveKey = mediaPath.substring(mediaStorePath.length() + 1);
			archiveKey = archiveKey.replace("\\", "/");
			archiveKey = archiveKey.replace("//", "/");
			
			ServicePath servicePath = mediaStoreWithServicePath.getServicePath(serviceConfig.getMediaStoreMappingName());
			
			// A non-empty prefix replaces the service folder rather than adding to it: with folder
			// "archive" the key above becomes "archive/Show/ep1.mov", but a prefix "proj" gives
			// "proj/Show/ep1.mov".
			if (!objectKeyPrefix.isEmpty())  // override entire path below media store path (INCLUDING key prefix):
				archiveKey = objectKeyPrefix + "/" + archiveKey;
			else if (servicePath.folderPath != null)  // no override, add service path (if any) before path relative to media store:
				archiveKey = servicePath.folderPath + "/" + archiveKey;
			
		} else if (locationMapping.startsWith("mediaStore") && objectKeyPrefix.isEmpty()) {
		
			// derive location from matching media store:
			MediaStore mediaStore = findMediaStoreMatchingMediaPath(mediaPath);
			// Without a service-path store, mediaStore mappings with no override take the relative
			// path from any matching store; other mappings, an override, or no matching store
			// leave the key null.
			if (mediaStore != null) {
				String mediaStorePath = mediaStore.getHiresPathMatchingMediaPath(mediaPath);
				archiveKey = mediaPath.substring(mediaStorePath.length() + 1);
				archiveKey = archiveKey.replace("\\", "/");
				archiveKey = archiveKey.replace("//", "/");
				// mediaStoreAbsolute also prefixes the store name, e.g. "Media/Show/ep1.mov" for a
				// store named Media.
				if (locationMapping.equals("mediaStoreAbsolute"))
					archiveKey = mediaStore.getName() + "/" + archiveKey;
			}
		}
		
		return archiveKey;	
	}

	/**
	 * The parent is queued straight away with ready-to-run set to false, holding it until
	 * scheduleBackup has attached its children and calls updateBulkJobReadyToRun.
	 */
	private BulkBackupJob createBulkBackupJob(String jobType, int userId) throws Exception {
		// create parent job:
		debug("scheduleBackup", "Adding parent job");
		BulkBackupJob parentJob = new BulkBackupJob(jobType, getArchiveServiceConfig(), userId);
		parentJob.isReadyToRun(false, "Bulk job incomplete, adding child jobs");
		addJob(parentJob);
		debug("scheduleBackup", "Added parent job ID = " + parentJob.getId());
		return parentJob;
	}
	
	/**
	 * Add a list of restore jobs for the specified action, defined by a list of clips.
	 * @param jobType String
	 * @param clipIterator ClipIterator
	 * @param overrides JSONObject of overrides
	 * @return OperationResult
	 * @throws Exception Exception
	 */
	public OperationResult scheduleRestore(String jobType, int userId, String userName, ClipIterator clipIterator, JSONObject overrides, Archive archive) throws Exception {
		
		// Same grouping into capped bulk parents as scheduleBackup, with "Bulk restore" as the
		// only bulk type and no batch ID.
		Map<String, Integer> batchNos = new HashMap<String, Integer>(); 
		Map<String, BulkJobData> parentJobs = new HashMap<String, BulkJobData>();
		ArrayList<JobError> errors = new ArrayList<JobError>();
		ArrayList<Job> jobs = new ArrayList<Job>();
		int numFiles = 0;
		
		while (clipIterator.hasNext()) {
			
			ServiceClip jobClip = null;
			JobError error = null;
			try {
				jobClip = clipIterator.next();
				if (jobClip.isClipNotFound()) {
					error = JobError.createClipNotFound(jobClip.getClipID(), jobClip.getMetaclipID(), jobClip.getClipName());
				} else if (jobClip.isClipExcluded()) {
					error = JobError.createClipExcluded(jobClip.getClipID(), jobClip.getMetaclipID(), jobClip.getClipName(), jobClip.getClipType().getData());
				} else {
					if (!jobClip.isClipDuplicate() && !jobClip.hasFiles()) {
						// Recovery runs before validation, so a clip with no recorded archive can
						// gain parameters and then pass the not-archived check.
						error = attemptRecoverIfNotArchived(jobClip, overrides, archive, userName);
						if (error == null)
							error = verifyMediaPathCanBeRestored(jobClip);
						if (error == null) {
							debug("scheduleRestore", "Adding job for clip " + jobClip.getClipID() + " : " + jobClip.getClipName());
							ClipRestoreJob job = createRestoreJob(jobClip, userId, overrides);
							if (jobClip.getMetaclipMediaPath() != null && !jobClip.getMetaclipMediaPath().isEmpty())
								job.setDataMetaclipMediaPath(jobClip.getMetaclipMediaPath());
							// The bulk identifier comes from the restore job's own parameters, so
							// children restored from different accounts or locations land under
							// different parents.
							if (jobType.equals("Bulk restore")) {
								ArchiveParameters archiveParameters = (ArchiveParameters) job.getClip().getParams();
								String bulkJobIdentifier = archiveParameters.getIdentifierForBulkJob();
								if (!batchNos.containsKey(bulkJobIdentifier))
									batchNos.put(bulkJobIdentifier, 1);
								int bulkJobBatchNo = batchNos.get(bulkJobIdentifier);
								String bulkJobBatchIdentifier = bulkJobIdentifier + "-" + bulkJobBatchNo;
								if (!parentJobs.containsKey(bulkJobBatchIdentifier)) {
									BulkRestoreJob parentJob = createBulkRestoreJob(userId);
									parentJob.setDataAccountIdentifier(archiveParameters.getAccountIdentifier());
									BulkJobData bulkJobData = new BulkJobData(parentJob, job);
									parentJobs.put(bulkJobBatchIdentifier, bulkJobData);
									jobs.add(parentJob);
								}
								job.setParent(parentJobs.get(bulkJobBatchIdentifier).job);
								parentJobs.get(bulkJobBatchIdentifier).numFiles++;
								parentJobs.get(bulkJobBatchIdentifier).fileSize += job.getJobData().getLong("File size", 0);
								if (serviceConfig.getMaxFilesPerJob() > 0 && parentJobs.get(bulkJobBatchIdentifier).numFiles == serviceConfig.getMaxFilesPerJob()) {
									bulkJobBatchNo = bulkJobBatchNo + 1;
									batchNos.put(bulkJobIdentifier, bulkJobBatchNo);
								}
							}
							addJob(job);
							jobs.add(job);
							numFiles++;
							info("Queued " + (job.getParentJobId() != null ? "child " : "") + "restore job [" + job.getId() + "] " + job.getDescription());
						}
					}
				}
			} catch (JobException jex) {
				error = new JobError(jex.getCode(), jex.getMessage(), clipIterator.getUnderlyingClipID(), clipIterator.getUnderlyingMetaclipID());
			} catch (Throwable thr) {
				error = new JobError(JobError.ERROR_UNKNOWN, "Unexpected error: " + thr.getMessage(), clipIterator.getUnderlyingClipID(), clipIterator.getUnderlyingMetaclipID());
				thr.printStackTrace();
			}
			if (error != null) {
				errors.add(error);
				info("Cannot queue restore job for clip '" + clipIterator.getUnderlyingClipName() + 
											"' ["+ clipIterator.getUnderlyingClipID() +"] - " + error.getMessage());
				if (jobClip != null && !jobClip.isClipNotFound() && !jobClip.isMissingMediaPath()) {
					ArchiveParameters archiveParameters = (ArchiveParameters) jobClip.getParams();
					archiveParameters.addQueueFailedEntryToHistory(jobType, userName, error.isSkipped(), error.getMessage());
					updateMediaMetadata(jobClip, archiveParameters.getHistoryJSONAsMap(), JobStatusUpdate.NO_CHANGE);
				}
			}
		}
		
		for (BulkJobData bulkJobData : parentJobs.values()) {
			BulkArchiveJob parentJob = bulkJobData.job;
			parentJob.updateDescription(bulkJobData.firstChild.getClip(), bulkJobData.numFiles);
			parentJob.getJobData().put("File size", Long.valueOf(bulkJobData.fileSize));
			updateBulkJobReadyToRun(parentJob);
			debug("scheduleRestore", "Parent job configured, status = " + parentJob.getStatusCode() + " : " + parentJob.getStatus());
			info("Queued bulk job [" + parentJob.getId() + "] " + parentJob.getDescription());
		}

		OperationResult result = new OperationResult(!jobs.isEmpty(), jobs, numFiles, errors);
		result.setNumMatchingClips(clipIterator.getNumClipsVisited());
		result.setNumDuplicates(clipIterator.getNumDuplicateClipsVisited());

		return result;
	}	
	
	/**
	 * Recovery runs only when enabled in the config or by the "Recover on restore" override, and
	 * only for clips with zero archives; a failed recovery throws and the caller records it as
	 * that clip's error.
	 */
	private JobError attemptRecoverIfNotArchived(ServiceClip jobClip, JSONObject overrides, Archive archive, String userName) throws Exception {
		JobError error = null;
		boolean recoverOnRestore = getArchiveServiceConfig().getRecoverOnRestore().equals("yes") ||
				(overrides.containsKey("Recover on restore") && overrides.get("Recover on restore").equals("yes") );
		if (recoverOnRestore && ((ArchiveParameters) jobClip.getParams()).getNumArchives() == 0) {
			error = verifyMediaPathDataCanBeUpdated(jobClip);
			if (error == null && !jobClip.hasFiles()) {
				debug("recoverArchiveData", "Recovering data for clip " + jobClip.getClipID() + " : " + jobClip.getClipName());
				recoverArchiveData(jobClip, overrides, archive, userName);
			}
		} 
		return error;
	}
	
	/**
	 * Gives a restore a writable target: fills a missing restore location from the job data
	 * override or the default rules, then remaps an unwritable location to another writable hires
	 * path of the same media store, writing metadata only if something changed.
	 */
	void updateRestoreLocationToWritablePath(ServiceClip clip, JSONObject jobData) throws Exception {
		
		ArchiveParameters archiveParams = (ArchiveParameters) clip.getParams();
		
		boolean updateMetadata = false;
		if (archiveParams.getRestoreLocation().isEmpty()) {
			// restore location not set, recover it:
			debug("updateRestoreLocationToWritablePath", "Empty restore location, attempting to recover for: " + clip.getClipName());
			// A present override key wins even when its value is empty.
			String restoreLocation = jobData.containsKey("Restore Location Override") ? jobData.getString("Restore Location Override", "") : 
				getRestoreLocation(clip, new JSONObject());
			archiveParams.setRestoreLocation(restoreLocation);
			debug("updateRestoreLocationToWritablePath", "Recovered restore location is: " + restoreLocation);
			updateMetadata = true;
		}
		// Runs on the recovered location too, so a location filled in above is also checked.
		if (!Util.pathIsWritable(archiveParams.getRestoreLocation())) {
			debug("updateRestoreLocationToWritablePath", "Restore location is not writable: " + archiveParams.getRestoreLocation());
			String writableRestoreLocation = getWritablePath(archiveParams.getRestoreLocation());
			if (writableRestoreLocation.isEmpty()) {
				// With no writable remapping the clip's metadata is left as is and the restore
				// cannot proceed.
				throw new JobException("Restore location is not (mappable to) a writable path: " + archiveParams.getRestoreLocation(), ArchiveError.ERROR_INVALID_RESTORE_LOCATION);
			} else {
				debug("updateRestoreLocationToWritablePath", "Updating restore location for '" + clip.getClipName() + "' to writable path: " + writableRestoreLocation);
				archiveParams.setRestoreLocation(writableRestoreLocation);
				updateMetadata = true;
			}
		} else
			debug("updateRestoreLocationToWritablePath", "Restore location IS writable: " + archiveParams.getRestoreLocation());
		
		if (updateMetadata) {
			updateMediaMetadata(clip, archiveParams.getRestoreLocationAsMap(), JobStatusUpdate.NO_CHANGE);
		}
	}
	
	/**
	 * Restore parameters are built from the clip's last-archived values; when the config has
	 * exactly one account, that account replaces whatever the parameters held.
	 */
	private ClipRestoreJob createRestoreJob(ServiceClip jobClip, int userId, JSONObject overrides) throws Exception {
		
		// restore last archived parameters to ensure we retain expected parameters & obtain an up to date archive key:
		ArchiveParameters existingParams = (ArchiveParameters) jobClip.getParams();
		Optional<String> firstAccountIdentifier = getArchiveServiceConfig().getFirstAccountIdentifier();
		existingParams.restoreLastArchived(firstAccountIdentifier.orElse(""));
		ArchiveParameters newParams = (ArchiveParameters) serviceConfig.createServiceMediaParameters();
		newParams.setParamsForRestore(existingParams);  // generate restore parameters & retain history
		// getAccounts().size() == 1 together with a present first identifier means the single
		// configured account is used for every restore.
		if (serviceConfig.getAccounts().size() == 1 && firstAccountIdentifier.isPresent())
			newParams.setAccountIdentifier(firstAccountIdentifier.get());
		
		getArchiveServiceConfig().applyOverrides(newParams, overrides);  // apply any overrides
		ClipRestoreJob restoreJob = new ClipRestoreJob(getArchiveServiceConfig(), newParams, jobClip, userId);
		String restoreLocation = getRestoreLocation(jobClip, overrides);   // apply override for restore path if any
		newParams = (ArchiveParameters) restoreJob.getClip().getParams();
		newParams.setRestoreLocation(restoreLocation);
		
		// Both checks throw JobExceptions that scheduleRestore records as the clip's error: an
		// existing file is a skip when excludeExistingFromRestore is "yes", and a file changed
		// since archiving always blocks.
		if (((ArchiveServiceConfig) serviceConfig).getExcludeExistingFromRestore().equals("yes") && newParams.restoreLocationExists())
			throw new JobException("Warning: skipping '" + restoreJob.getClip().getClipName() + "', file exists.", JobError.ERROR_SKIPPED_AS_FILE_EXISTS);
		
		if (newParams.isRestoreLocationUpdatedSinceArchive())
			throw new JobException(restoreJob.getClip().getClipName() + " file at restore location has been updated since last archive. Move or delete to force restore.", 
											JobError.ERROR_MEDIA_FILE_UPDATED);
		
		restoreJob.getJobData().putAll(getArchiveServiceConfig().getJobData("Restore", newParams.getAccountIdentifier(), overrides));
		
		// Only a non-empty restore location override is recorded on the job.
		if (overrides.containsKey("restoreLocation") && !overrides.getString("restoreLocation").isEmpty())
			restoreJob.setDataRestoreLocationOverride(restoreLocation);
		
		return restoreJob;
	}
	
	/**
	 * The base path is the clip's media path when restoreToMediaPath is "yes", else the recorded
	 * media file path with the media path as fallback when that is empty; getOverriddenPath then
	 * applies any override.
	 */
	private String getRestoreLocation(ServiceClip jobClip, JSONObject overrides) throws Exception {
		String locationOverride = overrides.containsKey("restoreLocation") ? overrides.getString("restoreLocation") : "";
		String mediaFilePath = jobClip.getParams().getMediaFilePath();
		if (mediaFilePath == null || mediaFilePath.isEmpty())
			mediaFilePath = jobClip.getMediaPath();
		String restorePath = getArchiveServiceConfig().getRestoreToMediaPath().equals("yes") ? jobClip.getMediaPath() : mediaFilePath;
		debug("getRestoreLocation", "restore path = '" + restorePath + "', restore location override = '" + locationOverride + "'");
		return getOverriddenPath(restorePath, locationOverride);
	}

	private BulkRestoreJob createBulkRestoreJob(int userId) throws Exception {
		// create parent job:
		debug("scheduleRestore", "Adding parent job");
		BulkRestoreJob parentJob = new BulkRestoreJob(getArchiveServiceConfig(), userId);
		parentJob.isReadyToRun(false, "Bulk job incomplete, adding child jobs");
		addJob(parentJob);
		debug("scheduleRestore", "Added parent job ID = " + parentJob.getId());
		return parentJob;
	}


	/******************************
	 * Validation methods
	 ******************************/

	private JobError verifyMediaPathCanBeArchived(String jobType, ServiceClip clip) throws Exception {
		
		// The latest job for the clip decides conflicts; complete or failed jobs never block.
		ArchiveJob currentClipArchiveJob = (ArchiveJob) findLatestJobForClip(clip);
		JobError error = null;
		
		// Checks run in order and the first hit wins: missing media path, offline archive path,
		// then an outstanding job.
		if (clip.isMissingMediaPath()) {
			error = JobError.createClipMissingMediaPath(clip.getClipID(), clip.getMetaclipID(), clip.getClipName());
		} else if (((ArchiveParameters) clip.getParams()).isArchivePathOffline()) {
			String mediaFilePath = clip.getParams().getMediaFilePath();
			if (mediaFilePath.isEmpty())
				mediaFilePath = clip.getMediaPath();
			info(clip.getClipName() + " is offline - mapped physical media not found: " + mediaFilePath);
			error = new JobError(JobError.ERROR_MEDIA_FILE_OFFLINE, clip.getClipName() + " is offline - mapped physical media not found:\n" + 
											"     " + mediaFilePath,
											clip.getClipID(), clip.getMetaclipID());	
		} else if (currentClipArchiveJob != null && 
						currentClipArchiveJob.getStatusCode() != Job.STATUS_CODE_COMPLETE &&
						currentClipArchiveJob.getStatusCode() != Job.STATUS_CODE_FAILED) {
			
			if (isPendingJobRunningInactive(currentClipArchiveJob, "verifyMediaPathCanBeArchived"))
				return null;
			
			if (isPendingJobParentNotPending(currentClipArchiveJob, "verifyMediaPathCanBeArchived"))
				return null;
			
			// The same type already pending gives a skip, any other type an outstanding-job error.
			// E.g. requesting Copy while a Copy is queued skips; while a Restore is queued it
			// errors.
			int errorCode = currentClipArchiveJob.getJobType().equals(jobType) ? JobError.ERROR_SKIPPED_AS_JOB_PENDING : JobError.ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB;
			String errorMsg = errorCode == JobError.ERROR_SKIPPED_AS_JOB_PENDING ? 
										"Warning: skipping '" + clip.getClipName() + "', " + jobType.toLowerCase() + " already pending" :
										clip.getClipName() + " has outstanding job: " + currentClipArchiveJob.getStatus() + " ["+ currentClipArchiveJob.getId() + "]: ";
			error = new JobError(errorCode, errorMsg, clip.getClipID(), clip.getMetaclipID());
			
		}
		
		return error;
	}
	
	private JobError verifyMediaPathCanBeRestored(ServiceClip clip) throws Exception {
		
		// Mirrors verifyMediaPathCanBeArchived, adding deleted and never-archived checks before
		// the pending-job check.
		ArchiveJob currentClipArchiveJob = (ArchiveJob) findLatestJobForClip(clip);
		JobError error = null;
		
		if (clip.isMissingMediaPath()) {
			error = JobError.createClipMissingMediaPath(clip.getClipID(), clip.getMetaclipID(), clip.getClipName());
		} else if (((ArchiveParameters) clip.getParams()).isDeleted()) {
			error = new JobError(ArchiveError.ERROR_MEDIA_FILE_DELETED_FROM_ARCHIVE, clip.getClipName() + " deleted from archive", clip.getClipID(), clip.getMetaclipID());
		} else if (((ArchiveParameters) clip.getParams()).getNumArchives() == 0) {
			error = new JobError(ArchiveError.ERROR_MEDIA_FILE_NOT_ARCHIVED, clip.getClipName() + " has not been archived", clip.getClipID(), clip.getMetaclipID());
		}  else if (currentClipArchiveJob != null && 
									currentClipArchiveJob.getStatusCode() != Job.STATUS_CODE_COMPLETE &&
									currentClipArchiveJob.getStatusCode() != Job.STATUS_CODE_FAILED) {
			
			if (isPendingJobRunningInactive(currentClipArchiveJob, "verifyMediaPathCanBeRestored"))
				return null;
			
			if (isPendingJobParentNotPending(currentClipArchiveJob, "verifyMediaPathCanBeRestored"))
				return null;
			
			int errorCode = currentClipArchiveJob.getJobType().equals("Restore")  ? JobError.ERROR_SKIPPED_AS_JOB_PENDING : JobError.ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB;
			String errorMsg = errorCode == JobError.ERROR_SKIPPED_AS_JOB_PENDING ? 
					   "Warning: skipping '" + clip.getClipName() + "', restore already pending" :
					   clip.getClipName() + " has outstanding job: " + currentClipArchiveJob.getStatus() + " ["+ currentClipArchiveJob.getId() + "]";
			error = new JobError(errorCode, errorMsg, clip.getClipID(), clip.getMetaclipID());
		} 
		
		return error;
	}
	
	/*
	 * Validation for general (non-queue) recovery uses: outstanding jobs are ignored only if their
	 * parent is not pending or they have not been updated within the inactive job timeout.
	 */
	private JobError verifyMediaPathDataCanBeUpdated(ServiceClip clip) throws Exception {
		
		ArchiveJob currentClipArchiveJob = (ArchiveJob) findLatestJobForClip(clip);
		JobError error = null;
		// Outstanding jobs block only while recently updated: with a one-hour timeout, a queued
		// job updated 30 minutes ago blocks, while one updated two hours ago does not.
		long now = System.currentTimeMillis();
		
		if (clip.isMissingMediaPath()) {
			error = JobError.createClipMissingMediaPath(clip.getClipID(), clip.getMetaclipID(), clip.getClipName());
		} else if (((ArchiveParameters) clip.getParams()).isDeleted()) {
			error = new JobError(ArchiveError.ERROR_MEDIA_FILE_DELETED_FROM_ARCHIVE, clip.getClipName() + " deleted from archive", clip.getClipID(), clip.getMetaclipID());
		}  else if (currentClipArchiveJob != null && 
				currentClipArchiveJob.getStatusCode() != Job.STATUS_CODE_COMPLETE &&
				currentClipArchiveJob.getStatusCode() != Job.STATUS_CODE_FAILED && 
				!isPendingJobParentNotPending(currentClipArchiveJob, "verifyMediaPathDataCanBeUpdated") &&
				currentClipArchiveJob.getDateLastUpdated() > (now - serviceConfig.getInactiveJobTimeout())) {

			int errorCode = JobError.ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB;
			String errorMsg = clip.getClipName() + " has outstanding job: " + currentClipArchiveJob.getStatus() + " ["+ currentClipArchiveJob.getId() + "]";
			error = new JobError(errorCode, errorMsg, clip.getClipID(), clip.getMetaclipID());
		} 

		return error;
	}

	/**
	 * Only RUNNING jobs qualify; queued or waiting jobs are not ignored here however long they
	 * have sat.
	 */
	private boolean isPendingJobRunningInactive(ArchiveJob job, String context) {
		int inactiveJobTimeout = getArchiveServiceConfig().getInactiveJobTimeout();
		if (job.getStatusCode() == Job.STATUS_CODE_RUNNING && job.hasBeenInactiveFor(inactiveJobTimeout)) {
			debug(context, "Ignoring pending job as inactive for over " + Util.formatDuration(inactiveJobTimeout) + ": [" + job.getId() + "] " + job.getDescription());
			return true;
		}
		return false;
	}
	
	public boolean isPendingJobParentNotPending(Job job, String context) {
		if (job.isPending() && !isParentJobPending(job)) {
			debug(context, "Ignoring pending job as parent not pending: [" + job.getId() + "] " + job.getDescription());
			return true;
		}
		return false;
	}
	
	/**
	 * A null parent, whether the job has no parent ID or the lookup failed, counts as not pending.
	 */
	public boolean isParentJobPending(Job childJob) {
		Job parentJob = getParentJob(childJob);
		return parentJob != null && parentJob.isPending();
	}
	
	/**
	 * Lookup errors are logged and return null instead of propagating.
	 */
	private Job getParentJob(Job job) {
		if (job.getParentJobId() != null) {
			try {
				return findJobById(job.getParentJobId());
			} catch (Exception ex) {
				// log but return null:
				debug("getParentJob", "Error retrieving parent job [" + job.getParentJobId() + "]: " + ex.getMessage() + " [" + ex.getClass().getSimpleName() + "]");
			}
		}
		return null;
	}

	/*******************************************************
	 * MediaStore methods (for generating archive keys etc)
	 *******************************************************/
	
	private JSONArray jsonMediaStores = null;
	
	/**
	 * Clear the cached media stores so that they are read again on next use.
	 */
	public void resetMediaStores() {
		jsonMediaStores = null;
	}
	
	/**
	 * Obtain a path which overrides the first path matched in a media store by a path generated from the initial file path and the overridden path.
	 * If there is no overridden path, then the original, matched path is returned.
	 * @param filePath String
	 * @param pathOverride String
	 * @return overriddenPath String
	 * @throws Exception Exception
	 */
	String getOverriddenPath(String filePath, String pathOverride) throws Exception {
		
		String overriddenPath;

		// An empty override returns the file path unchanged; otherwise the store root matched by
		// the path is swapped for the override.
		if (!pathOverride.isEmpty()) {
			MediaStore mediaStore = findMediaStoreMatchingMediaPath(filePath);
			String pathMatchingMediaPath = mediaStore != null ? mediaStore.getHiresPathMatchingMediaPath(filePath) : "";
			if (!pathMatchingMediaPath.isEmpty()) {
				debug("getOverriddenPath", "Replacing path root (" + filePath + ", " + pathMatchingMediaPath + ", " + pathOverride + ")");
				overriddenPath = Util.replacePathRoot(filePath, pathMatchingMediaPath, pathOverride);
			} else {
				debug("getOverriddenPath", "Using path override as target directory");
				// With no matching store the override is used as a target folder and only the file
				// name is kept. E.g. /Media/Show/ep1.mov with override /Restore gives
				// /Restore/ep1.mov; C:\Media\ep1.mov with D:\Restore gives D:\Restore\ep1.mov.
				String overridePathSeparator = pathOverride.startsWith("/") ? "/" : "\\";
				String mediaPathSeparator = filePath.startsWith("/") ? "/" : "\\";
				overriddenPath = pathOverride + overridePathSeparator + filePath.substring(filePath.lastIndexOf(mediaPathSeparator) + 1);
			}
		} else {
			debug("getOverriddenPath", "No override, defaulting to initial file path");
			overriddenPath = filePath;
		}
		
		debug("getOverriddenPath", "overriddenPath = " + overriddenPath);

		return overriddenPath;
	}
	
	/**
	 * Map file path to writable path if the file path is not in a writable location.
	 * @param filePath
	 * @return writable path
	 * @throws Exception Exception
	 */
	public String getWritablePath(String filePath) throws Exception {
		
		String writablePath = "";
		
		// An empty result means no writable mapping exists; updateRestoreLocationToWritablePath
		// treats that as a failure.
		if (Util.pathIsWritable(filePath)) {
			writablePath = filePath;
		} else {
			MediaStore mediaStore = findMediaStoreMatchingMediaPath(filePath);
			String pathRootMatchingMediaPath = mediaStore != null ? mediaStore.getHiresPathMatchingMediaPath(filePath) : "";
			// Remapping needs a matching store with a non-empty matching root; otherwise the path
			// stays unmapped and the result is empty.
			if (mediaStore != null && !pathRootMatchingMediaPath.isEmpty()) {
				String[] excludedPaths = new String[]{pathRootMatchingMediaPath};
				String writablePathRoot = mediaStore.getWritableHiresPathExcluding(excludedPaths);  // we don't want to remap to same unwritable path
				if (!writablePathRoot.isEmpty())
					writablePath = Util.replacePathRoot(filePath, pathRootMatchingMediaPath, writablePathRoot);
			}
		}

		return writablePath;
	}
	
	/**
	 * Obtain the media store configured for high resolution files which matches the specified path.
	 * @param filePath String file path
	 * @return media store MediaStore
	 * @throws Exception Exception
	 */
	public MediaStore findMediaStoreMatchingMediaPath(String filePath) throws Exception {
			
		// Stores are fetched on first use and cached for the life of this context; a null response
		// leaves the cache empty, so the next call fetches again.
		if (jsonMediaStores == null)
			jsonMediaStores = catDVapi.getMediaStores();
		if (jsonMediaStores != null) {	
			for (int storeIndex = 0; storeIndex < jsonMediaStores.size(); storeIndex++) {
				MediaStore mediaStore = new MediaStore(jsonMediaStores.getJsonObject(storeIndex), serviceConfig.getServiceLog());
				// The first store in the order returned whose hires paths match wins; a new
				// MediaStore wrapper is built for each entry on every search.
				if (mediaStore.hasHiresPathMatchingMediaPath(filePath))
					return mediaStore;
			}
		}
		
		return null;
	}
	
	/**
	 * Obtain the media store configured for high resolution files which matches the specified path and has a service path for the specified service.
	 * @param serviceName String service name
	 * @param filePath String file path
	 * @return media store MediaStore
	 * @throws Exception Exception
	 */
	public MediaStore findMediaStoreWithServicePathMatchingMediaPath(String serviceName, String filePath) throws Exception {
		debug("findMediaStoreWithServicePathMatchingMediaPath", serviceName + ", " + filePath);
		if (jsonMediaStores == null) {
			jsonMediaStores = catDVapi.getMediaStores();
		}
		if (jsonMediaStores != null) {	
			for (int storeIndex = 0; storeIndex < jsonMediaStores.size(); storeIndex++) {
				MediaStore mediaStore = new MediaStore(jsonMediaStores.getJsonObject(storeIndex), serviceConfig.getServiceLog());
				// Both conditions must hold in the same store; a store matching the path but
				// lacking a service path for this mapping is passed over.
				if (mediaStore.hasHiresPathMatchingMediaPath(filePath) && 
						mediaStore.hasServicePath(serviceName)) {
					return mediaStore;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The newest complete Move and Copy jobs are compared by ID, the higher ID counting as later.
	 * E.g. Move 40 and Copy 52 returns the Copy job; with neither, null.
	 */
	private ArchiveJob findLatestCompleteArchiveJobForClip(ServiceClip jobClip) throws Exception {
		Job completeMoveJob = findLatestCompleteJobForClip(getArchiveServiceConfig().getType(), "Move", jobClip.getClipID(), jobClip.getMemberIndex());
		Job completeCopyJob = findLatestCompleteJobForClip(getArchiveServiceConfig().getType(), "Copy", jobClip.getClipID(), jobClip.getMemberIndex());
		Job completeArchiveJob = null;
		if (completeMoveJob != null && completeCopyJob != null)
			completeArchiveJob = completeMoveJob.getId() > completeCopyJob.getId() ? completeMoveJob : completeCopyJob;
		else if (completeMoveJob != null)
			completeArchiveJob = completeMoveJob;
		else if (completeCopyJob != null)
			completeArchiveJob = completeCopyJob;
		return (ArchiveJob) completeArchiveJob;
	}
	
	/**
	 * Tags every message with this class name for the shared logger.
	 */
	private void debug(String methodName, String message) {
		debug("ArchiveJobContext", methodName, message);
	}
}
