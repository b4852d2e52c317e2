/*
 * Contract a concrete archive test supplies: the plugin instance, service identity, accounts,
 * default config, localized text by numeric ID and archive-specific checks. Default methods state
 * the optional capabilities, choose the mock archive from a system property and set the service
 * loop delay from that choice.
 */
package telvabex.plugins.archive.plugin.test;

import java.util.Map;

import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command3;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.Plugin2;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.job.Job;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.test.PluginTestHelper;

public interface ArchivePluginTestHelper extends PluginTestHelper {
	// Test Text
	int TEXT_ERR_INVALID_ACCOUNT_PARAM 	 = 1;
	int TEXT_ERR_FAILED_TO_CONNECT 		 = 2;
	int TEXT_INFO_ACCOUNT_UPDATED 		 = 3;
	int TEXT_ERR_NO_SERVICE_ACCOUNTS 	 = 4;
	int TEXT_ERR_ACCOUNT_ARCHIVE_OFFLINE = 5;
	int TEXT_ERR_ACCOUNT_NO_SELECTION	 = 6;
	int TEXT_ERR_ACCOUNT_IDENTIFIER_EXISTS = 7;
	int TEXT_ERR_ACCOUNT_IN_USE = 8;
		
	Plugin2 createPlugin();
	String getServiceType();
	String getServiceName();
	String getUUID();
	ArchiveAccount getDefaultAccount();
	ArchiveAccount getAlternativeAccount();
	ServiceConfig getDefaultServiceConfig();

	String getText(int textId);
	
	Map<String,String> getManageServiceCommandParamsAccount(ClientContext3 clientContext, Command3 command, JSONObject params) throws Exception;
	
	void setSimulateArchiveOffline(boolean offline);
	
	String getArchiveLocation(Job job, ServiceClip serviceClip, ArchiveAccount account, String restoreFolder);
	/**
	 * By default the grouping comes from the clip's params and jobType is ignored; implementations
	 * can override this per job type.
	 */
	default String getGrouping(String jobType, ServiceClip serviceClip) { return serviceClip.getParams().getGrouping(); }
	
	void useMockArchive();
	
	void verifyArchiveIsOnline();
	
	void verifyArchiveIsOffline();
	
	void verifyClipHasVolumeData(ServiceClip clip);
	
	void verifyManageServiceCommandFieldsEmpty(CommandArgument[] arguments);
	
	void verifyManageServiceCommandFieldsFilled(CommandArgument[] arguments, ArchiveServiceConfig serviceConfig);
	
	/**
	 * Default capabilities: delete and view tape details are off, clip archive activity and
	 * recover archive data are on.
	 */
	default boolean supportsDelete() { return false; }
	
	default boolean supportsViewTapeDetails() { return false; }
	
	default boolean supportsClipArchiveActivity() { return true; }
	
	default boolean supportsRecoverArchiveData() { return true; }
	
	/**
	 * The mock archive is used only when the property is exactly "yes"; an unset property gives
	 * false.
	 */
	default boolean isUsingMockArchive() { return "yes".equals(System.getProperty("catdv.test.mock_archiver")); }
	
	/**
	 * The delay is 1000 with the mock archive and 5000 otherwise. The transfer tests pass this
	 * value to givenServiceLoopDelaySetTo.
	 */
	default int getServiceLoopDelay() { return (isUsingMockArchive() ? 1000 : 5000); }
	
	default boolean objectIDHasLeadingSlash() { return false; }
}
