/*
 * Runs the Archiware P5 command-line client as a child process to manage archive plans, archive
 * and restore selections, volumes and jobs, and parses what it prints. Nearly every method builds
 * one command string and passes it to execCommand. execCommand starts the client, adding the
 * session's connection string when there is one, and waits up to the configured timeout. It then
 * returns stdout as lines, or asks the client for its last error and throws ServiceException. A
 * caller typically creates a selection, adds entries and submits it, then polls the resulting
 * job's status, completion, report and XML ticket. Two static flags affect every instance: one is
 * read from a system property at class load and one can be set at runtime.
 */
package telvabex.plugins.archive.archiware;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Platform;

/**
 * An instance holds only the command path, timeout, session and log, and each command it sends
 * starts its own client process.
 */
public class NSDChat {
	public static NSDChat createNSDChat(String cmdPath, int timeoutSeconds, NSDChatSession session, ServiceLog serviceLog) {
		return new NSDChat(cmdPath, timeoutSeconds, session, serviceLog);
	}
	
	/**
	 * Job status values the client can print; both spellings of canceled are listed so either form
	 * can be matched.
	 */
	static final String JOB_STATUS_STARTED = "started";
	static final String JOB_STATUS_STOPPED = "stopped";
	static final String JOB_STATUS_UNKNOWN = "unknown";
	static final String JOB_STATUS_SCHEDULED = "scheduled";
	static final String JOB_STATUS_PENDING = "pending"; 
	static final String JOB_STATUS_RUNNING = "running";
	static final String JOB_STATUS_CANCELED_US = "canceled";
	static final String JOB_STATUS_CANCELED_UK = "cancelled";
	static final String JOB_STATUS_COMPLETED = "completed";
	static final String JOB_STATUS_TERMINATED = "terminated";
	
	/**
	 * Values the job completion command can print.
	 */
	static final String JOB_COMPLETION_SUCCESS = "success";
	static final String JOB_COMPLETION_WARNING = "warning";
	static final String JOB_COMPLETION_EXCEPTION = "exception";
	static final String JOB_COMPLETION_FAILURE = "failure";
	
	private static final String DEFAULT_CMD_WINDOWS = "C:\\Program Files\\ARCHIWARE\\Data_Lifecycle_Management_Suite\\bin\\nsdchat.exe";
	private static final String DEFAULT_CMD_UNIX = "/usr/local/aw/bin/nsdchat";
	/**
	 * System property whose value "yes" switches alwaysRestoreToDefaultPath on.
	 */
	private static final String PROPERTY_ALWAYS_RESTORE_TO_DEFAULT_PATH = "catdv.archiware_archive.always_restore_to_default_path";
	
	/**
	 * When true, addFileToRestoreSelection never passes a target path with a restore entry.
	 */
	private static boolean alwaysRestoreToDefaultPath = false;
	/**
	 * While true, execCommand kills every command and reports a timeout; being static, it applies
	 * to all instances in the JVM at once.
	 */
	private static boolean simulateOffline = false;
	
	static {
		// Read once when the class loads, so a later change to the property has no effect; only
		// the exact value "yes" enables the flag, and any other value or no value leaves it false.
		if (System.getProperty(PROPERTY_ALWAYS_RESTORE_TO_DEFAULT_PATH) != null) {
			if (System.getProperty(PROPERTY_ALWAYS_RESTORE_TO_DEFAULT_PATH).equals("yes")) {
				alwaysRestoreToDefaultPath = true;
			}
		}
	}

	private String nsdChatCmd;
	/**
	 * Seconds execCommand waits for each client process before killing it.
	 */
	private int timeout;
	/**
	 * May be null, in which case commands run without the -s connection argument.
	 */
	private NSDChatSession session;
	private ServiceLog serviceLog = null;
	private static final long MULTIPLIER_KB = 1024;
	private static final long MULTIPLIER_MB = 1024 * 1024;
	private static final long MULTIPLIER_GB = 1024 * 1024 * 1024;
	/**
	 * The long literal keeps this product in long arithmetic, because 2^40 would overflow int; the
	 * GB value, 2^30, still fits in int.
	 */
	private static final long MULTIPLIER_TB = 1024L * 1024 * 1024 * 1024;

	/**
	 * Picks the client binary's default install location for the host OS.
	 */
	static String getDefaultChatCmd() {
		return Platform.isWindows() ? DEFAULT_CMD_WINDOWS : DEFAULT_CMD_UNIX;
	}
	
	public NSDChat(String nsdChatCmd, int timeout, NSDChatSession session, ServiceLog serviceLog) {
		this.nsdChatCmd = nsdChatCmd;
		this.timeout = timeout;
		this.session = session;
		this.serviceLog = serviceLog;
		debug("NSDChat", "NSDChat initialised with session ID = " + (session != null ? session.getSessionID() : "none"));
	}
	
	public static void setSimulateOffline(boolean simulateOffline) {
		NSDChat.simulateOffline = simulateOffline;
	}
	
	public static boolean getSimulateOffline() {
		return NSDChat.simulateOffline;
	}

	/**
	 * Does nothing, since no process or stream stays open between commands.
	 */
	void close() {
	}

	/**
	 * Joins all output lines with ". " into one message; execCommand does not raise an error when
	 * the geterror command itself fails, so the result may be an empty string.
	 */
	String getError() throws ServiceException {
		List<String> output = execCommand("geterror");
		return String.join(". ", output.toArray(new String[0])).trim();
	}

	/**
	 * Sends three srvinfo queries and uses the first line of each; any exception, including an
	 * empty output, is swallowed and then nothing is logged.
	 */
	public void logP5ServerInfo(String accountIdentifier) {
		try {
			final StringBuilder info = new StringBuilder("Archiware P5 details for account '");
			info.append(accountIdentifier);
			info.append("': OS = ");
			List<String> output = execCommand("srvinfo platform");
			info.append(output.get(0));
			info.append(", version = ");
			output = execCommand("srvinfo lexxvers");
			info.append(output.get(0));
			info.append(", dir = ");
			output = execCommand("srvinfo home");
			info.append(output.get(0));
			this.serviceLog.info(info.toString());
		} catch (Exception ex) {
			// Non-fatal
		}
	}

	/**
	 * The client prints the names on one space-separated line; execListCommand splits that line
	 * and turns "<empty>" into an empty list.
	 */
	List<String> getPlanNames() throws ServiceException {
		return execListCommand("ArchivePlan names");
	}

	boolean isPlanDisabled(String plan) throws ServiceException {
		// The client prints "1" for a disabled plan, and any other first line counts as enabled.
		List<String> output = execCommand("ArchivePlan " + plan + " disabled");
		return output.get(0).equals("1") ? true : false;
	}

	String getPlanIndex(String plan) throws ServiceException {
		// "<empty>" means no index database is assigned; it is returned as "" so callers can test
		// it with isEmpty.
		List<String> output = execCommand("ArchivePlan " + plan + " database");
		return output.get(0).equals("<empty>") ? "" : output.get(0);
	}

	private String getPlanPool(String plan) throws ServiceException {
		List<String> output = execCommand("ArchivePlan " + plan + " pool");
		return output.get(0).equals("<empty>") ? "" : output.get(0);
	}

	private List<String> getUserDefinedKeys(String indexName) throws ServiceException {
		return execListCommand("ArchiveIndex " + indexName + " keys");
	}
	
	private void addUserDefinedKey(String indexName, String key) throws ServiceException {
		execCommand("ArchiveIndex " + indexName + " addkey " + key + " C");
		debug("addUserDefinedKey", "Added key " + key + " to index " + indexName);
	}
	
	/**
	 * Fetches the index's existing keys once, before the loop, and adds only the required keys not
	 * already present; it throws when the plan has no index database, before any key is touched.
	 */
	void addUserDefinedKeys(String plan, String[] requiredUserKeys) throws ServiceException {
		final String indexName = getPlanIndex(plan);
		if (indexName.isEmpty()) {
			throw new ServiceException("No archive index database has been set for plan " + plan);
		}
		List<String> userKeys = getUserDefinedKeys(indexName);
		for (String requiredUserKey : requiredUserKeys) {
			if (!userKeys.contains(requiredUserKey)) {
				addUserDefinedKey(indexName, requiredUserKey);
			}
		}
	}

	public Map<String, String> getObjectMetadata(String handle) throws ServiceException {
		// Only the first output line is parsed, as key-value pairs in the format read by
		// parseAWMetadata.
		List<String> output = execCommand("ArchiveEntry  " + handle + " meta");
		final Map<String,String> awMetadata = parseAWMetadata(output.get(0));
		return awMetadata;
	}
	
	String createArchiveSelection(String client, String plan, String indexRoot) throws ServiceException {
		String command = "ArchiveSelection create " + client + " " + plan;
		// A null or blank index root is left off; otherwise it is braced and escaped so spaces or
		// braces in it stay one argument.
		if (indexRoot != null && !indexRoot.trim().isEmpty()) {
			command += " {" + escapeParam(indexRoot) + "}";
		}
		List<String> output = execCommand(command);
		return output.get(0);
	}

	String addFileToArchiveSelection(String selectionName, String filePath, Map<String, String> awMetadata) throws ServiceException {
		// A path beginning with two backslashes is a UNC share and is rejected before any command
		// runs.
		if (filePath.startsWith("\\\\")) {
			throw new ServiceException("Archiware does not support Windows UNC paths. Mount drive and set up Media Store mapping(s).");
		}
		List<String> output = execCommand("ArchiveSelection " + selectionName + " addentry {" + getAWFilePath(filePath) + "} " + generateArchiveEntry(awMetadata));
		final String handle = output.get(0);
		// The client can print "<empty>" instead of a handle while the command still succeeds, so
		// execCommand does not catch this case and it is checked here.
		if (handle.equals("<empty>")) {
			throw new ServiceException("Archiware file handle <empty>, attempt to re-archive clip to plan with incremental Archive Level?");
		}
		return handle;
	}

	/**
	 * Converts a local path into the form used in archive commands: forward slashes, no drive
	 * colon, escaped, and always a leading slash. For example, "C:\Media\clip.mov" becomes
	 * "C/Media/clip.mov" and then "/C/Media/clip.mov". The path must be non-empty after trimming,
	 * because its first character is read.
	 */
	String getAWFilePath(String filePath) {
		String awFilePath = escapeParam(fixWindowsPath(filePath));
		if (awFilePath.charAt(0) != '/') {
			awFilePath = '/' + awFilePath;
		}
		return awFilePath;
	}

	String commitArchiveSelection(String selectionName) throws ServiceException {
		List<String> output = execCommand("ArchiveSelection " + selectionName + " submit yes");
		return output.get(0);
	}

	String getArchiveEntryStatus(String handle) throws ServiceException {
		List<String> output = execCommand("ArchiveEntry " + handle + " status");
		return output.get(0);
	}

	/**
	 * Returns the first output line split on single spaces; callers interpret the fields.
	 */
	String[] getArchiveEntrySize(String handle) throws ServiceException {
		List<String> output = execCommand("ArchiveEntry " + handle + " size");
		return output.get(0).split(" ");
	}

	String[] getArchiveEntryTime(String handle) throws ServiceException {
		List<String> output = execCommand("ArchiveEntry " + handle + " btime");
		return output.get(0).split(" ");
	}

	/**
	 * The index database is appended only when a plan name is given; otherwise the command ends
	 * with a trailing space and names no index.
	 */
	String getHandle(String client, String planName, String filePath) throws ServiceException {
		String indexDB = "";
		if (planName != null && !planName.isEmpty()) {
			indexDB = getPlanIndex(planName);
		}
		List<String> output = execCommand("ArchiveEntry handle " + client + " {" + getAWFilePath(filePath) + "} " + indexDB);
		return output.get(0);
	}

	/**
	 * Sends one label query and one barcode query per volume of the entry. The three comma-joined
	 * strings keep the same order, so the n-th label and barcode belong to the n-th volume; for
	 * volumes 10001 and 10002 the volume field is "10001,10002". The pool is looked up only for a
	 * non-empty plan.
	 */
	ArchiwareVolume getVolumeBarcodeData(String plan, String handle) throws ServiceException {
		final String pool = !plan.isEmpty() ? getPlanPool(plan) : "";
		final List<String> volumes = getArchiveEntryVolumes(handle);
		List<String> volumeLabels = new ArrayList<>();
		List<String> barcodes = new ArrayList<>();
		for (String volume : volumes) {
			volumeLabels.add(getVolumeLabel(volume));
			barcodes.add(getVolumeBarcode(volume));
		}
		ArchiwareVolume archiwareVolume = new ArchiwareVolume();
		archiwareVolume.handle = handle;
		archiwareVolume.pool = pool;
		archiwareVolume.volume = String.join(",", volumes.toArray(new String[0]));
		archiwareVolume.volumeLabel = String.join(",", volumeLabels.toArray(new String[0]));
		archiwareVolume.barcode = String.join(",", barcodes.toArray(new String[0]));
		return archiwareVolume;
	}

	private List<String> getArchiveEntryVolumes(String handle) throws ServiceException {
		return execListCommand("ArchiveEntry " + handle + " volume");
	}

	private String getVolumeLabel(String volume) throws ServiceException {
		List<String> output = execCommand("Volume " + volume + " label");
		return output.get(0);
	}

	@SuppressWarnings("unused")
	private String getVolumeMediaType(String volume) throws ServiceException {
		List<String> output = execCommand("Volume " + volume + " mediatype");
		return output.get(0);
	}

	private String getVolumeBarcode(String volume) throws ServiceException {
		List<String> output = execCommand("Volume " + volume + " barcode");
		return output.get(0);
	}

	String createRestoreSelection(String client) throws ServiceException {
		List<String> output = execCommand("RestoreSelection create " + client);
		return output.get(0);
	}

	/**
	 * The target path gets the same slash, drive and escape handling as archive paths but no added
	 * leading slash; it is omitted when blank or when alwaysRestoreToDefaultPath is set.
	 */
	void addFileToRestoreSelection(String selectionName, String handle, String path) throws ServiceException {
		String command = "RestoreSelection " + selectionName + " addentry " + handle;
		if (path != null && !path.trim().isEmpty() && !alwaysRestoreToDefaultPath) {
			command += " {" + escapeParam(fixWindowsPath(path)) + "}";
		}
		execCommand(command);
	}

	String commitRestoreSelection(String selectionName) throws ServiceException {
		List<String> output = execCommand("RestoreSelection " + selectionName + " submit");
		return output.get(0);
	}

	String verifyJob(String plan, String client, String jobID) throws ServiceException {
		List<String> output = execCommand("ArchivePlan " + plan + " verify " + client + " " + jobID + " -verify 1");
		return output.get(0);
	}

	/**
	 * The client prints "1" on success; any other first line becomes an exception carrying the
	 * client's last error.
	 */
	void stopJob(String jobID) throws ServiceException {
		List<String> output = execCommand("Job " + jobID + " stop");
		if (!output.get(0).equals("1")) {
			throw new ServiceException("Stop Archiware job [" + jobID + "] failed: " + getError());
		}
	}

	void cancelJob(String jobID) throws ServiceException {
		List<String> output = execCommand("Job " + jobID + " cancel");
		if (!output.get(0).equals("1")) {
			throw new ServiceException("Cancel Archiware job [" + jobID + "] failed: " + getError());
		}
	}

	String getJobDescription(String jobID) throws ServiceException {
		List<String> output = execCommand("Job " + jobID + " describe");
		debug("getJobDescription", "Archiware job [" + jobID + "] description: " + output.get(0));
		return output.get(0);
	}

	/**
	 * Queries completion, report and XML ticket in that order, each in its own process, and ends
	 * every line of the report and ticket with a newline. It then adds the ticket's top-level
	 * "result" and "report" values, using "" when either is absent.
	 */
	JSONObject getJobResult(String jobID) throws ServiceException {
		final String jobCompletion = getJobCompletion(jobID);
		StringBuilder reportText = new StringBuilder();
		StringBuilder xmlTicketText = new StringBuilder();
		List<String> reportLines = getJobReport(jobID);		
		List<String> xmlTicketLines = getJobXMLTicket(jobID);
		for (String line: reportLines) {
			debug("logJobReport", line);
			reportText.append(line).append("\n");
		}
		for (String line: xmlTicketLines) {
			debug("logJobXMLTicket", line);
			xmlTicketText.append(line).append("\n");
		}
		final String xmlTicket = xmlTicketText.toString();
		JSONObject xmlTicketDetails = getJobTicketDetails(xmlTicket);
		JSONObject result = new JSONObject();
		result.put("report", reportText.toString());
		result.put("xmlticket", xmlTicket);
		result.put("completion", jobCompletion);
		result.put("ticketResult", xmlTicketDetails.getOrDefault("result", ""));
		result.put("ticketReport", xmlTicketDetails.getOrDefault("report", ""));
		return result;
	}

	private List<String> getJobReport(String jobID) throws ServiceException {
		return execCommand("Job " + jobID + " report");
	}

	public List<String> getJobXMLTicket(String jobID) throws ServiceException {
		return execCommand("Job " + jobID + " xmlticket");
	}

	/**
	 * Maps each direct child element of the root to the trimmed text of its first child node, or
	 * to "" when there is no such text. A repeated tag keeps its last value. The parser is set not
	 * to load external DTDs or expand entities. Any failure is only logged, so the caller then
	 * gets an empty object.
	 */
	JSONObject getJobTicketDetails(String xmlTicket) throws ServiceException {
		JSONObject jobTicketDetails = new JSONObject();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource inputSource = new InputSource(new StringReader(xmlTicket));
			Document document = builder.parse(inputSource);
			Node jobReportNode = document.getDocumentElement();
			NodeList childNodes = jobReportNode.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node node = childNodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					final String tagName = ((Element) node).getTagName();
					final String value = node.getFirstChild() != null && node.getFirstChild().getNodeValue() != null ? node.getFirstChild().getNodeValue().trim() : "";
					jobTicketDetails.put(tagName, value);
				}
			}
		} catch (Exception ex) {
			debug("getJobXMLTicketDetails", "Failed to extract details from Archiware job XML ticket: " + ex.getMessage() + "[" + ex.getClass().getSimpleName() + "]");
		}
		return jobTicketDetails;
	}

	Map<String, String> getJobXMLFilesData(String jobID) throws ServiceException {
		List<String> xmlTicket = getJobXMLTicket(jobID);
		// Trimming each line and joining with no separator removes the indentation and line breaks
		// between tags that sit on their own lines, leaving element-only children for the pair
		// loop below.
		xmlTicket = xmlTicket.stream().map(String::trim).collect(Collectors.toList());
		Map<String, String> filesData = new HashMap<>();
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(new StringReader(String.join("", xmlTicket.toArray(new String[0])))));
			doc.getDocumentElement().normalize();
			NodeList filesElements = doc.getElementsByTagName("files");
			if (filesElements.getLength() > 0) {
				Node filesElement = filesElements.item(0);
				NodeList filesChildren = filesElement.getChildNodes();
				// Children of the first files element are read in pairs, a file path element
				// followed by its status element, so index advances twice per pass; a repeated
				// path keeps its last status.
				for (int index = 0; index < filesChildren.getLength(); index++) {
					Node fileElement = filesChildren.item(index).getFirstChild();
					index++;
					Node statusElement = filesChildren.item(index).getFirstChild();
					filesData.put(fileElement.getNodeValue(), statusElement.getNodeValue());
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException ex) {
			// Unlike getJobTicketDetails, a parse failure here is rethrown to the caller as
			// ServiceException.
			ex.printStackTrace();
			throw new ServiceException("Error processing Archiware job xml: " + ex.getMessage());
		}
		return filesData;
	}

	/**
	 * Adds up every trimmed line that starts with "size", reading the value after the first ": ".
	 * For example, "size: 2 MiB" and "size: 512 KiB" give 2097152 + 524288 = 2621440. It returns 0
	 * for null or for a report with no "size".
	 */
	long getBytesTransferredFromJobReport(String jobReport) {
		if (jobReport != null && jobReport.contains("size")) {
			List<String> lines = jobReport.lines().collect(Collectors.toList());
			long bytesTransferred = 0;
			for (String line : lines) {
				line = line.trim();
				if (line.startsWith("size")) {
					final String sizeTransferred = line.substring(line.indexOf(": ") + 2).trim();
					bytesTransferred += getSizeInBytes(sizeTransferred);
				}
			}
			debug("getJobBytesTransferred", bytesTransferred + " bytes");
			return bytesTransferred;
		}
		return 0;
	}

	/**
	 * Expects "<number> <unit>", and both the decimal and the binary unit names use powers of
	 * 1024. For example, "1.5 GiB" gives 1.5 × 1073741824 = 1610612736, and the cast drops any
	 * fraction of a byte. An unknown unit, a part count other than two, or an unparsable number
	 * yields 0.
	 */
	long getSizeInBytes(String size) {
		long sizeInBytes = 0;
		final String[] sizeParts = size.split(" ");
		if (sizeParts.length == 2) {
			try {
				final double sizeValue = Double.parseDouble(sizeParts[0]);
				switch (sizeParts[1]) {
				case "KiB":
				case "KB":
					sizeInBytes = (long)(sizeValue * MULTIPLIER_KB);
					break;
				case "MiB":
				case "MB":
					sizeInBytes = (long)(sizeValue * MULTIPLIER_MB);
					break;
				case "GiB":
				case "GB":
					sizeInBytes = (long)(sizeValue * MULTIPLIER_GB);
					break;
				case "TiB":
				case "TB":
					sizeInBytes = (long)(sizeValue * MULTIPLIER_TB);
					break;
				}
			} catch (NumberFormatException ex) {
				debug("getSizeInBytes", "Failed to parse number from size '" + size + "': " + ex.getMessage());
			}
		}
		return sizeInBytes;
	}

	/**
	 * True only when the status query fails with a message containing both the job ID and "not
	 * found", that is, the getError text that execCommand puts in its exception; success or any
	 * other failure gives false.
	 */
	boolean isJobNotFound(String jobID) {
		boolean jobNotFound = false;
		try {
			getJobStatus(jobID);
		} catch (ServiceException ex) {
			if (ex.getMessage().contains(jobID) && ex.getMessage().contains("not found")) {
				jobNotFound = true;
			}
		}
		return jobNotFound;
	}

	String getJobStatus(String jobID) throws ServiceException {
		List<String> output = execCommand("Job " + jobID + " status");
		debug("getJobStatus", "archiware job [" + jobID + "] status = " + output.get(0));
		return output.get(0);
	}

	private String getJobCompletion(String jobID) throws ServiceException {
		List<String> output = execCommand("Job " + jobID + " completion");
		debug("getJobCompletion", "archiware job [" + jobID + "] completion = " + output.get(0));
		return output.get(0);
	}

	/**
	 * Pending IDs come first, then running ones, copied into a new list so the caller gets a
	 * modifiable list rather than the fixed-size ones from Arrays.asList.
	 */
	List<String> getPendingOrRunningJobs() throws ServiceException {
		List<String> allJobIDs = new ArrayList<>();
		allJobIDs.addAll(getPendingJobs());
		allJobIDs.addAll(getRunningJobs());
		return allJobIDs;
	}

	/**
	 * Sends one describe command per job. Descriptions containing "Archive Job" or "Archive/Verify
	 * Job" go under "archive" and those containing "Restore Job" go under "restore". Other jobs
	 * are dropped, and both keys are present even when empty.
	 */
	Map<String, List<String>> getPendingOrRunningArchiveJobs() throws ServiceException {
		Map<String, List<String>> result = new HashMap<>();
		List<String> allJobIDs = new ArrayList<>();
		allJobIDs.addAll(getPendingJobs());
		allJobIDs.addAll(getRunningJobs());
		List<String> archiveJobIDs = new ArrayList<>();
		List<String> restoreJobIDs = new ArrayList<>();
		for (String jobID: allJobIDs) {
			String jobDescription = getJobDescription(jobID);
			if (jobDescription.contains("Archive Job") || jobDescription.contains("Archive/Verify Job")) {
				archiveJobIDs.add(jobID);
			} else if (jobDescription.contains("Restore Job")) {
				restoreJobIDs.add(jobID);
			}
		}
		result.put("archive", archiveJobIDs);
		result.put("restore", restoreJobIDs);
		return result;
	}

	/**
	 * The client prints the IDs on one space-separated line, and both "{}" and "<empty>" mean
	 * none. For example, "1001 1002" gives ["1001", "1002"]. A non-empty result is a fixed-size
	 * list.
	 */
	public List<String> getPendingJobs() throws ServiceException {
		List<String> output = execCommand("Job pending");
		debug("getPendingJobs", "pending jobs: " + output.get(0));
		if (output.get(0).trim().equals("{}")) {
			output = List.of("<empty>");
		}
		return output.get(0).equals("<empty>") ? new ArrayList<>() : Arrays.asList(output.get(0).split(" "));
	}

	/**
	 * Same parsing as getPendingJobs, applied to the running-job list.
	 */
	public List<String> getRunningJobs() throws ServiceException {
		List<String> output = execCommand("Job running");
		debug("getRunningJobs", "running jobs: " + output.get(0));
		if (output.get(0).trim().equals("{}")) {
			output = List.of("<empty>");
		}
		return output.get(0).equals("<empty>") ? new ArrayList<>() : Arrays.asList(output.get(0).split(" "));
	}

	/**
	 * Reads pairs made of a key of lowercase letters, underscores or hyphens, one space, then
	 * either a braced value without inner braces or a single non-space token. For example, "title
	 * {My clip} year 2020" gives title "My clip" and year "2020", while "{}" gives "". Text
	 * matching neither form is skipped, and a repeated key keeps its last value.
	 */
	private Map<String, String> parseAWMetadata(String archiveEntry) {
		final Map<String, String> awMetadata = new HashMap<>();
		if (archiveEntry != null && !archiveEntry.isEmpty()) {
			Pattern pattern = Pattern.compile("([a-z_-]+) (\\{[^\\{\\}]*\\}|[^ ]+)");
			Matcher m = pattern.matcher(archiveEntry);
			while (m.find()) {
				String key = m.group(1);
				String value = m.group(2);
				if (value.equals("{}")) {
					value = "";
				} else if (value.startsWith("{")) {
					value = value.substring(1, value.length() - 1);
				}
				awMetadata.put(key, value);
			}
		}
		return awMetadata;
	}

	/**
	 * Writes each pair as key {escaped value} followed by a space, the form parseAWMetadata reads.
	 * Pairs follow the map's iteration order, so a HashMap gives no fixed order. For example,
	 * title "a}b" becomes "title {a\}b} ".
	 */
	private String generateArchiveEntry(Map<String, String> awMetadata) {
		final StringBuilder archiveEntry = new StringBuilder();
		for (Map.Entry<String,String> mapEntry : awMetadata.entrySet()) {
			archiveEntry.append(mapEntry.getKey()).append(" {").append(escapeParam(mapEntry.getValue())).append("} ");
		}
		return archiveEntry.toString();
	}

	/**
	 * Reshapes only single-line output: "<empty>" becomes an empty list and a line containing
	 * spaces is split into tokens; multi-line output or a single token is returned unchanged.
	 */
	private List<String> execListCommand(String command) throws ServiceException {
		List<String> output = execCommand(command);
		if (output.size() == 1) {
			if (output.get(0).equals("<empty>")) {
				output = new ArrayList<>();
			} else if (output.get(0).contains(" ")) {
				String[] outputValues = output.get(0).split(" ");
				output = Arrays.asList(outputValues);
			}
		}
		return output;
	}

	List<String> execCommand(String command) throws ServiceException {
		List<String> output = new ArrayList<>();
		BufferedReader outputReader = null;
		try {
			Runtime rt = Runtime.getRuntime();
			Process pr;
			if (session != null) {
				debug("execCommand", "Executing Archiware command: " + nsdChatCmd + " -s " + session.getObfuscatedConnectionString() + " -c " + command);
				pr = rt.exec(new String[] { nsdChatCmd, "-s", session.getConnectionString(), "-c", command });
			} else {
				debug("execCommand", "Executing Archiware command: " + nsdChatCmd + " -c " + command);
				pr = rt.exec(new String[] {nsdChatCmd, "-c", command});
			}
			// No charset is given, so stdout is decoded with the platform default.
			outputReader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			// stdout is read while the command runs, so a long output cannot fill the pipe and
			// stall it.
			final BufferedReader reader = outputReader;
			// Any IOException while reading is rethrown by get() as ExecutionException and handled
			// below.
			FutureTask<List<String>> outputLines = new FutureTask<>(() -> reader.lines().collect(Collectors.toList()));
			new Thread(outputLines, "nsdchat-output").start();
			// Returns false if the process is still running when the timeout expires.
			boolean exited = pr.waitFor(this.timeout, TimeUnit.SECONDS);
			// While simulateOffline is set, every command reports a timeout even if the process
			// finished. A command still running is ended.
			if (!exited || simulateOffline) {
				pr.destroyForcibly();
				throw new ServiceException(
						"Failure: Archiware command timed out after " + this.timeout + "s, check server details");
			}
			// exitValue is valid here because the process is known to have exited, and get()
			// blocks until the reader thread reaches end of stream.
			final int exitValue = pr.exitValue();
			output.addAll(outputLines.get());
			// A nonzero exit, no output or an empty first line counts as failure. For any other
			// command this runs geterror in a second process to get the message. The geterror
			// check stops that call from recursing, so a failed geterror just returns whatever it
			// printed.
			if (exitValue != 0 || output.size() == 0 || output.get(0).length() == 0) {
				if (!command.contains("geterror")) {
					String error = getError().trim();
					if (error.isEmpty()) {
						error = "Look at archiware log (no error msg from nsdchat getError)";
					}
					debug("execCommand", "FAILURE: Archiware command failed: " + error);
					throw new ServiceException("Archiware command failed: " + error);
				}
				debug("execCommand", "Archiware get error command failed");
			}
		} catch (IOException | ExecutionException ioex) {
			// Checked failures, including a reading error from the output thread, are logged and
			// rethrown as ServiceException.
			debug("execCommand", "FAILURE: IO Error executing Archiware command: " + ioex.getMessage());
			ioex.printStackTrace();
			throw new ServiceException("IO Error executing Archiware command");
		} catch (InterruptedException iex) {
			debug("execCommand", "FAILURE: Archiware command interrupted: " + iex.getMessage());
			iex.printStackTrace();
			throw new ServiceException("Archiware command interrupted");
		} finally {
			// Runs on every path, including timeout and failure, so the process's stdout is always
			// closed.
			if (outputReader != null) {
				try {
					outputReader.close();
				} catch (IOException ex) {
				}
			}
		}
		return output;
	}

	// Turns backslashes into slashes and drops the colon after a drive letter
	static String fixWindowsPath(String path) {
		String fixedPath = path.replace("\\", "/");
		fixedPath = fixedPath.replaceFirst("([a-zA-Z]):", "$1");
		return fixedPath;
	}

	/**
	 * Trims first, then doubles backslashes before escaping braces, because in the other order the
	 * backslashes put in front of braces would be doubled too. For example, " a\b{c} " becomes
	 * a\\b\{c\}.
	 */
	private String escapeParam(String param) {
		String escapedParam = param.trim();
		escapedParam = escapedParam.replace("\\", "\\\\");
		escapedParam = escapedParam.replace("{", "\\{");
		escapedParam = escapedParam.replace("}", "\\}");
		return escapedParam;
	}

	/**
	 * Logs only when a ServiceLog was supplied, since the constructor accepts null.
	 */
	private void debug(String methodName, String message) {
		if (this.serviceLog != null) {
			this.serviceLog.debug("NSDChat", methodName, message);
		}
	}
}
