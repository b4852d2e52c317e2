/*
 * Stores Archiware settings (client, plan, pool, handle, volume, volume label, barcode) as string
 * entries in the inherited params map, each keyed through getParamName and read back with an
 * empty-string default. Data comes in three ways: updateFromArchiveStatusElements parses a
 * client:barcode:/objectId location, updateVolumeData copies an ArchiwareVolume, and
 * updateFromCompleteArchiveJob reads the job data. getLocation rebuilds the same location format.
 * The class also extends several inherited outputs: the field definitions, the history entries
 * (which gain a Handle column) and the JSON form.
 */
package telvabex.plugins.archive.archiware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ArchiwareParameters extends ArchiveParameters {

    static final String PARAM_CLIENT = "client";
    static final String PARAM_PLAN = "plan";
    static final String PARAM_POOL = "pool";
    static final String PARAM_HANDLE = "handle";
    static final String PARAM_VOLUME = "volume";
    static final String PARAM_VOLUME_LABEL = "volumeLabel";
    static final String PARAM_BARCODE = "barcode";
    /**
     * Column key written by generateHistoryEntry and listed by getHistoryJsonFieldNames; the two
     * must stay equal so the handle appears as its own history column.
     */
    private static final String HISTORY_HANDLE = "Handle";

    public ArchiwareParameters(String archiveType) {
        super(archiveType);
    }

    public ArchiwareParameters(String archiveType, Map<String, String> params) {
        super(archiveType, params);
    }

    public void setClient(String client) {
        params.put(getParamName(PARAM_CLIENT), client);
    }

    public String getClient() {
        // Absent keys read back as an empty string rather than null, which
        // getMissingParamsToFindOnArchive and toJSONObject rely on when they call isEmpty.
        return getString(getParamName(PARAM_CLIENT), "");
    }

    @Override
    public String getGrouping() { return getBarcode(); }

    public void setPlan(String plan) {
        params.put(getParamName(PARAM_PLAN), plan);
    }

    public String getPlan() { return getString(getParamName(PARAM_PLAN), ""); }

    public void setPool(String pool) {
        params.put(getParamName(PARAM_POOL), pool);
    }

    public String getPool() { return getString(getParamName(PARAM_POOL), ""); }

    public void setHandle(String handle) {
        params.put(getParamName(PARAM_HANDLE), handle);
    }

    public String getHandle() { return getString(getParamName(PARAM_HANDLE), ""); }

    public void setVolume(String volume) {
        params.put(getParamName(PARAM_VOLUME), volume);
    }

    public String getVolume() { return getString(getParamName(PARAM_VOLUME), ""); }

    public void setVolumeLabel(String label) {
        params.put(getParamName(PARAM_VOLUME_LABEL), label);
    }

    public String getVolumeLabel() { return getString(getParamName(PARAM_VOLUME_LABEL), ""); }

    public void setBarcode(String barcode) {
        params.put(getParamName(PARAM_BARCODE), barcode);
    }

    public String getBarcode() { return getString(getParamName(PARAM_BARCODE), ""); }

    public String getLocation()
    {
        // A location is built only when both the plan and client keys exist, as
        // client:barcode:/objectId; for example localhost, 10012 and Users/a.jpg give
        // localhost:10012:/Users/a.jpg, the form updateFromArchiveStatusElements parses. Otherwise
        // the service type is returned. Key presence is what is tested, so a stored empty plan
        // still counts.
        return (params.containsKey(getParamName(PARAM_PLAN)) && params.containsKey(getParamName(PARAM_CLIENT))) ? getClient() + ":" + getBarcode() + ":/" + getObjectId() : getServiceType();
    }

    @Override
    public void setParamsForRestore(ArchiveParameters paramsIn) {
        super.setParamsForRestore(paramsIn);

        // paramsIn must be an ArchiwareParameters or the cast throws ClassCastException; all seven
        // Archiware fields are copied, and source values that were never set arrive as empty
        // strings.
        setClient(((ArchiwareParameters)paramsIn).getClient());
        setPlan(((ArchiwareParameters)paramsIn).getPlan());
        setHandle(((ArchiwareParameters)paramsIn).getHandle());
        setVolume(((ArchiwareParameters)paramsIn).getVolume());
        setVolumeLabel(((ArchiwareParameters)paramsIn).getVolumeLabel());
        setPool(((ArchiwareParameters)paramsIn).getPool());
        setBarcode(((ArchiwareParameters)paramsIn).getBarcode());
    }

    @Override
    public List<JSONObject> getFieldDefinitionValues() {
        List<JSONObject> jsonFieldDefinitions = super.getFieldDefinitionValues();

        // Inserts are by index into the list from the superclass, which must already hold at least
        // four entries or add throws IndexOutOfBoundsException; each insert shifts the later
        // entries along by one.
        jsonFieldDefinitions.add(4, getFieldDefinitionValues(getParamName(PARAM_CLIENT), "Archiware Client", this.getServiceName() + " client", "text"));
        jsonFieldDefinitions.add(5, getFieldDefinitionValues(getParamName(PARAM_PLAN), "Archiware Plan", this.getServiceName() + " plan", "text"));
        jsonFieldDefinitions.add(6, getFieldDefinitionValues(getParamName(PARAM_POOL), "Archiware Pool", this.getServiceName() + " pool", "text"));
        jsonFieldDefinitions.add(7, getFieldDefinitionValues(getParamName(PARAM_HANDLE), "Archiware Handle", this.getServiceName() + " handle", "text"));
        jsonFieldDefinitions.add(8, getFieldDefinitionValues(getParamName(PARAM_VOLUME), "Archiware Volume", this.getServiceName() + " volume", "text"));
        jsonFieldDefinitions.add(8, getFieldDefinitionValues(getParamName(PARAM_VOLUME_LABEL), "Archiware Volume Label", this.getServiceName() + " label", "text"));
        jsonFieldDefinitions.add(10, getFieldDefinitionValues(getParamName(PARAM_BARCODE), "Archiware Barcode", this.getServiceName() + " barcode", "text"));

        return jsonFieldDefinitions;
    }

    public String[] getFieldNamesExcludedFromServicePanel()
    {
        String[] excluded = {getParamName("batchID"), getParamName("userId"), getParamName("mediaFilePath"), getParamName("history"),
                getParamName("lastArchivedParams"), getParamName("purged")};
        return excluded;
    }

    /**
     * An identifier for grouping jobs in the archive monitoring panel
     * @return The account identifier, appended with the plan name
     */
    public String getIdentifierForBulkJob()
    {
        // When the plan is empty the result ends in " - ".
        return getAccountIdentifier() + " - " + getPlan();
    }

    @Override
    public JSONObject generateHistoryEntry(String date, String userName, String update, String errorMsg)
    {
        JSONObject historyEntryJson = super.generateHistoryEntry(date, userName, update, errorMsg);

        // The handle is recorded only when the update text contains lowercase "complete"
        // (toLowerCase turns the literal into that) or "Recovered". For example "Restore complete"
        // matches but a capitalised "Complete" does not, and every other update stores an empty
        // handle.
        String handle = (update.contains("Complete".toLowerCase()) || update.contains("Recovered")) ? getHandle() : "";
        historyEntryJson.put(HISTORY_HANDLE, handle);

        return historyEntryJson;
    }

    protected String[] getHistoryJsonFieldNames()
    {
        return new String[]{"Date", "Username", "Update", "Error", HISTORY_HANDLE};
    }

    /**
     * Update a file's parameters based on ARCHIVE_STATUS details (i.e. 'Restore complete' etc)
     * @param serviceName Name of the archive service
     * @param grouping Identifier used for grouping files
     * @param location File's archive location
     * @param date Date of the archive status
     */
    public void updateFromArchiveStatusElements(String serviceName, String grouping, String location, String date)
    {
        // Status lines from any other service return here and leave every field unchanged.
        if(!serviceName.equals("Archiware"))
        {
            return;
        }

        //Extract ArchiWare client, barcode, and object id from the location string
        String[] locationParts = location.split(":"); //i.e. localhost:10012:/Users/Test/Photos/Cell diagrams/plant cell.jpg
        // The location needs at least three colon-separated parts, or the indexing throws
        // ArrayIndexOutOfBoundsException. substring(1) drops the slash before the path, so
        // localhost:10012:/Users/x.jpg gives client localhost, barcode 10012 and object id
        // Users/x.jpg.
        String client = locationParts[0];
        String barcode = locationParts[1];
        String objectId = locationParts[2].substring(1);

        setClient(client);
        setBarcode(barcode);
        setObjectId(objectId);
        setDateLastArchived(date);

        //An archive status implies the file has been archived at least once
        if(getNumArchives() == 0)
        {
            // A count already above zero is left as it is, so repeated status updates do not raise
            // it.
            setNumArchives(1);
        }
    }

    @Override
    public void updateFromCompleteArchiveJob(ArchiveJob job)
    {
        super.updateFromCompleteArchiveJob(job);

        if(job != null)
        {
            JSONObject jobData = job.getJobData();
            // An empty or missing account identifier keeps the current value instead of clearing
            // it.
            String accountID = jobData.getString("Archiware Account Identifier", "");
            if (!accountID.isEmpty()) {
                this.setAccountIdentifier(accountID);
            }
        }
    }

    public Map<String, String> extractArchiveLocationsFromHistory() throws Exception
    {
        Map<String, String> archiveLocationsToNums = new HashMap<>();

        return archiveLocationsToNums;
    }

    void updateVolumeData(ArchiwareVolume archiwareVolume)
    {
        // All five volume fields are replaced; the new barcode also changes what getGrouping and
        // getLocation return.
        this.setHandle(archiwareVolume.handle);
        this.setPool(archiwareVolume.pool);
        this.setVolume(archiwareVolume.volume);
        this.setVolumeLabel(archiwareVolume.volumeLabel);
        this.setBarcode(archiwareVolume.barcode);
    }

    /**
     * Warns if the handle is missing while archives are recorded
     * @return A JSON representation of these parameters
     */
    @Override
    public JSONObject toJSONObject()
    {
        //DEBUG LOGGING
        if(getNumArchives() > 0 && getHandle().isEmpty())
        {
            // The exception is only printed with its stack trace, never thrown, so the JSON is
            // still returned.
            new Exception("ARCHIWARE_LOG_DEBUG ArchiwareParameters::toMap - WARNING Archiware handle missing with num archives > 0 for: " + this.getMediaFilePath()).printStackTrace();
        }

        return super.toJSONObject();
    }

    /**
     * Get a list of the names of any useful parameters which are empty which could be found by searching on ArchiWare
     * @return A list of parameter names (without user id), currently only plan
     */
    public List<String> getMissingParamsToFindOnArchive() {
        List<String> missing = new ArrayList<>();

        if(getPlan().isEmpty())
        {
            // The bare key "plan" is added, not the getParamName form that is used for storage.
            missing.add(PARAM_PLAN);
        }

        return missing;
    }
}
