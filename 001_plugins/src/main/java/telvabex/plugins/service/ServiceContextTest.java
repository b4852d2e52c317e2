/*
 * Runs ServiceContext.setUpFieldDefinitions against a live server session that is shared as static
 * state across the tests. The session is opened once in oneTimeSetUp, using a licence key
 * registered under "TEST", and closed in tearDown after all tests. The test asserts nothing, so it
 * passes unless a call throws.
 */
package telvabex.plugins.service;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.test.TestCase;

public class ServiceContextTest extends TestCase {

    private static final String METADATA_PREFIX = "telvabex.catdv.test";

    private static RestAPI catDVapi;

    private static ServiceContext serviceContext;

    @BeforeAll
    public static void oneTimeSetUp() throws Exception {
    	// The key must be registered under "TEST" before createAndLogin("TEST") looks it up.
    	RestAPI.addClientKey("TEST", System.getProperty("catdv.test_service.licence_code"));
        catDVapi = RestAPI.createAndLogin("TEST"); 
        serviceContext = new ServiceContext(catDVapi);
    }
    
    @Test
    public void testSetUpFieldDefinitions() throws Exception {
        ServiceMediaParameters params = new ServiceMediaParameters(METADATA_PREFIX, "TestService");
    	JSONObject jsonPanelFieldDefaults = new JSONObject();
        jsonPanelFieldDefaults.put("readOnly", true);
        jsonPanelFieldDefaults.put("spanTwoColumns", true);
        // A null panel ID makes the panel lookup fall back to the name "Test Panel", so a rerun
        // reuses the existing panel and only adds fields that are new.
        serviceContext.setUpFieldDefinitions(null,
                                          	 "Test Panel",
                                          	 "Test Panel Description",
                                          	 jsonPanelFieldDefaults,
                                          	 getFieldGroupValues(),
                                          	 params.getFieldDefinitionValues(),
                                             Arrays.asList(params.getFieldNamesExcludedFromServicePanel()));
    }

    @AfterAll
    public static void tearDown() throws Exception {    	
        catDVapi.logoff();
    }
    
    private JSONObject getFieldGroupValues() {
    	JSONObject jsonFieldGroup = new JSONObject();
    	jsonFieldGroup.put("name", "Test service fields");
    	jsonFieldGroup.put("description", "Fields defining the Test service state");
    	jsonFieldGroup.put("objectClass", "media");
    	// Existing groups are matched on this prefix, and originInfo becomes the origin of each
    	// newly inserted field definition.
    	jsonFieldGroup.put("identifierPrefix", METADATA_PREFIX);
    	jsonFieldGroup.put("originInfo", "Test Plugin");
    	jsonFieldGroup.put("originType", "plugin");
    	return jsonFieldGroup;
    }

}
