/*
 * Supplies a "TEST" archive service config, a factory that builds it through each constructor
 * form, and a minimal account backed by a JSONObject. The account identifier travels under the key
 * "test.account_identifier" in account JSON, in override values and as the account param name, so
 * panel fields, accounts and overrides all meet on that one key. Media parameters keep any service
 * name already present and fall back to the type, while parameters built from a service path take
 * the config's name and the path's account.
 */
package telvabex.plugins.archive;

import java.util.Map;

import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceConfigFactory;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.service.ServiceStatus;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * The "TEST" archive service config that the generic tests use. getType and
 * createServiceMediaParameters use no instance state, so they work on Mockito mocks too.
 */
public class TestArchiveServiceConfig extends ArchiveServiceConfig
{
  public static final String SERVICE_TYPE = "TEST";
  static final String DEFAULT_UID = "telvabex.catdv.plugin.test_archive.1";

  /**
   * Each factory method hands its arguments unchanged to the matching constructor.
   */
  public static class TestArchiveServiceConfigFactory implements ServiceConfigFactory
  {
    @Override
    public ServiceConfig createServiceConfig(String uid)
    {
      return new TestArchiveServiceConfig(uid);
    }

    @Override
    public ServiceConfig createServiceConfig(JSONObject jsonService)
    {
      return new TestArchiveServiceConfig(jsonService);
    }

    @Override
    public ServiceConfig createServiceConfig(Integer id, String uid, String type, String name, String description, long dateCreated,
                                             long dateLastUpdated, ServiceStatus status, JSONObject params, JSONObject data, String jobDataTemplate)
    {
      return new TestArchiveServiceConfig(id, uid, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataTemplate);
    }
  }

  // A test account: its identifier and the JSON it was made from
  static class TestAccount implements ArchiveAccount
  {
    private final JSONObject jsonAccount;

    TestAccount(JSONObject jsonAccount)
    {
      this.jsonAccount = jsonAccount;
    }

    @Override
    public String getIdentifier()
    {
      // Reads the same key that getAccountIdentifierParamName returns and applyOverrides reads; a
      // missing key gives "".
      return jsonAccount.getString("test.account_identifier", "");
    }

    @Override
    public JSONObject getAsJSONObject()
    {
      // Returns the held object itself, so merges made by updateFromCommandParams show up in it.
      return jsonAccount;
    }

    @Override
    public void updateFromCommandParams(Map<String, String> params)
    {
      // Merges every command param into the account JSON, replacing values with the same key and
      // keeping all others.
      jsonAccount.putAll(params);
    }

    @Override
    public boolean isMissingMandatoryValue()
    {
      // The identifier is the only mandatory value; an absent or empty one counts as missing.
      return getIdentifier().isEmpty();
    }

    @Override
    public boolean isInUse()
    {
      // An absent "in_use" flag reads as false, so accounts from createAccount() start as not in
      // use.
      return jsonAccount.getBoolean("in_use", false);
    }

    @Override
    public String getHTML()
    {
      return "<tr><td>Account Identifier: </td><td>" + getIdentifier() + "</td></tr>";
    }
  }

  public TestArchiveServiceConfig()
  {
    this(DEFAULT_UID);
  }

  public TestArchiveServiceConfig(String uid)
  {
    // Has no id, sets both dates to now, uses status 10 "Configured", and starts with empty
    // params, empty data and an empty job data template.
    super(null, uid, SERVICE_TYPE, "Test", "Test archive service", System.currentTimeMillis(), System.currentTimeMillis(),
          new ServiceStatus(10, "Configured"), new JSONObject(), new JSONObject(), "");
  }

  public TestArchiveServiceConfig(JSONObject jsonService)
  {
    super(jsonService);
  }

  public TestArchiveServiceConfig(Integer id, String uid, String type, String name, String description, long dateCreated, long dateLastUpdated,
                                  ServiceStatus status, JSONObject params, JSONObject data, String jobDataTemplate)
  {
    super(id, uid, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataTemplate);
  }

  @Override
  protected void initialiseDefaultData()
  {
    super.initialiseDefaultData();

    // Mirror mapping is set only when no mapping is stored yet, so a mapping loaded from JSON is
    // kept.
    if (!hasData(DATA_LOCATION_MAPPING))
      setLocationMapping(LOCATION_MAPPING_MIRROR);
  }

  @Override
  public String getType()
  {
    return SERVICE_TYPE;
  }

  @Override
  public ArchiveParameters createServiceMediaParameters(String mediaPath, Map<String, String> paramsIn)
  {
    ArchiveParameters parameters = new ArchiveParameters(SERVICE_TYPE, paramsIn);
    // Keeps the service name that paramsIn already holds; only an empty one is replaced by the
    // type "TEST".
    if (parameters.getServiceName().isEmpty())
      parameters.setServiceName(SERVICE_TYPE);
    return parameters;
  }

  @Override
  public ArchiveParameters createArchiveParameters(ServicePath servicePath)
  {
    ArchiveParameters parameters = new ArchiveParameters(SERVICE_TYPE);
    // Unlike createServiceMediaParameters, takes the service name from this config.
    parameters.setServiceName(getName());
    // A null path or a null account leaves the account unset, so getAccountIdentifier returns "".
    if (servicePath != null && servicePath.accountIdentifier != null)
      parameters.setAccountIdentifier(servicePath.accountIdentifier);
    return parameters;
  }

  @Override
  public void applyOverrides(ArchiveParameters archiveParameters, JSONObject overrideValues)
  {
    String accountIdentifier = overrideValues.getString("test.account_identifier", "");
    // Only a non-empty override replaces the account; an absent or empty value leaves the current
    // one.
    if (!accountIdentifier.isEmpty())
      archiveParameters.setAccountIdentifier(accountIdentifier);
  }

  @Override
  public String getAccountIdentifierParamName()
  {
    return "test.account_identifier";
  }

  @Override
  public ArchiveAccount createAccount()
  {
    // Starts empty, so isMissingMandatoryValue is true until an identifier is set.
    return new TestAccount(new JSONObject());
  }

  @Override
  public ArchiveAccount createAccount(JSONObject jsonAccount)
  {
    return new TestAccount(jsonAccount);
  }
}
