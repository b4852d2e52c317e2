package telvabex.plugins.archive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.job.Job;
import telvabex.plugins.service.ServiceMediaParameters;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * The archive state of one media file, kept as clip media metadata under
 * "telvabex.catdv.archive.<archiveType>.<name>". Besides the service params it tracks the account,
 * location, archive count, dates, deleted / purged flags, restore location, and a snapshot of the
 * params at the last successful archive (lastArchivedParams) used to recover them.
 */
public class ArchiveParameters extends ServiceMediaParameters {

	private static final String METADATA_PREFIX = "telvabex.catdv.archive";

	private static final String PARAM_ACCOUNT_IDENTIFIER = "accountIdentifier";
	private static final String PARAM_LOCATION = "location";
	private static final String PARAM_NUM_ARCHIVES = "numArchives";
	private static final String PARAM_DATE_LAST_ARCHIVED = "dateLastArchived";
	private static final String PARAM_DATE_LAST_RESTORED = "dateLastRestored";
	private static final String PARAM_RESTORE_LOCATION = "restoreLocation";
	private static final String PARAM_DELETED = "deleted";
	private static final String PARAM_PURGED = "purged";
	private static final String PARAM_PURGE_ERROR = "purgeError";
	private static final String PARAM_LAST_ARCHIVED_PARAMS = "lastArchivedParams";

	// Params never part of the last archived snapshot
	private static final List<String> NOT_IN_SNAPSHOT = Arrays.asList("history", "historyJson", PARAM_LAST_ARCHIVED_PARAMS);

	// Params carried from the archived file's params into restore params
	private static final String[] RESTORE_PARAMS = { "archiveKey", PARAM_LOCATION, PARAM_NUM_ARCHIVES, PARAM_DATE_LAST_ARCHIVED,
			"batchID", "mediaFilePath", "history", "historyJson", PARAM_LAST_ARCHIVED_PARAMS, PARAM_DELETED, PARAM_PURGED };

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// "Archived [<status>] to '<service>[ / <grouping>]' (<location>) at <date>" or "Linked to ..."
	private static final Pattern CLIP_ARCHIVE_STATUS = Pattern.compile("^(?:Archived \\[(.*)\\]|Linked) to '([^']*?)(?: / ([^']*))?' \\((.*)\\) at (.*)$");

	// "Copy complete to <location>" or "Move complete to <location>"
	private static final Pattern ARCHIVE_COMPLETE_UPDATE = Pattern.compile("^(?:Copy|Move) complete to (.+)$");

	public ArchiveParameters(String archiveType) {
		super(METADATA_PREFIX, archiveType);
	}

	/**
	 * Copies this archive type's entries from params (e.g. a clip's media metadata).
	 */
	public ArchiveParameters(String archiveType, Map<String, String> params) {
		super(METADATA_PREFIX, archiveType, params);
	}

	private String get(String name) {
		return getString(getParamName(name), "");
	}

	private void set(String name, String value) {
		params.put(getParamName(name), value);
	}

	public String getAccountIdentifier() {
		return get(PARAM_ACCOUNT_IDENTIFIER);
	}

	public void setAccountIdentifier(String accountIdentifier) {
		set(PARAM_ACCOUNT_IDENTIFIER, accountIdentifier);
	}

	public int getNumArchives() {
		try {
			return Integer.parseInt(get(PARAM_NUM_ARCHIVES).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	public void setNumArchives(int numArchives) {
		set(PARAM_NUM_ARCHIVES, Integer.toString(numArchives));
	}

	public String getDateLastArchived() {
		return get(PARAM_DATE_LAST_ARCHIVED);
	}

	public void setDateLastArchived(String dateLastArchived) {
		set(PARAM_DATE_LAST_ARCHIVED, dateLastArchived);
	}

	/**
	 * @return the date last archived (local time) in millis, or 0 if unset or unparseable
	 */
	public long getDateLastArchivedInMillis() {
		String dateLastArchived = getDateLastArchived();
		if (dateLastArchived.isEmpty()) {
			return 0;
		}
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(dateLastArchived).getTime();
		} catch (ParseException ex) {
			return 0;
		}
	}

	public void setDateLastRestored(String dateLastRestored) {
		set(PARAM_DATE_LAST_RESTORED, dateLastRestored);
	}

	/**
	 * The archive location of the file, "<serviceType>://<account>/[<grouping>/]<key>", or the
	 * service type while there is no key. Subclasses give their own form.
	 */
	public String getLocation() {
		String objectId = getObjectId();
		if (objectId.isEmpty()) {
			return getServiceType();
		}
		return getServiceType() + "://" + getAccountIdentifier() + "/" + (!getGrouping().isEmpty() ? getGrouping() + "/" : "") + objectId;
	}

	public void setLocation(String location) {
		set(PARAM_LOCATION, location);
	}

	public String getRestoreLocation() {
		return get(PARAM_RESTORE_LOCATION);
	}

	public void setRestoreLocation(String restoreLocation) {
		set(PARAM_RESTORE_LOCATION, restoreLocation);
	}

	/**
	 * @return the restore location alone, under its full key
	 */
	public Map<String, String> getRestoreLocationAsMap() {
		Map<String, String> restoreLocationMap = new HashMap<>();
		restoreLocationMap.put(getParamName(PARAM_RESTORE_LOCATION), getRestoreLocation());
		return restoreLocationMap;
	}

	public boolean isDeleted() {
		return Boolean.parseBoolean(get(PARAM_DELETED));
	}

	public void isDeleted(boolean deleted) {
		set(PARAM_DELETED, Boolean.toString(deleted));
	}

	public boolean isPurged() {
		return Boolean.parseBoolean(get(PARAM_PURGED));
	}

	public void isPurged(boolean purged) {
		set(PARAM_PURGED, Boolean.toString(purged));
	}

	public void setPurgeError(String purgeError) {
		set(PARAM_PURGE_ERROR, purgeError);
	}

	/**
	 * @return true if archived at least once and not since deleted from the archive
	 */
	public boolean isArchived() {
		return getNumArchives() > 0 && !isDeleted();
	}

	/**
	 * @return true if the media file path is set but no file exists there (an invalid path counts
	 *         as offline)
	 */
	public boolean isArchivePathOffline() {
		String mediaFilePath = getMediaFilePath();
		if (mediaFilePath.isEmpty()) {
			return false;
		}
		try {
			return !Files.exists(Paths.get(mediaFilePath));
		} catch (InvalidPathException ex) {
			return true;
		}
	}

	public boolean restoreLocationExists() {
		String restoreLocation = getRestoreLocation();
		if (restoreLocation.isEmpty()) {
			return false;
		}
		try {
			return Files.exists(Paths.get(restoreLocation));
		} catch (InvalidPathException ex) {
			return false;
		}
	}

	/**
	 * @return true if a file at the restore location was modified after the date last archived
	 *         (false if either is unknown)
	 */
	public boolean isRestoreLocationUpdatedSinceArchive() {
		long dateLastArchived = getDateLastArchivedInMillis();
		if (dateLastArchived <= 0 || !restoreLocationExists()) {
			return false;
		}
		return new File(getRestoreLocation()).lastModified() > dateLastArchived;
	}

	// ---------------------------------------------------------------------------
	// Last archived snapshot

	public boolean hasLastArchivedParams() {
		return !getLastArchivedParams().isEmpty();
	}

	/**
	 * @return the snapshot as JSON text ({full key: value}), or "" if none
	 */
	public String getLastArchivedParams() {
		return get(PARAM_LAST_ARCHIVED_PARAMS);
	}

	public void setLastArchivedParams(String lastArchivedParams) {
		set(PARAM_LAST_ARCHIVED_PARAMS, lastArchivedParams);
	}

	/**
	 * Saves a snapshot of all params except the histories, to be reinstated by restoreLastArchived.
	 * @return the snapshot (full keys)
	 */
	public Map<String, String> saveLastArchived() {
		String keyPrefix = getParamName("");
		Map<String, String> snapshot = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String name = entry.getKey().startsWith(keyPrefix) ? entry.getKey().substring(keyPrefix.length()) : entry.getKey();
			if (!NOT_IN_SNAPSHOT.contains(name)) {
				snapshot.put(entry.getKey(), entry.getValue());
			}
		}

		JSONObject jsonSnapshot = new JSONObject();
		jsonSnapshot.putAll(snapshot);
		setLastArchivedParams(JSON.stringify(jsonSnapshot));

		return snapshot;
	}

	/**
	 * Puts the snapshot values back (other params and the histories are kept). If neither holds an
	 * account, the given one (e.g. the first account of the service) is used.
	 */
	public void restoreLastArchived(String defaultAccountIdentifier) {
		if (hasLastArchivedParams()) {
			try {
				Object snapshot = JSON.parse(getLastArchivedParams());
				if (snapshot instanceof JSONObject) {
					for (String key : ((JSONObject) snapshot).getMemberNames()) {
						if (key.startsWith(getParamName(""))) {
							params.put(key, ((JSONObject) snapshot).getString(key));
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (getAccountIdentifier().isEmpty() && defaultAccountIdentifier != null && !defaultAccountIdentifier.isEmpty()) {
			setAccountIdentifier(defaultAccountIdentifier);
		}
	}

	/**
	 * Takes over from the params of the archived file what a restore needs: key, account, location,
	 * archive count and date, batch, media path, histories, snapshot and flags.
	 */
	public void setParamsForRestore(ArchiveParameters paramsIn) {
		for (String name : RESTORE_PARAMS) {
			String value = paramsIn.params.get(paramsIn.getParamName(name));
			if (value != null) {
				set(name, value);
			}
		}
		if (!paramsIn.getAccountIdentifier().isEmpty()) {
			setAccountIdentifier(paramsIn.getAccountIdentifier());
		}
	}

	/**
	 * An identifier for grouping jobs in the archive monitoring panel
	 */
	public String getIdentifierForBulkJob() {
		return getAccountIdentifier();
	}

	/**
	 * @return names of the params needed to find the file on the archive that are empty
	 */
	public List<String> getMissingParamsToFindOnArchive() {
		List<String> missing = new ArrayList<>();
		if (getObjectId().isEmpty()) {
			missing.add("archiveKey");
		}
		return missing;
	}

	// ---------------------------------------------------------------------------
	// Clip archive status and recovery

	/**
	 * The source media archive status, e.g. "Archived [Copy complete] to 'Service / group'
	 * (location) at 2021-07-08 09:59:46". The bracket holds the job status for statusCode, or the
	 * current status when statusCode is 0 (as for a purge). A file not yet archived gives
	 * "<status> to 'Service'".
	 */
	public String generateClipArchiveStatus(String jobType, int statusCode) {
		String status = statusCode > 0 ? Job.JobHelper.getDefaultStatusDescription(jobType, statusCode) : getStatus();
		String serviceName = !getServiceName().isEmpty() ? getServiceName() : getServiceType();
		String destination = "'" + serviceName + (!getGrouping().isEmpty() ? " / " + getGrouping() : "") + "'";

		if (getNumArchives() == 0) {
			return status + " to " + destination;
		}
		String archived = status.startsWith("Linked") ? "Linked" : "Archived [" + status + "]";
		return archived + " to " + destination + " (" + getLocation() + ") at " + getDateLastArchived();
	}

	/**
	 * Recovers params from a source media archive status (see generateClipArchiveStatus) written
	 * by the named service; other text is ignored.
	 */
	public void updateFromClipArchiveStatus(String serviceName, String archiveStatus) {
		if (archiveStatus == null) {
			return;
		}
		Matcher matcher = CLIP_ARCHIVE_STATUS.matcher(archiveStatus.trim());
		if (!matcher.matches() || !matcher.group(2).equals(serviceName)) {
			return;
		}

		if (matcher.group(1) != null && !matcher.group(1).isEmpty()) {
			setStatus(matcher.group(1));
		}
		updateFromArchiveStatusElements(serviceName, matcher.group(3) != null ? matcher.group(3) : "", matcher.group(4), matcher.group(5));
	}

	/**
	 * Takes the key from a location (getLocation form, or a URL "scheme://host/[grouping/]key"),
	 * and the date last archived; the file then counts as archived at least once.
	 */
	public void updateFromArchiveStatusElements(String serviceName, String grouping, String location, String date) {
		if (!getServiceName().isEmpty() && !getServiceName().equals(serviceName)) {
			return;
		}

		int schemeEnd = location.indexOf("://");
		if (schemeEnd != -1) {
			String key = location.substring(schemeEnd + 3);
			key = key.indexOf('/') != -1 ? key.substring(key.indexOf('/') + 1) : "";
			while (key.startsWith("/")) {
				key = key.substring(1);
			}
			String group = grouping != null && !grouping.isEmpty() ? grouping : getGrouping();
			if (!group.isEmpty() && key.startsWith(group + "/")) {
				key = key.substring(group.length() + 1);
			}
			if (!key.isEmpty()) {
				setObjectId(key);
			}
		}
		setDateLastArchived(date);

		if (getNumArchives() == 0) {
			setNumArchives(1);
		}
	}

	/**
	 * Recovers params from the latest complete archive job of the file (null: nothing to do). The
	 * date last archived is taken from the job only if not already known.
	 */
	public void updateFromCompleteArchiveJob(ArchiveJob job) {
		if (job == null) {
			return;
		}

		setJobId(job.getId());
		if (job.getParentJobId() != null) {
			setParentJobId(job.getParentJobId());
		} else {
			params.remove(getParamName("parentJobId"));
		}
		setStatus(job.getStatus());
		if (getDateLastArchived().isEmpty()) {
			setDateLastArchived(new SimpleDateFormat(DATE_FORMAT).format(job.getDateLastUpdated()));
		}
		if (getNumArchives() == 0) {
			setNumArchives(1);
		}
	}

	/**
	 * @return date of each "Copy/Move complete to <location>" history entry mapped to the location,
	 *         newest first
	 */
	public Map<String, String> extractArchiveLocationsFromHistory() throws Exception {
		Map<String, String> datesToLocations = new LinkedHashMap<>();

		JSONArray entries = getHistoryJSON().getJSONArray("entries");
		if (entries != null) {
			for (int i = 0; i < entries.size(); i++) {
				JSONObject entry = entries.getJsonObject(i);
				Matcher matcher = entry != null ? ARCHIVE_COMPLETE_UPDATE.matcher(entry.getString("Update", "")) : null;
				if (matcher != null && matcher.matches()) {
					datesToLocations.put(entry.getString("Date", ""), matcher.group(1));
				}
			}
		}

		return datesToLocations;
	}

	// ---------------------------------------------------------------------------
	// History entries

	/**
	 * E.g. "Bulk copy failed to queue" / "Bulk copy skipped", with the message as the error.
	 */
	public void addQueueFailedEntryToHistory(String jobType, String userName, boolean skipped, String message) {
		addHistoryEntry("", userName, jobType + (skipped ? " skipped" : " failed to queue"), message);
	}

	/**
	 * "Purged media" / "Purged proxy"; purging the media marks the file purged.
	 */
	public void addPurgeEntryToHistory(String userName, String fileType) {
		addHistoryEntry("", userName, "Purged " + fileType, "");
		if (fileType.equals("media")) {
			isPurged(true);
		}
	}

	/**
	 * "Purge media failed" with the message; code 103 (file deleted, its empty directories not)
	 * gives "Purge media incomplete" and still marks the media purged.
	 */
	public void addPurgeEntryToHistory(String userName, String fileType, int code, String message) {
		boolean incomplete = code == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED;
		addHistoryEntry("", userName, "Purge " + fileType + (incomplete ? " incomplete" : " failed"), message);
		if (incomplete && fileType.equals("media")) {
			isPurged(true);
		}
	}

	/**
	 * Code 0: "Deleted from archive", otherwise "Delete from archive failed" with the message.
	 */
	public void addDeleteEntryToHistory(String userName, int code, String message) {
		addHistoryEntry("", userName, code == 0 ? "Deleted from archive" : "Delete from archive failed", code == 0 ? "" : message);
	}

	// ---------------------------------------------------------------------------
	// Field definitions for the service panel

	@Override
	public List<JSONObject> getFieldDefinitionValues() {
		String serviceName = getServiceName();
		List<JSONObject> fieldDefinitions = super.getFieldDefinitionValues();
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_ACCOUNT_IDENTIFIER), "Account", serviceName + " account identifier", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_LOCATION), "Location", serviceName + " archive location", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_NUM_ARCHIVES), "Number of Archives", serviceName + " number of archives", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_DATE_LAST_ARCHIVED), "Date Last Archived", serviceName + " date last archived", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_DATE_LAST_RESTORED), "Date Last Restored", serviceName + " date last restored", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_RESTORE_LOCATION), "Restore Location", serviceName + " restore location", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_DELETED), "Deleted", serviceName + " deleted from archive", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_PURGED), "Purged", serviceName + " media purged", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_PURGE_ERROR), "Purge Error", serviceName + " purge error", "text"));
		fieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_LAST_ARCHIVED_PARAMS), "Last Archived", serviceName + " parameters when last archived", "text"));
		return fieldDefinitions;
	}

	@Override
	public String[] getFieldNamesExcludedFromServicePanel() {
		return new String[] { getParamName("batchID"), getParamName("userId"), getParamName("mediaFilePath"), getParamName("history"),
				getParamName(PARAM_LAST_ARCHIVED_PARAMS), getParamName(PARAM_PURGED) };
	}
}
