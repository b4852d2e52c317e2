package telvabex.plugins.service;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ServiceContext {

	protected RestAPI catDVapi;

	public ServiceContext(RestAPI catDVapi) {
		super();
		this.catDVapi = catDVapi;
	}
	
	@Deprecated
	public boolean checkInProcessRestAPILicence(ServiceConfig serviceConfig, String clientCode) throws Exception {
		try {
			checkRestAPILicence(clientCode);
			return true;
		} catch (Exception ex) {
			// Any failure, including a missing client key, becomes false instead of an exception.
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Checks the self-signed licence for use of the In-Process Rest API.
	 * 
	 * @param clientCode
	 * @throws ServiceException if no licence is found or the licence is invalid
	 */
	void checkRestAPILicence(String clientCode) throws Exception {
		// The client key must be registered with RestAPI before any check, otherwise no server
		// call is made.
		if (!RestAPI.hasClientKey(clientCode)) {
			throw new ServiceException("No plugin licence found for " + clientCode);
		}
		String restAPILicenceError = catDVapi.checkRestAPILicence(RestAPI.getClientKey(clientCode));
		// An empty string from the server means the licence is valid. Any other text is the error
		// reason.
		if (!restAPILicenceError.isEmpty()) {
			throw new ServiceException("Plugin licence invalid for " + clientCode + " - " + restAPILicenceError);
		}
	}
	
	@Deprecated
	public ServiceConfig getService(String UID) throws Exception {
		JSONObject jsonService = catDVapi.getServiceByUID(UID);
		// Returns null when no service has this UID.
		return jsonService != null ? createServiceConfig(jsonService) : null;
	}
	
	@Deprecated
	public boolean serviceExists(final String uid) throws Exception {
		JSONObject jsonService = catDVapi.getServiceByUID(uid);
		return jsonService != null;
	}

	/**
	 * Params are sent encrypted, and the returned config is rebuilt from the server reply with
	 * params decrypted.
	 */
	public ServiceConfig createService(ServiceConfig serviceConfig) throws Exception {
		JSONObject jsonService = serviceConfig.getJSONWithEncryptedParams();
		jsonService = catDVapi.insertService(jsonService);
		if (jsonService == null) {
			throw new ServiceException("Create service failed");
		}
		return createServiceConfig(jsonService);
	}

	/**
	 * Returns the status (code, name, details and data) of the service with the given UID.
	 * 
	 * @param uid
	 * @return
	 * @throws Exception
	 */
	public ServiceStatus getServiceStatus(final String uid) throws Exception {
		JSONObject jsonService = catDVapi.getServiceByUID(uid);
		// This requires an existing service. Unlike findServiceByUID, there is no null check on
		// the lookup result.
		ServiceStatus serviceStatus = new ServiceStatus(
			jsonService.getInteger("statusCode"),
			jsonService.getString("status"),
			jsonService.getString("statusDetails"),
			jsonService.getJSONObject("statusData")
		);
		return serviceStatus;
	}
	
	public ServiceConfig updateServiceStatus(ServiceConfig serviceConfig, int newStatusCode) throws Exception {
		// update the status unconditionally
		return updateServiceStatus(serviceConfig, null, newStatusCode, null);
	}
	
	/**
	 * Updates the service status if the current status matches the given
	 * expectedStatusCode. If expectedStatusCode is null then the status is
	 * updated unconditionally.
	 * 
	 * @param serviceConfig
	 * @param expectedStatusCode current status code match required for update,
	 *                           or null to always update
	 * @param newStatusCode new status code to update
	 * @param statusData new status data to update
	 * @return the updated ServiceConfig, the given ServiceConfig if the current
	 *         status does not match, or null if no status could be resolved
	 * @throws Exception
	 */
	public ServiceConfig updateServiceStatus(ServiceConfig serviceConfig,
		                     Integer expectedStatusCode,
		                     Integer newStatusCode,
		                     JSONObject statusData) throws Exception {
		// check for current status code match if required
		if (expectedStatusCode != null) {
			JSONObject jsonCurrentService = catDVapi.getServiceByUID(serviceConfig.getUID());
			int currentStatusCode = jsonCurrentService.getInteger("statusCode");
			// These codes may replace one another even when the expected code does not match.
			List<Integer> runningOrOnline = Arrays.asList(
				20,
				30
			);
			// The status is left unchanged and the given config returned when the current code
			// differs from expectedStatusCode, unless both the current and new codes are in
			// runningOrOnline. For example, with current 20, expected 30 and new 30, the update
			// still goes ahead; with current 20, expected 30 and new 40, nothing is changed.
			if ((currentStatusCode != expectedStatusCode) &&
					!(runningOrOnline.contains(currentStatusCode) &&
							runningOrOnline.contains(newStatusCode))) {
				// current status code does not match required code
				// give up
				return serviceConfig;
			}
		}
		if (statusData == null) {
			statusData = new JSONObject();
		}
		ServiceStatus newStatus =
			ServiceStatus.getStatus(newStatusCode, statusData, serviceConfig.getName());
		// Stays null, and no server call is made, when ServiceStatus.getStatus resolves no status
		// for the code.
		ServiceConfig updatedServiceConfig = null;
		if (newStatus != null) {
			JSONObject jsonServiceStatus = new JSONObject();
			// Only the ID and the four status fields are sent, so name, config and data are not
			// part of this update.
			jsonServiceStatus.put("ID", serviceConfig.getID());
			jsonServiceStatus.put("statusCode", newStatus.getCode());
			jsonServiceStatus.put("status", newStatus.getName());
			jsonServiceStatus.put("statusDetails", newStatus.getDetails());
			jsonServiceStatus.put("statusData", newStatus.getData());
			JSONObject jsonService = catDVapi.updateService(jsonServiceStatus);
			// A null reply from the server becomes an exception, never a null return.
			if (jsonService == null) {
				throw new ServiceException("Failed to update service status for " + serviceConfig.getUID());
			}
			updatedServiceConfig = createServiceConfig(jsonService);
		}
		return updatedServiceConfig;
	}	
	
    @Deprecated
	public ServiceConfig updateServiceConfigParams(ServiceConfig serviceConfig, JSONObject params) throws Exception {
        return updateServiceConfigParams(serviceConfig);
	}
	
    public ServiceConfig updateServiceConfigParams(ServiceConfig serviceConfig) throws Exception {
        JSONObject jsonServiceConfigParams = new JSONObject();
        jsonServiceConfigParams.put("ID", serviceConfig.getID());
        jsonServiceConfigParams.put("config", serviceConfig.getEncryptedParams());
        JSONObject jsonService = catDVapi.updateService(jsonServiceConfigParams);
        if (jsonService == null) {
            throw new ServiceException("Failed to update config params for " + serviceConfig.getUID());
        }
        return createServiceConfig(jsonService);
    }
	
	public ServiceConfig updateServiceData(ServiceConfig serviceConfig) throws Exception {
		JSONObject jsonServiceData = new JSONObject();
		jsonServiceData.put("ID", serviceConfig.getID());
        jsonServiceData.put("name", serviceConfig.getName());
        jsonServiceData.put("description", serviceConfig.getDescription());
		jsonServiceData.put("data", serviceConfig.getData());
		JSONObject jsonService = catDVapi.updateService(jsonServiceData);
		if (jsonService == null) {
			throw new ServiceException("Failed to update data field for " + serviceConfig.getUID());
		}
		return createServiceConfig(jsonService);
	}
	
	public ServiceConfig updateServiceParamsAndData(ServiceConfig serviceConfig) throws Exception {
		JSONObject jsonServiceData = new JSONObject();
		jsonServiceData.put("ID", serviceConfig.getID());
        jsonServiceData.put("name", serviceConfig.getName());
        jsonServiceData.put("description", serviceConfig.getDescription());
        jsonServiceData.put("config", serviceConfig.getEncryptedParams());
		jsonServiceData.put("data", serviceConfig.getData());
		JSONObject jsonService = catDVapi.updateService(jsonServiceData);
		if (jsonService == null) {
			throw new ServiceException("Failed to update params and data for " + serviceConfig.getUID());
		}
		return createServiceConfig(jsonService);
	}
	
	public ArrayList<ServiceConfig> findServicesByType(final String serviceType) throws Exception {
		ArrayList<ServiceConfig> services = new ArrayList<ServiceConfig>();
		JSONArray jsonServices = catDVapi.getServicesByType(serviceType);
		// An empty result from the server gives an empty list.
		for (int i = 0; i < jsonServices.size(); i++) {
			JSONObject jsonService = jsonServices.getJsonObject(i);
			services.add(createServiceConfig(jsonService));
		}
		return services;
	}
	
	public ServiceConfig findServiceByUID(final String UID) throws Exception {
		JSONObject jsonService = catDVapi.getServiceByUID(UID);
		return jsonService != null ? createServiceConfig(jsonService) : null;
	}
	
	private ServiceConfig createServiceConfig(final JSONObject jsonService) throws Exception {
		String serviceType = jsonService.getString("serviceType");
		ServiceConfigFactory factory = ServiceConfigFactoryRegistry.get(serviceType);
		ServiceConfig serviceConfig = factory.createServiceConfig(jsonService);
		// The server holds params encrypted. Decrypting here means every config this class returns
		// holds plain params, while every write sends them encrypted again.
		serviceConfig.decryptParams();
		return serviceConfig;
	}
	
    @Deprecated
    public Integer setUpFieldDefinitions(Integer panelDefID,
                                         String panelName, String panelDescription, 
                                         JSONObject jsonPanelFieldDefaultOptions,                                
                                         JSONObject jsonFieldGroup,
                                         List<JSONObject> jsonFieldDefs) throws Exception {
        // An empty exclusion list puts every field on the panel.
        return setUpFieldDefinitions(panelDefID,
                                     panelName, panelDescription, 
                                     jsonPanelFieldDefaultOptions, 
                                     jsonFieldGroup, jsonFieldDefs, new ArrayList<String>());
    }
    
	/**
	 * Inserts field group and field definitions as required if not already
	 * existing. In most cases, the field defs will be insert into the Service
	 * field group. In some cases, the Service field group may be left empty (all
	 * the field defs in Service field group are excluded from the Service
	 * Contact Sheet) but the field group is still added in order to add a panel
	 * to a specific Panel Set.
	 * 
	 * @param panelDefID
	 *            the identifier for the panel to be updated
	 * @param panelName
	 *            the name for the panel to be created
	 * @param panelDescription
	 *            the description for the panel to be created
	 * @param jsonPanelFieldDefaultOptions
	 *            default options for the panel fields
	 * @param jsonFieldGroup
	 *            server-side container for the field definitions
	 * @param jsonFieldDefs
	 *            list of field definitions
	 * @param fieldNamesExcludedFromPanel
	 *            list of identifiers for the fields to be excluded from the
	 *            panel
	 * @throws Exception
	 */
	public Integer setUpFieldDefinitions(Integer panelDefID,
			                          String panelName, String panelDescription, 
			                          JSONObject jsonPanelFieldDefaultOptions,								
									  JSONObject jsonFieldGroup,
	                                  List<JSONObject> jsonFieldDefs,
	                                  List<String> fieldNamesExcludedFromPanel) throws Exception {
		// check for previous versions of the panel
		JSONObject existingPanelDef = (panelDefID != null && panelDefID != 0) ? findPanelDefByID(panelDefID) : null;
		if (existingPanelDef == null) {
			existingPanelDef = findPanelDefByName(panelName);
			if (existingPanelDef != null) {
				// Adopting the found panel's ID makes the returned value refer to the panel
				// actually used, not the ID passed in.
				panelDefID = existingPanelDef.getInteger("ID");
			}
		}
		// check for previous versions of the field definitions
		String identifierPrefix = jsonFieldGroup.getString("identifierPrefix");
		// A field group is reused if one has the same identifierPrefix, and a new one is inserted
		// only when none matches.
		JSONObject existingFieldGroup = findFieldGroupByIdentifierPrefix(identifierPrefix);
		Integer fieldGroupID = existingFieldGroup != null ? existingFieldGroup.getInteger("ID")
				                                          : catDVapi.insertFieldGroup(jsonFieldGroup);
		List<String> fieldDefIdentifiers = new ArrayList<String>();
		for (JSONObject jsonFieldDef : jsonFieldDefs) {
			fieldDefIdentifiers.add(jsonFieldDef.getString("identifier"));
		}
		Map<String, JSONObject> existingFieldDefs = findFieldDefsByIdentifiers(identifierPrefix, fieldDefIdentifiers);
		// check for previous versions of the panel field definitions
		JSONArray jsonPanelFields = new JSONArray();
		// update the panel field definitions if not already defined
		boolean newFieldDefinition;
		Integer fieldDefID;
		for (JSONObject jsonFieldDef : jsonFieldDefs) {
			if (existingFieldDefs.containsKey(jsonFieldDef.getString("identifier"))) {
				fieldDefID = existingFieldDefs.get(jsonFieldDef.getString("identifier")).getInteger("ID");
				newFieldDefinition = false;
			} else {
				// This mutates the caller's field definition objects before they are inserted.
				jsonFieldDef.put("fieldGroupID", fieldGroupID);
				jsonFieldDef.put("origin", jsonFieldGroup.get("originInfo"));
				fieldDefID = catDVapi.insertFieldDefinition(jsonFieldDef);
				newFieldDefinition = true;
			}
			// only add non-excluded fields to the Service panel
			// update field defs even if field is excluded
			if (!fieldNamesExcludedFromPanel.contains(jsonFieldDef.getString("identifier"))) {
				// A field goes on the panel only when the panel is new or the field definition was
				// just inserted. Fields that already exist are never added again to an existing
				// panel.
				if (existingPanelDef == null || newFieldDefinition) { // FIXME: allow update of panel fields
					JSONObject jsonPanelFieldOptions = new JSONObject();
					jsonPanelFieldOptions.put("hideIfBlank", false);
					// Default options are applied after hideIfBlank, so they can override it.
					jsonPanelFieldOptions.putAll(jsonPanelFieldDefaultOptions);
					// This overwrites any "multiline" value from the default options, so only
					// identifiers containing "history" get multiline panel fields.
					jsonPanelFieldOptions.put("multiline", jsonFieldDef.getString("identifier").contains("history"));
					JSONObject jsonPanelField = new JSONObject();
					jsonPanelField.put("fieldDefID", fieldDefID);
					jsonPanelField.put("options", jsonPanelFieldOptions);
					jsonPanelFields.add(jsonPanelField);
				}
			}
		}
		// update panel definition if not existing
		if (existingPanelDef == null) {
			// stick with the current panel set
			JSONObject jsonPanelSet = findAnyPanelSet();
			// New panels always join this set, whether it was found or just created.
			Integer panelSetID = jsonPanelSet.getInteger("ID");
			JSONObject jsonPanelDefinition = new JSONObject();
			jsonPanelDefinition.put("name", panelName);
			jsonPanelDefinition.put("description", panelDescription);
			jsonPanelDefinition.put("type", "normal");
			jsonPanelDefinition.put("panelSetID", panelSetID);
			jsonPanelDefinition.put("fields", jsonPanelFields);
			// The panel is inserted even when every field was excluded, which still places it in
			// the panel set.
			panelDefID = catDVapi.insertPanelDefinition(jsonPanelDefinition);
		}
		// otherwise update the panel with any new fields
		else if (!jsonPanelFields.isEmpty()) {
			// don't insert if they already exist
			JSONArray updatedPanelFields = catDVapi.getPanelFields(existingPanelDef.getInteger("ID"));
			// The new fields are appended to the panel's current field list fetched from the
			// server, so existing fields keep their order.
			updatedPanelFields.addAll(jsonPanelFields);
			catDVapi.updatePanelFields(existingPanelDef.getInteger("ID"), updatedPanelFields);
		}
		return panelDefID;
	}
	
	private JSONObject findFieldGroupByIdentifierPrefix(final String identifierPrefix) throws Exception {
		JSONObject jsonFieldGroup;
		JSONArray existingFieldGroups = catDVapi.getFieldGroups();
		for (int i = 0; i < existingFieldGroups.size(); i++) {
			jsonFieldGroup = (JSONObject) existingFieldGroups.get(i);
			// Groups with no identifierPrefix are skipped. A null identifierPrefix argument
			// therefore never matches, and the caller inserts a new group.
			if (jsonFieldGroup.containsKey("identifierPrefix")
				&& jsonFieldGroup.getString("identifierPrefix") != null
				&& jsonFieldGroup.getString("identifierPrefix").equals(identifierPrefix)) {
				return jsonFieldGroup;
			}
		}
		return null;
	}
	
	private Map<String, JSONObject> findFieldDefsByIdentifiers(final String prefix, 
			                                                   final List identifiers) throws Exception {
		Map<String, JSONObject> matches = new HashMap<String, JSONObject>();
		JSONObject fieldDef;
		JSONArray fieldDefs = catDVapi.getMetadataFieldDefinitions(prefix);
		for (int i = 0; i < fieldDefs.size(); i++) {
			fieldDef = (JSONObject) fieldDefs.get(i);
			if (identifiers.contains(fieldDef.getString("identifier"))) {
				// If the server returns two definitions with the same identifier, the later one
				// wins.
				matches.put(fieldDef.getString("identifier"), fieldDef);
			}
		}
		return matches;
	}
	
	/**
	 * Finds an existing 'normal' panel def for updating.
	 * 
	 * FIXME: include panels other than 'normal' panels
	 * 
	 * @param panelDefID
	 * @return the panel def, or null if it was not found
	 * @throws Exception 
	 */
	private JSONObject findPanelDefByID(final Integer panelDefID) throws Exception {
		JSONObject panelDef = null;
		if (panelDefID != null) {
			try {
				panelDef = catDVapi.getPanelDefinition(panelDefID);
			} catch (Exception ex) {
				// A not-found panel yields null, so the caller falls back to lookup by name. Any
				// other failure propagates.
				if (ex instanceof FileNotFoundException
					|| ex.getMessage().contains("Not found")) {
					ex.printStackTrace();
				} else {
					throw ex;
				}
			}
		}
		return panelDef;
	}
	
	/**
	 * Finds an existing 'normal' panel def with the given name.
	 * 
	 * FIXME: include panels other than 'normal' panels
	 * 
	 * @param name
	 * @return the panel def, or null if none has the given name
	 * @throws Exception 
	 */
	public JSONObject findPanelDefByName(final String name) throws Exception {
		JSONObject jsonPanelDef;
		JSONArray existingPanelDefs = catDVapi.getPanelDefinitions(true);
		for (int i = 0; i < existingPanelDefs.size(); i++) {
			jsonPanelDef = (JSONObject) existingPanelDefs.get(i);
			// The first panel with an exactly equal name wins.
			if (jsonPanelDef.getString("name").equals(name)) {
				return jsonPanelDef;
			}
		}
		return null;
	}
	
	/**
	 * Finds any existing panel set or generates a new panel set and returns it.
	 * 
	 * @return
	 * @throws Exception
	 */
	private JSONObject findAnyPanelSet() throws Exception {
		JSONArray existingPanelSets = catDVapi.getPanelSets();
		JSONObject jsonPanelSet = null;
		// With no panel sets at all, a "Default" set is inserted. The returned object is built
		// locally, with the new ID added.
		if (existingPanelSets.isEmpty()) {
			// generate a Default panel set
			jsonPanelSet = new JSONObject();
			jsonPanelSet.put("name", "Default");
			jsonPanelSet.put("description", "Default generated for plugins");
			Integer panelSetID = catDVapi.insertPanelSet(jsonPanelSet);
			jsonPanelSet.put("ID", panelSetID);
			return jsonPanelSet;
		} else {
			// When several sets exist, the first one in server order is always used.
			return (JSONObject) existingPanelSets.get(0); // use the first set found
		}
	}

}
