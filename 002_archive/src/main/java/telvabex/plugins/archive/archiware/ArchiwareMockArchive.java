package telvabex.plugins.archive.archiware;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveTransferListener;
import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.archive.plugin.archiware.ArchiwareArchiveServiceManager;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.test.PluginTestHelper;

public class ArchiwareMockArchive implements Archive {
	public static final String MSG_INVALID_PLAN = "Plan 'invalid' not found";
	public static final String MSG_ACCOUNT_ARCHIVE_OFFLINE = "Failure: Archiware command timed out after 60s, check server details";

	/**
	 * fixVolumeData accepts only the first list as account identifiers, and getObjectMetadata
	 * reports an error for any plan outside the second list.
	 */
	private final static String[] testAccountIdentifiers = {"catdvtest", "catdvtest2"};
	private final static String[] testPlanNames = {"10001", "10002", "10003"};

	@Override
	public JSONObject verifyArchive() throws ServiceException {
		// When offline simulation is on, this throws the timeout message before any login.
		if (NSDChat.getSimulateOffline()) throw new ServiceException(MSG_ACCOUNT_ARCHIVE_OFFLINE);

		RestAPI catdvAPI = null;
		try {
			// A ServiceException, including the no-accounts case, is rethrown, while any other
			// exception is printed and swallowed, so the method still returns an empty object. The
			// finally block logs off whenever login succeeded.
			catdvAPI = RestAPI.createAndLogin(ArchiwareArchiveServiceConfig.CLIENT_CODE);
			ServiceContext serviceContext = new ServiceContext(catdvAPI);
			ArchiwareArchiveServiceManager serviceManager = new ArchiwareArchiveServiceManager();
			ServiceConfig serviceConfig = serviceContext.findServiceByUID(serviceManager.getServiceUUID());

			if (serviceConfig.getAccounts().size() == 0) {
				throw new ServiceException("No '" + serviceConfig.getName() + "' service accounts have been added");
			}
		} catch (ServiceException sex) {
			throw sex;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (catdvAPI != null) {
				try {
					catdvAPI.logoff();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return new JSONObject();
	}

	public void verifyAndConfigureAccount(ArchiveAccount account) throws ServiceException {
		if (NSDChat.getSimulateOffline()) throw new ServiceException(MSG_ACCOUNT_ARCHIVE_OFFLINE);

		ArchiwareAccount archiwareAccount = (ArchiwareAccount) account;
		// The literal plan "invalid" triggers the not-found message. Any other plan passes.
		if (archiwareAccount.plan.equals("invalid")) throw new ServiceException(MSG_INVALID_PLAN);
	}

	public Map<Integer, String> getObjectMetadata(ServiceMediaFile serviceMediaFile) {
		// Lightweight directories and the named image, unless its object id starts with "exists",
		// report no metadata at all. The cast requires a ServiceClip.
		if (((ServiceClip) serviceMediaFile).getClipType().isLightweightDirectory() ||
		   (serviceMediaFile.getClipName().equals("IMG_0001.jpeg") && !serviceMediaFile.getParams().getObjectId().startsWith("exists"))) {

			return new HashMap<>();
		}

		// METADATA_ERROR carries an error message.
		if (serviceMediaFile.getParams().getObjectId().isEmpty()) return Collections.singletonMap(METADATA_ERROR, "Empty object key");

		ArchiwareParameters params = (ArchiwareParameters) serviceMediaFile.getParams();

		// generate volume data if missing
		if (params.getHandle().isEmpty() || params.getBarcode().isEmpty()) {
			fixVolumeData(serviceMediaFile);
		}

		Map<Integer, String> objectMetadata = new HashMap<>();

		// get actual file size/lastmod
		String backupFilePath = PluginTestHelper.getBackupFilePath((ServiceClip) serviceMediaFile);
		File backupFile = new File(backupFilePath);

		// The date key holds last-modified millis and the path key the media path. A missing
		// backup file gives 0 for both size and last-modified.
		objectMetadata.put(METADATA_FILE_SIZE, backupFile.length() + "");
		objectMetadata.put(METADATA_FILE_DATE, backupFile.lastModified() + "");
		objectMetadata.put(METADATA_FILE_ORIG_PATH, serviceMediaFile.getMediaFilePath().toString());

		// The plan check runs after the size, date and path entries are stored, so an unknown plan
		// such as "10004" returns those entries plus the error.
		if (!Arrays.asList(testPlanNames).contains(params.getPlan())) {
			objectMetadata.put(METADATA_ERROR,
				"Empty handle or barcode, failed to fix volume data: Plan '" + params.getPlan() + "' not found");
		}

		return objectMetadata;
	}

	/**
	 * Preconditions are checked in order: the account identifier must be present, the archive
	 * count non-zero, and the account in the test list. On success it writes the same fixed volume
	 * values that putObject reports.
	 */
	private void fixVolumeData(ServiceMediaFile serviceMediaFile) {
		ArchiwareParameters params = (ArchiwareParameters) serviceMediaFile.getParams();

		if (params.getAccountIdentifier().isEmpty()) throw new RuntimeException("Missing account identifier");
		if (params.getNumArchives() == 0) throw new RuntimeException("Clip not archived, number of archives is blank or zero");
		if (!Arrays.asList(testAccountIdentifiers).contains(params.getAccountIdentifier())) {
			throw new RuntimeException("No 'Archiware' service account found for '" + params.getAccountIdentifier() + "'");
		}

		params.setPool("10001");
		params.setHandle(generateArchiveHandle());
		params.setVolume("10003");
		params.setVolumeLabel("Volume 10003");
		params.setBarcode("ABCDEFGH");
	}

	public ArchiveServiceFile getArchiveServiceFile(String accountIdentifier, String containerName, String key) throws ServiceException {
		// Always throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public void putObject(ArchiveJob archiveJob, ServiceMediaFile serviceMediaFile, ArchiveTransferListener listener) {
		// Sends one clip-params event with fixed volume data and a fresh handle, then 100 percent,
		// then completion.
		JSONObject eventData = new JSONObject();
		eventData.put("Archiware Pool", "10001");
		eventData.put("Archiware File Handle", generateArchiveHandle());
		eventData.put("Archiware Volume", "10003");
		eventData.put("Archiware Volume Label", "Volume 10003");
		eventData.put("Archiware Barcode", "ABCDEFGH");

		listener.progressChanged(serviceMediaFile, new JobEvent("Job update clip params", eventData));
		listener.progressChanged(serviceMediaFile, new JobEvent(100));
		listener.progressChanged(serviceMediaFile, new JobEvent("Job complete"));
	}

	@Override
	public void getObject(ArchiveJob archiveJob, ServiceMediaFile serviceMediaFile, ArchiveTransferListener listener) {
		try {
			// With an empty handle the exception is caught and printed, and no progress events are
			// sent for that clip.
			if (((ArchiwareParameters) serviceMediaFile.getParams()).getHandle().isEmpty()) {
				throw new Exception("Missing AW file handle when testing getObject for: " + serviceMediaFile.getClipName());
			}

			// Restores the clip's files through the test helper before reporting progress.
			PluginTestHelper.reinstateFiles(new ServiceClip[]{(ServiceClip) serviceMediaFile}, true);

			listener.progressChanged(serviceMediaFile, new JobEvent(100));
			listener.progressChanged(serviceMediaFile, new JobEvent("Job complete"));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void putObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables, ArchiveTransferListener listener) {
		// A clip that is not found sends a fatal error event for the whole batch. Per-clip events
		// come from putObject, and the batch-wide 100 percent and completion events follow the
		// loop.
		for (ServiceMediaFile archivable : archivables) {
			if (archivable.isClipNotFound()) {
				JobError jobError = new JobError("Clip not found, resubmit files");
				jobError.isFatal(true);
				listener.bulkProgressChanged(archivables, new JobEvent(jobError));
			}

			putObject(archiveJob, archivable, listener);
		}
		listener.bulkProgressChanged(archivables, new JobEvent(100));
		listener.bulkProgressChanged(archivables, new JobEvent("Job complete"));
	}

	@Override
	public void getObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> archivables, ArchiveTransferListener listener) {
		// Mirrors putObjects, delegating each clip to getObject.
		for (ServiceMediaFile archivable : archivables) {
			if (archivable.isClipNotFound()) {
				JobError jobError = new JobError("Clip not found, resubmit files");
				jobError.isFatal(true);
				listener.bulkProgressChanged(archivables, new JobEvent(jobError));
			}

			getObject(archiveJob, archivable, listener);
		}
		listener.bulkProgressChanged(archivables, new JobEvent(100));
		listener.bulkProgressChanged(archivables, new JobEvent("Job complete"));
	}

	/**
	 * Produces the prefix plus 48 random letters, 64 characters in all. Math.random is below 1, so
	 * the index floor(length * r) always stays within 0 to length - 1.
	 */
	public static String generateArchiveHandle() {
		// letters used for the random part of the handle
		String alphaChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvxyz";

		char[] randomAlphas = new char[48];
		for (int index=0; index<randomAlphas.length; index++) {
			int alphaCharsIndex = (int) (alphaChars.length() * Math.random());
			randomAlphas[index] = alphaChars.charAt(alphaCharsIndex);
		}

		return "Default-Archive#" + new String(randomAlphas);
	}
}
