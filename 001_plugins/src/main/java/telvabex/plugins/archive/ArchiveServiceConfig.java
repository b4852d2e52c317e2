/*
 * Holds the archive and restore settings of an archive service as named values in the service's
 * data object, and derives the values the plugin needs from them. initialiseDefaultData fills in
 * any missing settings, and the setters mark a setting as updated only when its value really
 * changes. Subclasses supply the ArchiveParameters and account objects through the abstract
 * factory methods. The shared methods use those objects to link existing archive objects, build
 * override form fields seeded from account and per-user defaults, and turn media paths into
 * archive object keys according to the location mapping.
 */
package telvabex.plugins.archive;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.text.WordUtils;

import telvabex.catdv.plugin.CommandArgument;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.service.ServiceStatus;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public abstract class ArchiveServiceConfig extends ServiceConfig
{
  public static final String CONNECTION_WARNING = "WARNING: Changing the connection details may cause some pending transfers to fail. "
                                                + "Any waiting transfers will be auto-failed. Queued transfers will proceed using "
                                                + "the new location. However, restores will fail unless the files were "
                                                + "previously archived to the new location.";

  // Persisted data properties
  private static final String USER_DEFAULT_PARAMS = "archiveUserDefaultParams";

  /**
   * Keys in the service data object. The archive and restore override entries map an override
   * parameter name to the label shown for it.
   */
  protected static final String DATA_ARCHIVE_OVERRIDES         = "Archive overrides";
  protected static final String DATA_RESTORE_OVERRIDES         = "Restore overrides";
  protected static final String DATA_LOCATION_MAPPING          = "Location mapping";
  private static final String DATA_PURGE_DIRECTORIES           = "Purge directories";
  private static final String DATA_EXCLUDE_ARCHIVED_FROM_ARCHIVE = "Exclude archived files from archive";
  private static final String DATA_EXCLUDE_EXISTING_FROM_RESTORE = "Exclude existing files from restore";
  private static final String DATA_RESTORE_TO_MEDIA_PATH        = "Use media path as restore location";
  public  static final String DATA_RECOVER_ON_RESTORE            = "Recover on restore";

  // Location mappings
  public  static final String LOCATION_MAPPING_BATCH_MIRROR = "batchMirror";
  public  static final String LOCATION_MAPPING_MIRROR       = "mirror";
  /**
   * Legacy value: getLocationMapping reports it as mediaStoreRelative, and
   * getChoicesForLocationMapping does not offer it.
   */
  public  static final String LOCATION_MAPPING_MEDIA_STORE          = "mediaStore";
  public  static final String LOCATION_MAPPING_MEDIA_STORE_RELATIVE = "mediaStoreRelative";
  public  static final String LOCATION_MAPPING_MEDIA_STORE_ABSOLUTE = "mediaStoreAbsolute";

  // Overridable params
  public  static final String OVERRIDE_PARAM_ARCHIVE_LOCATION = "archiveLocation";
  /**
   * These names are the only keys offered by getAllArchiveOverrides and getAllRestoreOverrides,
   * each labelled "Location".
   */
  public  static final String OVERRIDE_PARAM_RESTORE_LOCATION = "restoreLocation";

  // Configurable restrict command access options
  public static final String RESTRICT_ACCESS_ARCHIVE       = "config / archive";
  /**
   * Both strings appear among the levels returned by getChoicesForRestrictCommandAccess.
   */
  public static final String RESTRICT_ACCESS_ARCHIVE_PURGE = "config / archive / purge";

  // ---------------------------------------------------------------------------
  
  public ArchiveServiceConfig(JSONObject jsonService)
  {
    super(jsonService);
  }

  // ---------------------------------------------------------------------------

  public ArchiveServiceConfig(Integer id, String uid, String type, String name, String description, long dateCreated, long dateLastUpdated,
                              ServiceStatus status, JSONObject params, JSONObject data, String jobDataTemplate)
  {
    super(id, uid, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataTemplate);
  }

  //----------------------------------------------------------------------------
  
  public static JSONObject getOverrides(JSONObject overrides, String[] overrideValues)
  {
    // Pairs the values with the override names by position, so overrideValues must have at least
    // as many entries as overrides has members, in the same order as getMemberNames returns them.
    JSONObject jsonOverrideValues = new JSONObject();
    String pathSeparators = "\\/";
    int overrideIndex = 0;
    for (String overrideName : overrides.getMemberNames())
    {
      // A null value is stored as an empty string rather than being skipped, so every override
      // name appears in the result.
      String overrideValue = overrideValues[overrideIndex++];

      if (overrideValue != null)
      {
        // Trims whitespace, then strips any run of trailing slashes or backslashes: "
        // /mnt/vault\\/ " becomes "/mnt/vault", and "/" alone becomes "".
        overrideValue = overrideValue.trim();
        // Trim all trailing separators from override value
        while (!overrideValue.isEmpty() && pathSeparators.indexOf(overrideValue.charAt(overrideValue.length() - 1)) != -1)
          overrideValue = overrideValue.substring(0, overrideValue.length() - 1);
      }
      else
        overrideValue = "";

      jsonOverrideValues.put(overrideName, overrideValue);
    }

    return jsonOverrideValues;
  }

  //----------------------------------------------------------------------------
  
  protected void initialiseDefaultData()
  {
    // Superclass defaults are set first, and each setting below is written only if it is absent,
    // so existing values are never overwritten.
    super.initialiseDefaultData();

    // The three settings below read the purge setting before it is defaulted further down. A
    // config that already stores a purge setting gets "no" for each, and a new one gets "yes".
    // Moving the purge default above them would make every config get "no".
    if (!hasData(DATA_EXCLUDE_ARCHIVED_FROM_ARCHIVE))
      setExcludeArchivedFromArchive(hasData(DATA_PURGE_DIRECTORIES) ? "no" : "yes");
    if (!hasData(DATA_EXCLUDE_EXISTING_FROM_RESTORE))
      setExcludeExistingFromRestore(hasData(DATA_PURGE_DIRECTORIES) ? "no" : "yes");
    if (!hasData(DATA_RESTORE_TO_MEDIA_PATH))
      setRestoreToMediaPath(hasData(DATA_PURGE_DIRECTORIES) ? "no" : "yes");
    // A missing purge setting defaults to "yes", after the three checks above have seen it as
    // absent.
    if (!hasData(DATA_PURGE_DIRECTORIES))
      setPurgeDirectories("yes");
    if (!hasData(DATA_RECOVER_ON_RESTORE))
      setRecoverOnRestore("no");
    // Both override sets default to the empty objects from the getDefault methods, so no override
    // is offered until one is added.
    if (!hasData(DATA_ARCHIVE_OVERRIDES)) 
      setArchiveOverrides(getDefaultArchiveOverrides());
    if (!hasData(DATA_RESTORE_OVERRIDES)) 
      setRestoreOverrides(getDefaultRestoreOverrides());
  }

  // ---------------------------------------------------------------------------

  public ArchiveParameters createServiceMediaParameters()
  {
    // A null service path asks the subclass for parameters that are not tied to any account or
    // container.
    return createArchiveParameters(null);
  }

  // ---------------------------------------------------------------------------
  
  public abstract ArchiveParameters createArchiveParameters(ServicePath servicePath);

  // ---------------------------------------------------------------------------
  
  public abstract void applyOverrides(ArchiveParameters archiveParameters, JSONObject overrideValues);

  // ---------------------------------------------------------------------------
  
  public ServiceMediaFile createArchivedServiceMediaFile(String accountIdentifier, String containerName, ArchiveServiceFile archiveServiceFile) throws Exception
  {
    // A missing modification time gives "", and then the last-archived date is left unset below.
    String dateLastModified = archiveServiceFile.lastModified != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(archiveServiceFile.lastModified) : "";
    
    // Set archive parameters
    ServicePath servicePath = new ServicePath();
    servicePath.accountIdentifier = accountIdentifier;
    servicePath.containerName = containerName;
    // Builds parameters for an object that already exists in the archive, identified by account,
    // container and key. Job, parent job, user and batch fields are zeroed or emptied because no
    // transfer job produced it.
    ArchiveParameters archiveParams = createArchiveParameters(servicePath);
    archiveParams.setObjectId(archiveServiceFile.key);
    archiveParams.setBatchId("");
    archiveParams.setJobId(0);
    archiveParams.setParentJobId(0);
    archiveParams.setUserId(0);
    // For example, a service name of "Vault" gives the status "Linked to existing Vault archive".
    archiveParams.setStatus(String.format("Linked to existing %s archive", archiveParams.getServiceName()));
    archiveParams.setMediaFilePath(archiveServiceFile.fileParams.getOrDefault("mediaFilePath", ""));
    archiveParams.setNumArchives(1);
    if (!dateLastModified.isEmpty())
      archiveParams.setDateLastArchived(dateLastModified);
    // The history entry reuses the status just set and is attributed to "Administrator".
    // saveLastArchived runs only after all fields above are filled in.
    archiveParams.addHistoryEntry(archiveParams.getDate(), "Administrator", archiveParams.getStatus(), "");
    archiveParams.setLocation(archiveParams.getLocation());
    archiveParams.saveLastArchived();

    // Create a media file with the archive parameters
    String mediaFilePath = archiveServiceFile.fileParams.getOrDefault("mediaFilePath", 
                                                                     "/" + getType()
                                                                     + "/" + accountIdentifier
                                                                     + "/" + containerName
                                                                     + "/" + archiveServiceFile.key);
    // When the file has no "mediaFilePath" entry, the media path is built from the type, account,
    // container and key: type "t", account "acc", container "c" and key "a/b.mov" give
    // "/t/acc/c/a/b.mov". In that case the parameters themselves hold "" as the media path.
    return new BasicServiceMediaFile(0, mediaFilePath, archiveServiceFile.fileSize, null, archiveParams);
  }

  //----------------------------------------------------------------------------

  public String[] getChoicesForRestrictCommandAccess()
  {
    // Access levels ordered from least to most restrictive, with the two archive-specific entries
    // between "config" and the "all" options.
    return new String[]
    {
      "none",
      "config",
      RESTRICT_ACCESS_ARCHIVE,
      RESTRICT_ACCESS_ARCHIVE_PURGE,
      "all (excl queue)",
      "all"
    };
  }

  //----------------------------------------------------------------------------

  public void setArchiveOverrides(JSONObject value)
  {
    setDataValue(DATA_ARCHIVE_OVERRIDES, value);
  }

  public void addArchiveOverride(String name, String label)
  {
    // Adds or replaces the label for name in the object returned by getArchiveOverrides.
    getArchiveOverrides().put(name, label);
  }

  public JSONObject getArchiveOverrides()
  {
    // Returns the selected archive overrides, as opposed to getAllArchiveOverrides, which lists
    // every override that can be offered.
    return getData().getJSONObject(DATA_ARCHIVE_OVERRIDES);
  }

  // Default value applies if config data does not exist
  public JSONObject getDefaultArchiveOverrides()
  {
    return new JSONObject();
  }

  public JSONObject getAllArchiveOverrides()
  {
    // A new object is built on each call, so changes to the result do not affect later calls.
    JSONObject overridableConfigParams = new JSONObject();
    overridableConfigParams.put(OVERRIDE_PARAM_ARCHIVE_LOCATION, "Location");
    return overridableConfigParams;
  }

  // ---------------------------------------------------------------------------

  public void setRestoreOverrides(JSONObject value)
  {
    setDataValue(DATA_RESTORE_OVERRIDES, value);
  }

  public void addRestoreOverride(String name, String label)
  {
    getRestoreOverrides().put(name, label);
  }

  public JSONObject getRestoreOverrides()
  {
    return getData().getJSONObject(DATA_RESTORE_OVERRIDES);
  }

  // Default value applies if config data does not exist
  public JSONObject getDefaultRestoreOverrides()
  {
    return new JSONObject();
  }

  public JSONObject getAllRestoreOverrides()
  {
    JSONObject overridableConfigParams = new JSONObject();
    overridableConfigParams.put(OVERRIDE_PARAM_RESTORE_LOCATION, "Location");
    return overridableConfigParams;
  }

  // ---------------------------------------------------------------------------

  public void setLocationMapping(String value)
  {
    // Compares against the normalised mapping, so writing "mediaStoreRelative" over a stored
    // legacy "mediaStore" rewrites the value without marking it updated. A null value throws here.
    if (!value.equals(getLocationMapping()))
      setDataUpdated(DATA_LOCATION_MAPPING);

    setDataValue(DATA_LOCATION_MAPPING, value);
  }

  public String getLocationMapping()
  {
    // A missing mapping reads as "".
    String locationMapping = getData().getString(DATA_LOCATION_MAPPING, "");

    // Redefine legacy mediaStore configurations as mediaStoreRelative
    if (locationMapping.equals(LOCATION_MAPPING_MEDIA_STORE))
      locationMapping = LOCATION_MAPPING_MEDIA_STORE_RELATIVE;
    
    return locationMapping;
  }

  public String[] getChoicesForLocationMapping()
  {
    // The legacy "mediaStore" value is omitted, so choices only cover the four current mappings.
    return new String[]
    {
      LOCATION_MAPPING_BATCH_MIRROR,
      LOCATION_MAPPING_MIRROR,
      LOCATION_MAPPING_MEDIA_STORE_RELATIVE,
      LOCATION_MAPPING_MEDIA_STORE_ABSOLUTE
    };
  }
  
  // ---------------------------------------------------------------------------

  public void setPurgeDirectories(String value)
  {
    // Like the other setters, the value is compared with the current value so that only a real
    // change is flagged through setDataUpdated, and the value is then stored either way.
    if (!value.equals(getPurgeDirectories()))
      setDataUpdated(DATA_PURGE_DIRECTORIES);

    setDataValue(DATA_PURGE_DIRECTORIES, value);
  }

  public String getPurgeDirectories()
  {
    // No fallback is given here, unlike getRestoreToMediaPath, which falls back to "no".
    return getData().getString(DATA_PURGE_DIRECTORIES);
  }

  // ---------------------------------------------------------------------------

  public void setRecoverOnRestore(String value)
  {
    if (!value.equals(getRecoverOnRestore()))
      setDataUpdated(DATA_RECOVER_ON_RESTORE);

    setDataValue(DATA_RECOVER_ON_RESTORE, value);
  }

  public String getRecoverOnRestore()
  {
    return getData().getString(DATA_RECOVER_ON_RESTORE);
  }

  // ---------------------------------------------------------------------------

  public void setExcludeArchivedFromArchive(String value)
  {
    if (!value.equals(getExcludeArchivedFromArchive()))
      setDataUpdated(DATA_EXCLUDE_ARCHIVED_FROM_ARCHIVE);

    setDataValue(DATA_EXCLUDE_ARCHIVED_FROM_ARCHIVE, value);
  }

  public String getExcludeArchivedFromArchive()
  {
    return getData().getString(DATA_EXCLUDE_ARCHIVED_FROM_ARCHIVE);
  }

  // ---------------------------------------------------------------------------

  public void setExcludeExistingFromRestore(String value)
  {
    if (!value.equals(getExcludeExistingFromRestore()))
      setDataUpdated(DATA_EXCLUDE_EXISTING_FROM_RESTORE);

    setDataValue(DATA_EXCLUDE_EXISTING_FROM_RESTORE, value);
  }

  public String getExcludeExistingFromRestore()
  {
    return getData().getString(DATA_EXCLUDE_EXISTING_FROM_RESTORE);
  }

  // ---------------------------------------------------------------------------

  public void setRestoreToMediaPath(String value)
  {
    if (!value.equals(getRestoreToMediaPath()))
      setDataUpdated(DATA_RESTORE_TO_MEDIA_PATH);

    setDataValue(DATA_RESTORE_TO_MEDIA_PATH, value);
  }

  public String getRestoreToMediaPath()
  {
    return getData().getString(DATA_RESTORE_TO_MEDIA_PATH, "no");
  }

  // ---------------------------------------------------------------------------
  
  public JSONObject getDefaultParams(int userID)
  {
    JSONObject defaultParams;
    
    // Creates the container for per-user defaults on first use. Entries are keyed by the user ID
    // as a string, for example "42".
    if (!hasData(USER_DEFAULT_PARAMS))
      setDataValue(USER_DEFAULT_PARAMS, new JSONObject());

    defaultParams = new JSONObject();
    // A user without an entry gets a new empty object, and that object is both stored and
    // returned.
    if (!getData().getJSONObject(USER_DEFAULT_PARAMS).containsKey(""+userID))
      getData().getJSONObject(USER_DEFAULT_PARAMS).put(""+userID, defaultParams);
    else
    {
      // For an existing user, only the keys named in the current archive or restore overrides are
      // kept. A default for an override that has since been removed is dropped before it can seed
      // a form field.
      defaultParams = getData().getJSONObject(USER_DEFAULT_PARAMS).getJSONObject(""+userID);
      
      // Remove default params that aren't in the current archive and restore overrides
      Set<String> allowedOverrides = new HashSet<>();
      allowedOverrides.addAll(getArchiveOverrides().keySet());
      allowedOverrides.addAll(getRestoreOverrides().keySet());
      defaultParams.keySet().retainAll(allowedOverrides);
    }      
    
    return defaultParams;
  }

  // ---------------------------------------------------------------------------

  public void updateUserDefaults(int userID, JSONObject userDefaults)
  {
    // Goes through getDefaultParams, so the user's entry exists and stale keys have been pruned
    // before the changes are applied.
    JSONObject userDefaultParams = getDefaultParams(userID);

    for (Entry<String,Object> userDefault : userDefaults.entrySet())
    {
      // A null or empty value clears that user default rather than storing a blank. Any other
      // value is stored as given, replacing an earlier one.
      if (userDefault.getValue() == null || userDefault.getValue().toString().isEmpty())
        userDefaultParams.remove(userDefault.getKey());
      else
        userDefaultParams.put(userDefault.getKey(), userDefault.getValue());
    }
  }

  //----------------------------------------------------------------------------
  
  public abstract ArchiveAccount createAccount();

  // ---------------------------------------------------------------------------

  public abstract ArchiveAccount createAccount(JSONObject jsonAccount);

  //----------------------------------------------------------------------------
  
  public Optional<String> getFirstAccountIdentifier()
  {
    // Returns the first member name as ordered by getMemberNames, or empty when there are no
    // accounts.
    if (getAccounts().size() == 0)
      return Optional.empty();
    else
      return Optional.of(getAccounts().getMemberNames()[0]);
  }

  //----------------------------------------------------------------------------
  
  public Optional<String> getDefaultAccountIdentifier()
  {
    JSONObject accounts = getAccounts();
    
    // Returns the first account whose "is_default" flag is true. An account without the flag
    // counts as not default.
    for (String identifier : accounts.keySet())
    {
      JSONObject jsonAccount = accounts.getJSONObject(identifier);
      if (jsonAccount.getBoolean("is_default", false))
        return Optional.of(identifier);
    }
    
    return Optional.empty();
  }

  // ---------------------------------------------------------------------------

  public Optional<ArchiveAccount> getDefaultAccount()
  {
    // Same search as getDefaultAccountIdentifier, but the matching JSON is turned into an account
    // object by the subclass. Each account value must be a JSONObject for the cast to succeed.
    for (Entry<String,Object> accountEntry : getAccounts().entrySet())
    {
      JSONObject jsonAccount = (JSONObject) accountEntry.getValue();
      if (jsonAccount.getBoolean("is_default", false))
        return Optional.of(createAccount(jsonAccount));
    }

    return Optional.empty();
  }

  // ---------------------------------------------------------------------------

  public int getAccountsInUseCount()
  {
    int accountsInUseCount = 0;
    
    // Counts accounts whose "in_use" flag is true, so a missing flag counts as not in use.
    for (Entry<String,Object> accountEntry : getAccounts().entrySet())
    {
      JSONObject jsonAccount = (JSONObject) accountEntry.getValue();
      if (jsonAccount.getBoolean("in_use", false))
        accountsInUseCount ++;
    }
    
    return accountsInUseCount;
  }

  // ---------------------------------------------------------------------------
  
  public void migrateToMultipleAccounts()
  {
    // Runs the superclass migration first, then drops the "Allow override" data value.
    super.migrateToMultipleAccounts();
    
    // Remove obsolete data items
    removeDataValue("Allow override");
  }
  
  //----------------------------------------------------------------------------
  
  public String getHTML()
  {
    // Builds a two-column HTML table of the service details, the default account name ("" if none)
    // and the status.
    StringBuilder html = new StringBuilder();
    
    html.append("<table>");

    html.append("<tr>").append("<td>Name: </td><td>").append(getName()).append("</td></tr>");
    html.append("<tr>").append("<td>Description: </td><td>").append(getDescription()).append("</td></tr>");
    html.append("<tr>").append("<td>Mode: </td><td>").append(getServiceMode()).append("</td></tr>");
    html.append("<tr>").append("<td>UID: </td><td>").append(getUID()).append("</td></tr>");
    html.append("<tr>").append("<td>Default account: </td><td>&nbsp;</td></tr>");
    html.append("<tr>").append("<td>Name: </td><td>").append(getDefaultAccountIdentifier().orElse("")).append("</td></tr>");
    html.append("<tr>").append("<td>Status: </td><td>").append(getStatus().getName()).append("</td></tr>");
    html.append("<tr>").append("<td>Status Details: </td><td>").append(getStatus().getDetails()).append("</td></tr>");
    // One row is added per status data entry, with the value wrapped at 120 characters using
    // "<br/>" as the break; words longer than that are split.
    for (Entry statusDataEntry : getStatus().getData().entrySet())
      html.append("<tr>").append("<td>").append("Status ").append(statusDataEntry.getKey()).append(": </td><td>").append(WordUtils.wrap(statusDataEntry.getValue().toString(), 120, "<br/>", true)).append("</td></tr>");

    html.append("</table>");
    
    return html.toString();
  }
  
  // ---------------------------------------------------------------------------
  
  public String generateArchiveKey(ServiceMediaFile serviceMediaFile, String objectKeyPrefix)
  {
    // Uses the configured mapping and the file's batch ID. Backslashes become slashes and "//"
    // pairs are collapsed first. A non-empty prefix wins over everything else, then batchMirror
    // prepends the batch ID: batch "b1" and "/media/clip.mov" give "b1/media/clip.mov", and an
    // empty batch ID leaves the path unchanged.
    return generateArchiveKey(serviceMediaFile.getMediaFile().getPath(), objectKeyPrefix, getLocationMapping(), serviceMediaFile.getParams().getBatchId());
  }

  // ---------------------------------------------------------------------------
  
  public static String generateArchiveKey(String archivablePath, String objectKeyPrefix, String locationMapping, String batchID)
  {
    // Replace backslash with forward slash as path separator
    archivablePath = archivablePath.replace("\\", "/");

    // Collapse double slashes
    archivablePath = archivablePath.replace("//", "/");
    
    // If there is a prefix, remove the leading slash and append the filename
    if (!objectKeyPrefix.isEmpty())
    {
      // With a prefix only the file name is kept, and one leading slash is removed from the
      // prefix: "/vault" and "C:\\media\\clip.mov" give "vault/clip.mov".
      Path path = Paths.get(archivablePath);
      String filename = path.getFileName().toString();
      // The prefix is known to be non-empty here, so charAt(0) cannot fail.
      if (objectKeyPrefix.charAt(0) == '/')
        objectKeyPrefix = objectKeyPrefix.substring(1);
      return objectKeyPrefix + "/" + filename;
    }
    
    // Add batchID prefix if batchMirror mapping
    if (locationMapping.equals(ArchiveServiceConfig.LOCATION_MAPPING_BATCH_MIRROR))
      return !batchID.isEmpty() ? batchID + (archivablePath.charAt(0) != '/' ? "/" : "") + archivablePath : archivablePath; 

    // Remove volume info / leading separators for remaining location mappings
    archivablePath = archivablePath.replaceFirst("([a-zA-Z]):", "$1"); // Remove device if windows is used 
    // For the other mappings, the first letter followed by a colon loses the colon, and then
    // leading slashes are removed: "C:\\media\\clip.mov" becomes "C/media/clip.mov". "//" can
    // still lead here because collapsing is a single pass ("///x" becomes "//x"). An empty path
    // reaching this point throws.
    if (archivablePath.startsWith("//"))
      archivablePath = archivablePath.substring(2);
    else if (archivablePath.charAt(0) == '/')
      archivablePath = archivablePath.substring(1);
    
    return archivablePath;
  }
  
  // ---------------------------------------------------------------------------

  public String getMetadataPrefix()
  {
    // Fixed prefix, the same for every archive service config.
    return "telvabex.catdv.archive";
  }
  
  // ---------------------------------------------------------------------------

  public ArrayList<CommandArgument> getOverrideFields(JSONObject selectedOverrides, int userID)
  {
    // Without a default account, an empty object is used, so only user defaults can supply initial
    // values.
    Optional<String> defaultAccountIdentifier = getDefaultAccountIdentifier();
    JSONObject defaultAccount = defaultAccountIdentifier.isPresent() ? getAccount(defaultAccountIdentifier.get()) : new JSONObject();
    JSONObject userDefaults = getDefaultParams(userID);
    
    ArrayList<CommandArgument> fields = new ArrayList<>();

    for (String paramName : selectedOverrides.getMemberNames())
    {
      String label = selectedOverrides.getString(paramName);
      String[] choices = getChoicesForOverride(paramName);
      CommandArgument field;

      if (choices != null)
        field = new CommandArgument(label, "list", choices);
      else
        field = new CommandArgument(label, "text");

      // A user default takes precedence over the default account's value. If neither exists, a
      // list field starts on its first choice and a text field starts empty.
      field.initialValue = getOverrideFieldInitialValue(paramName, defaultAccount, userDefaults);
      if (field.initialValue == null)
        field.initialValue = choices != null ? choices[0] : ""; // Ensure first choice not blank

      fields.add(field);
    }

    return fields;
  }

  // ---------------------------------------------------------------------------
  
  public String[] getChoicesForOverride(String paramName)
  {
    // Only the recover-on-restore override is offered as a yes/no list. Any other name gets null,
    // which makes getOverrideFields build a text field.
    if (paramName.equals(DATA_RECOVER_ON_RESTORE))
      return new String[] { "yes", "no" };
    
    return null;
  }
  // ---------------------------------------------------------------------------
  
  private static String getOverrideFieldInitialValue(String paramName, JSONObject serviceAccount, JSONObject userDefaults)
  {
    // A null userDefaults is tolerated, and then only the account value is used.
    String initialValue = serviceAccount.containsKey(paramName) ? serviceAccount.getString(paramName) : null;
    if (userDefaults != null && userDefaults.containsKey(paramName))
      initialValue = userDefaults.getString(paramName);
    return initialValue;
  }
  
  // ---------------------------------------------------------------------------

  public JSONObject getJobData(String jobType, String accountIdentifier, JSONObject overrideValues)
  {
    // Returns an empty object whatever the job type, account or overrides.
    return new JSONObject();
  }
}
