/*
 * Stores the settings of an Archiware archive service in the service's data object, and turns
 * accounts, service paths, overrides and legacy QLS clip parameters into ArchiwareParameters. Each
 * setter writes through setDataValue and flags the key as updated only when the value changes,
 * while initialiseDefaultData fills in any keys that are missing. createArchiveParameters and
 * applyOverrides both load an ArchiwareAccount, copy it into the parameters and save the account
 * back once, with inUse set. autoMigrateServiceMediaParameters turns the packed QLS history into
 * history entries through parseQLSArchiveHistory. Every instance returns one static lock object.
 */
package telvabex.plugins.archive.archiware;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceConfigFactory;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceMediaParameters;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.service.ServiceStatus;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ArchiwareArchiveServiceConfig extends ArchiveServiceConfig {
    /* global lock object for all Archiware services */
    private static final Object LOCK = new Object();

    public static final String SERVICE_TYPE = "Archiware";
    public static final String NAME = "Archiware";
    public static final String DESCRIPTION = "Archive to and restore from Archiware P5 storage";
    public static final String CLIENT_CODE = "ARCAW";
    /**
     * Passed as the job data template by both constructors that create a new service.
     */
    public static final String JOB_DATA_DESC = "${purgeInfo}";

    /**
     * These strings are keys in the service's data object, so renaming one leaves stored values
     * under the old key and the getters fall back to their defaults.
     */
    private static final String DATA_AUTO_MIGRATE_QLS_HANDLE_FIELD = "Auto-migrate QLS handle field";
    private static final String JOB_CHECK_INTERVAL = "Job check interval"; //milliseconds, default: 30000
    private static final String DATA_VERIFY_AFTER_ARCHIVE = "Verify after archive";
    private static final String DATA_RESTORE_VIA_TEMP_FILE = "Restore via temp file";

    /* QLS clip parameter names */
    static final String QLS_JOB_ID = "arc_job";
    /**
     * QLS_PLAN, QLS_STORE, QLS_BARCODE and QLS_HISTORY are read from the clip parameter map during
     * migration, and QLS_HANDLE is the default name of the field that holds the handle.
     */
    static final String QLS_STATUS = "arc_state";
    static final String QLS_STORE = "arc_store";
    static final String QLS_BARCODE = "arc_barcode";
    static final String QLS_RET_JOB = "ret_job";
    static final String QLS_ERR = "arc_err";
    static final String QLS_HISTORY = "arc_history";
    static final String QLS_HANDLE = "archivesystem_data.1";
    static final String QLS_PLAN = "project_archive";

    /**
     * Each overload hands its arguments to the constructor with the same shape.
     */
    public static class ArchiwareArchiveServiceConfigFactory implements ServiceConfigFactory {
        @Override
        public ServiceConfig createServiceConfig(String uid) {
            return new ArchiwareArchiveServiceConfig(uid);
        }
        @Override
        public ServiceConfig createServiceConfig(JSONObject jsonService) {
            return new ArchiwareArchiveServiceConfig(jsonService);
        }
        @Override
        public ServiceConfig createServiceConfig(Integer id, String uid, String type, String name,
                                                 String description, long dateCreated, long dateLastUpdated, ServiceStatus status, JSONObject params,
                                                 JSONObject data, String jobDataTemplate) {
            return new ArchiwareArchiveServiceConfig(id, uid, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataTemplate);
        }
    }

    /**
     * Builds a new service with no id, the same current time as both created and updated dates,
     * status 10 "Configured", empty params and data, and JOB_DATA_DESC as the template.
     */
    public ArchiwareArchiveServiceConfig(String uid) {
        super(null, uid, SERVICE_TYPE, NAME, DESCRIPTION, System.currentTimeMillis(), System.currentTimeMillis(),
              new ServiceStatus(10, "Configured"),
              new JSONObject(), new JSONObject(), JOB_DATA_DESC);
    }

    /**
     * Rebuilds a service from stored fields exactly as given, with no defaults filled in.
     */
    public ArchiwareArchiveServiceConfig(Integer id, String uid, String type, String name, 
                                         String description, long dateCreated, long dateLastUpdated, ServiceStatus status, JSONObject params, 
                                         JSONObject data, String jobDataTemplate) {
        super(id, uid, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataTemplate);
    }

    /**
     * Same as the uid-only constructor, except that the caller supplies the params object.
     */
    public ArchiwareArchiveServiceConfig(String uid, JSONObject params) {
        super(null, uid, SERVICE_TYPE, NAME, DESCRIPTION, System.currentTimeMillis(), System.currentTimeMillis(),
              new ServiceStatus(10, "Configured"), 
              params, new JSONObject(), JOB_DATA_DESC);
    }

    public ArchiwareArchiveServiceConfig(JSONObject jsonService) {
        super(jsonService);
    }

    /**
     * Shared setter pattern: compare with the stored value, mark the key updated only if it
     * differs, then always write. A null value throws NullPointerException on the equals call.
     */
    public void setAutoMigrateQLSHandleField(String value) {
        if (!value.equals(getAutoMigrateQLSHandleField())) {
            setDataUpdated(DATA_AUTO_MIGRATE_QLS_HANDLE_FIELD);
        }
        setDataValue(DATA_AUTO_MIGRATE_QLS_HANDLE_FIELD, value);
    }

    public String getAutoMigrateQLSHandleField() {
        return getData().getString(DATA_AUTO_MIGRATE_QLS_HANDLE_FIELD);
    }

    public void setJobCheckInterval(int value) {
        if (value != getJobCheckInterval()) {
            setDataUpdated(JOB_CHECK_INTERVAL);
        }
        setDataValue(JOB_CHECK_INTERVAL, value);
    }

    public int getJobCheckInterval() {
        // With no stored key this returns 30000, the same value that initialiseDefaultData writes.
        return getData().getInt(JOB_CHECK_INTERVAL, 30000);
    }

    public void setVerifyAfterArchive(boolean value) {
        if (value != getVerifyAfterArchive()) {
            setDataUpdated(DATA_VERIFY_AFTER_ARCHIVE);
        }
        setDataValue(DATA_VERIFY_AFTER_ARCHIVE, value);
    }

    public boolean getVerifyAfterArchive() {
        return getData().getBoolean(DATA_VERIFY_AFTER_ARCHIVE, false);
    }

    public void setRestoreViaTempFile(boolean value) {
        if (value != getRestoreViaTempFile()) {
            setDataUpdated(DATA_RESTORE_VIA_TEMP_FILE);
        }
        setDataValue(DATA_RESTORE_VIA_TEMP_FILE, value);
    }

    /**
     * This getter defaults to false, but initialiseDefaultData stores true, so a config that has
     * been initialised and never changed reads true.
     */
    public boolean getRestoreViaTempFile() {
        return getData().getBoolean(DATA_RESTORE_VIA_TEMP_FILE, false);
    }

    /**
     * In each override map the key is the parameter name and the value is its display label. The
     * default archive set holds only the plan, and the restore set offers an account and a
     * location but no plan.
     */
    public JSONObject getDefaultArchiveOverrides() {
        JSONObject overridableConfigParams = new JSONObject();
        overridableConfigParams.put("archiware.plan", "Plan");
        return overridableConfigParams;
    }

    public JSONObject getAllArchiveOverrides() {
        JSONObject overridableConfigParams = new JSONObject();
        overridableConfigParams.put("archiware.account_identifier", "Account ID");
        overridableConfigParams.put("archiware.plan", "Plan");
        overridableConfigParams.put("archiveLocation", "Location");
        return overridableConfigParams;
    }

    public JSONObject getAllRestoreOverrides() {
        JSONObject overridableConfigParams = new JSONObject();
        overridableConfigParams.put("archiware.account_identifier", "Account ID");
        overridableConfigParams.put("restoreLocation", "Location");
        return overridableConfigParams;
    }

    @Override
    protected void initialiseDefaultData() {
        // Each of these three is written only when absent, so stored values survive. They are set
        // before the base class initialisation runs.
        if (!hasData("Loop delay")) setLoopDelay(30000);
        if (!hasData("Concurrent job limit")) setConcurrentJobLimit(5);
        if (!hasData("Max files per job")) setMaxFilesPerJob(400);

        super.initialiseDefaultData();

        // This write is unconditional, so every initialisation resets the location mapping to
        // "mirror".
        setLocationMapping("mirror");

        if (!hasData(DATA_AUTO_MIGRATE_QLS_HANDLE_FIELD)) setAutoMigrateQLSHandleField(QLS_HANDLE);
        if (!hasData(JOB_CHECK_INTERVAL)) setJobCheckInterval(30000);
        if (!hasData(DATA_VERIFY_AFTER_ARCHIVE)) setVerifyAfterArchive(false);
        // Each plugin setting is filled only when missing. Going through the setters also flags
        // each newly written key as updated.
        if (!hasData(DATA_RESTORE_VIA_TEMP_FILE)) setRestoreViaTempFile(true);
    }

    public String getType() {
        return ArchiwareArchiveServiceConfig.SERVICE_TYPE;
    }

    /*
		ArchiveServiceConfig methods
	*/
    @Override
    public ArchiveParameters createServiceMediaParameters(String mediaPath, Map<String, String> paramsIn) {
        ArchiwareParameters parameters = new ArchiwareParameters(SERVICE_TYPE, paramsIn);
        // If the incoming params carry no service name, the service type is used as the name.
        if (parameters.getServiceName().isEmpty()) parameters.setServiceName(SERVICE_TYPE);
        return parameters;
    }

	/*
		* Loads clip with QLS parameters (arc_*)
		* Builds archive params using default settings and migrate source within parameters
		*
		* Handle is read from the clip parameter named by the 'Auto-migrate QLS handle field' setting
		*
	 */
    public ServiceMediaParameters autoMigrateServiceMediaParameters(ServiceMediaParameters serviceMediaParameters, String mediaPath, Map<String, String> paramsIn) {
        // The cast requires Archiware parameters. Migration only runs for clips with no recorded
        // archives that carry the configured QLS handle field; any other clip is returned untouched.
        ArchiwareParameters parameters = (ArchiwareParameters) serviceMediaParameters;
        if (parameters.getNumArchives() == 0 && paramsIn.containsKey(getAutoMigrateQLSHandleField())) {
            // The job and user ids are cleared so the clip is not tied to any job. Setting the
            // archive count to 1 makes a second call skip migration, because the guard requires
            // zero archives.
            parameters.setBatchId("");
            parameters.setJobId(0);
            parameters.setParentJobId(0);
            parameters.setUserId(0);
            parameters.setNumArchives(1);
            // Builds the object key from the media path. For example, "C:\Media\a.mov" becomes
            // "C:/Media/a.mov" after the slash swap and "C/Media/a.mov" once colons are removed.
            String archiveKey = mediaPath.replace("\\", "/").replace(":", "");
            parameters.setObjectId(archiveKey);
            parameters.setMediaFilePath(mediaPath);

            // With service name "Archiware" the status reads "Linked to existing Archiware[QLS]
            // archive".
            parameters.setStatus(String.format("Linked to existing %s archive", parameters.getServiceName() + "[QLS]"));

            QLSHistoryEntry[] qlsHistory = parseQLSArchiveHistory(paramsIn.get(QLS_HISTORY));
            // parseQLSArchiveHistory returns entries in reverse packed order, so element 0 is the
            // last packed entry. With no history the last-archived date is "".
            String dateLastArchived = qlsHistory.length > 0 ? qlsHistory[0].date : "";
            parameters.setDateLastArchived(dateLastArchived);
            for (QLSHistoryEntry qlsHistoryEntry : qlsHistory) {
                try {
                    // Each QLS entry becomes an Administrator entry whose text is the server and
                    // the details joined by a space. An entry that throws is logged and skipped,
                    // and the loop carries on with the rest.
                    parameters.addHistoryEntry(qlsHistoryEntry.date, "Administrator",
                            qlsHistoryEntry.server + " " + qlsHistoryEntry.details, "");
                } catch (Exception ex) {
                    debug("ArchiwareArchiveServiceConfig", "createServiceMediaParameters", "Failed to migrate QLS history entry: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }

            // A fixed marker string replaces the account and the client, because QLS parameters
            // carry neither.
            parameters.setAccountIdentifier("unknown-qls-migration");
            parameters.setClient("unknown-qls-migration");

            // Map.get gives null for a missing plan or store, while the barcode falls back to "".
            // The handle is always present, because the guard checked its key.
            parameters.setPlan(paramsIn.get(QLS_PLAN));
            parameters.setHandle(paramsIn.get(getAutoMigrateQLSHandleField()));
            parameters.setVolume(paramsIn.get(QLS_STORE));
            parameters.setBarcode(paramsIn.getOrDefault(QLS_BARCODE, ""));
            parameters.setLocation(parameters.getLocation());
            parameters.saveLastArchived();
        }
        return parameters;
    }

    /**
     * One parsed QLS history row. The date is already converted to the Archiware timestamp format.
     */
    private class QLSHistoryEntry {
        String date;
        String server;
        String details;
    }

    /**
     * Parses "|"-separated entries of exactly three tab-separated fields (date, server, details).
     * Entries with any other field count are dropped. For example, "d1\ts1\tx|d2\ts2\ty" yields
     * [d2 entry, d1 entry]. A null or empty input gives an empty array.
     */
    private QLSHistoryEntry[] parseQLSArchiveHistory(String packedArchiveHistory) {
        // Work out timestamp

        // - Archiware timestamp: yyyy-MM-dd HH:mm:ss
        // - QLS timestamp:       dd/MM/yy HH:mm

        if (packedArchiveHistory == null || packedArchiveHistory.isEmpty()) return new QLSHistoryEntry[0];

        // The formatters are created on every call because SimpleDateFormat is not thread-safe.
        // The output always has seconds of 00, since the input format has no seconds.
        SimpleDateFormat dateFormatIn = new SimpleDateFormat("dd/MM/yy HH:mm");
        SimpleDateFormat dateFormatOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        List<QLSHistoryEntry> history = new ArrayList<>();

        // split takes a regex, so the pipe must be escaped or it would split between every
        // character.
        String[] rawEntries = packedArchiveHistory.split("\\|");
        for (String rawEntry : rawEntries) {
            String[] rawFields = rawEntry.split("\t");

            if (rawFields.length == 3) {
                Date archiveDate;
                try {
                    archiveDate = dateFormatIn.parse(rawFields[0].trim());
                } catch (ParseException pex) {
                    pex.printStackTrace();
                    // A date that cannot be parsed becomes the current time, so the entry is kept
                    // rather than dropped.
                    archiveDate = new Date();
                }

                QLSHistoryEntry entry = new QLSHistoryEntry();
                entry.date = dateFormatOut.format(archiveDate);
                entry.server = rawFields[1].trim();
                entry.details = rawFields[2].trim();

                // Inserting at the front reverses the order, which is why callers treat element 0
                // as the latest entry.
                history.add(0, entry);
            }
        }
        return history.toArray(new QLSHistoryEntry[0]);
    }

    /**
     * Looks up the account named by the service path first and falls back to the default account
     * when the path, its identifier or the stored account is missing. A found account fills the
     * parameters and is saved once with inUse set to true. A container name then overrides the
     * plan the account may have set.
     */
    public ArchiveParameters createArchiveParameters(ServicePath servicePath) {
        ArchiwareParameters parameters = new ArchiwareParameters(SERVICE_TYPE);
        parameters.setServiceName(getName());
        Optional<ArchiveAccount> account = Optional.empty();
        if (servicePath != null && servicePath.accountIdentifier != null) {
            JSONObject jsonAccount = getAccount(servicePath.accountIdentifier);
            account = jsonAccount != null ? Optional.of(createAccount(jsonAccount)) : Optional.empty();
        }
        if (!account.isPresent()) account = getDefaultAccount();
        if (account.isPresent()) {
            // The cast relies on createAccount returning an ArchiwareAccount.
            ArchiwareAccount archiwareAccount = (ArchiwareAccount) account.get();
            archiwareAccount.updateArchiveParameters(parameters);
            if (!archiwareAccount.inUse) {
                archiwareAccount.inUse = true;
                updateAccount(archiwareAccount.identifier, archiwareAccount.getAsJSONObject());
            }
        }
        if (servicePath != null && servicePath.containerName != null) {
            // container name is used as the plan
            parameters.setPlan(servicePath.containerName);
        }
        return parameters;
    }

	/*
		* override to add archive file parameters from the archive service file
		*
	 */
    @Override
    public ServiceMediaFile createArchivedServiceMediaFile(String accountIdentifier, String containerName, ArchiveServiceFile archiveServiceFile) throws Exception {
        ServiceMediaFile serviceMediaFile = super.createArchivedServiceMediaFile(accountIdentifier, containerName, archiveServiceFile);

        // The cast requires the base class to have produced ArchiwareParameters for this service.
        ArchiwareParameters awParams = (ArchiwareParameters) serviceMediaFile.getParams();
        JSONObject jsonHistory = awParams.getHistoryJSON();

        // remove the first history entry
        jsonHistory.getJSONArray("entries").remove(0);
        awParams.setHistoryJSON(jsonHistory);

        // Each file parameter is cast to String. A missing key yields null, and a value of any
        // other type throws ClassCastException.
        awParams.setHandle((String) archiveServiceFile.fileParams.get("handle"));
        awParams.setPool((String) archiveServiceFile.fileParams.get("pool"));
        awParams.setVolume((String) archiveServiceFile.fileParams.get("volume"));
        awParams.setVolumeLabel((String) archiveServiceFile.fileParams.get("volumeLabel"));
        awParams.setBarcode((String) archiveServiceFile.fileParams.get("barcode"));
        awParams.addHistoryEntry(awParams.getDate(), "Administrator", awParams.getStatus(), "");

        return serviceMediaFile;
    }

    /**
     * An account override applies only when it is non-blank after trimming, names a stored account
     * and differs from the current one. An unknown identifier is logged and ignored. The plan
     * check trims the value but stores it untrimmed, and the cast requires ArchiwareParameters.
     */
    public void applyOverrides(ArchiveParameters parameters, JSONObject overrides) {
        if (overrides.containsKey("archiware.account_identifier") && 
            !overrides.getString("archiware.account_identifier").trim().isEmpty()) {

            String accountIdentifier = overrides.getString("archiware.account_identifier").trim();
            JSONObject jsonAccount = getAccount(accountIdentifier);

            if (jsonAccount == null) {
                debug("ArchiwareArchiveServiceConfig", "applyOverrides", "Account identifier not found, override '" + accountIdentifier + "' not applied");
            } else if (!accountIdentifier.equals(parameters.getAccountIdentifier())) {
                ArchiwareAccount archiwareAccount = new ArchiwareAccount(jsonAccount);
                archiwareAccount.updateArchiveParameters(parameters);
                if (!archiwareAccount.inUse) {
                    archiwareAccount.inUse = true;
                    updateAccount(archiwareAccount.identifier, archiwareAccount.getAsJSONObject());
                }
            }
        }
        if (overrides.containsKey("archiware.plan") && 
            !overrides.getString("archiware.plan").trim().isEmpty()) {

            String plan = overrides.getString("archiware.plan");
            ((ArchiwareParameters) parameters).setPlan(plan);
        }
    }

    /**
     * Every instance returns the same static object, so code that synchronises on it is serialised
     * across all Archiware service configs.
     */
    public Object getServiceLockObject() {
        return LOCK;
    }

    /**
     * Only the account parameter has choices, namely the names of the stored accounts. Any other
     * name gets null.
     */
    public String[] getChoicesForOverride(String paramName) {
        if (paramName.equals("archiware.account_identifier")) {
            return getAccounts().getMemberNames();
        }
        return null;
    }

    public List<String> getEncryptedParamNames() {
        // Returns an immutable single-element list.
        return Collections.singletonList("archiware.server.pwd");
    }

    public String getAccountIdentifierParamName() {
        return "archiware.account_identifier";
    }

    @Override
    public ArchiveAccount createAccount() {
        // Both account factories return ArchiwareAccount, which createArchiveParameters casts to.
        return new ArchiwareAccount();
    }

    public ArchiveAccount createAccount(JSONObject jsonAccount) {
        return new ArchiwareAccount(jsonAccount);
    }

    public boolean supportsBulkJobs() { return true; }
}
