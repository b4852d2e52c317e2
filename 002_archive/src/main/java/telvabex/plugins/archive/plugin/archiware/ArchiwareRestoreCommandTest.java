/*
 * Runs the shared restore test suite against the Archiware plugin. It subclasses
 * RestoreCommandTest and re-declares each inherited test with JUnit 5 annotations, so each test
 * draws its cases from the named provider method and then hands them straight to the superclass
 * body. A lazily created Archiware helper supplies the plugin-specific fixtures. One-time setup
 * prepares the common archive environment before the Archiware helper. Teardown clears the
 * simulated-offline flag before the base cleanup, and the archive-success hook adds a volume-data
 * check on top of the base step.
 */
package telvabex.plugins.archive.plugin.archiware;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.plugins.archive.archiware.NSDChat;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.archive.plugin.transfer.RestoreCommandTest;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;

public class ArchiwareRestoreCommandTest extends RestoreCommandTest
{
	/**
	 * Stays null until getTestHelper first runs; after that, every call returns this same
	 * instance.
	 */
	private ArchiwarePluginTestHelper testHelper = null;

	@BeforeAll
	public static void oneTimeSetUp() throws Exception
	{
		// The base archive environment must exist first, because the Archiware-specific
		// initialisation on the next line builds on it.
		ArchivePluginTestCase.oneTimeSetUp();
		ArchiwarePluginTestHelper.init();
	}

	@Override
	@AfterEach
	public void tearDown() throws Exception
	{
		// A test may have switched NSDChat to simulated offline. Resetting it here keeps that
		// state out of the next test, and doing it before super.tearDown lets the base cleanup run
		// with the connection back online.
		NSDChat.setSimulateOffline(false);
		
		super.tearDown();
	}

	/**
	 * The declared return type is the base helper type, so base-class code can reach fixtures
	 * through it while this class supplies the Archiware subtype.
	 */
	public ArchivePluginTestHelper getTestHelper() 
	{
		if (testHelper == null)
		{
			testHelper = new ArchiwarePluginTestHelper();
		}

		return testHelper;
	}
	/**
	 * These overrides exist only to attach the parameter annotations, and each passes its
	 * arguments unchanged to the inherited test. JUnit resolves each provider name as a static
	 * method on this class or its superclasses.
	 */
	@ParameterizedTest
	@MethodSource("restoreOneClipDataProvider")
	@Override
	public void testRestoreOneClip(String cmd, String[] clipNames, OperationResult result) throws Exception 
	{
		super.testRestoreOneClip(cmd, clipNames, result);
	}

	@ParameterizedTest
	@MethodSource("restoreOneClipDataWithLocationOverrideDataProvider")
	@Override
	public void testRestoreOneClipWithLocationOverride(String cmd, String[] clipNames, OperationResult result) throws Exception
	{
		super.testRestoreOneClipWithLocationOverride(cmd, clipNames, result);
	}

	@ParameterizedTest
	@MethodSource("restoreMultipleClipsDataProvider")
	@Override
	public void testRestoreMultipleClips(String cmd, String[] clipNames, OperationResult result) throws Exception 
	{
		super.testRestoreMultipleClips(cmd, clipNames, result);
	}
	
	@ParameterizedTest
	@MethodSource("restoreComplexMediaDataProvider")
	@Override
	public void testRestoreComplexMedia(String cmd, String[] clipNames, OperationResult result) throws Exception 
	{
		super.testRestoreComplexMedia(cmd, clipNames, result);
	}
	
	@ParameterizedTest
	@MethodSource("restoreImageSequenceDataProvider")
	@Override
	public void testRestoreImageSequence(String cmd, String[] clipNames, int jobRunWait, OperationResult result) throws Exception 
	{
		super.testRestoreImageSequence(cmd, clipNames, jobRunWait, result);
	}
	
	@ParameterizedTest
	@MethodSource("restoreContainerDataProvider")
	@Override
	public void testRestoreContainer(String cmd, String[] clipNames, OperationResult result) throws Exception 
	{
		super.testRestoreContainer(cmd, clipNames, result);
	}

	@ParameterizedTest
	@MethodSource("restoreContainerOfMetaclipsDataProvider")
	@Override
	public void testRestoreContainerOfMetaclips(String cmd, String[] clipNames, OperationResult result) throws Exception
	{
		super.testRestoreContainerOfMetaclips(cmd, clipNames, result);
	}
	
	@Test
    @Override
	public void testRestoreClipNetworkOutage() throws Exception
	{
		super.testRestoreClipNetworkOutage();
	}

	@Test
    @Override
    public void testRestoreClipNotArchived() throws Exception
	{
		super.testRestoreClipNotArchived();
	}
	
	@ParameterizedTest
	@MethodSource("restoreClipOutstandingJobDataProvider")
    @Override
	public void testRestoreClipOutstandingJob(String jobType, int jobStatusCode, String response) throws Exception 
	{
		super.testRestoreClipOutstandingJob(jobType, jobStatusCode, response);
	}
	
	
	/**
	 * Uses the same provider as the active outstanding-job test, so both tests run over identical
	 * job types, status codes and responses.
	 */
	@ParameterizedTest
	@MethodSource("restoreClipOutstandingJobDataProvider")
    @Override
	public void testRestoreClipOutstandingInactiveJob(String jobType, int jobStatusCode, String response) throws Exception 
	{
		super.testRestoreClipOutstandingInactiveJob(jobType, jobStatusCode, response);
	}
	
	@ParameterizedTest
	@MethodSource("restoreMultipleClipsOneNonExistentDataProvider")
    @Override
	public void testRestoreMultipleClipsOneNonExistent(String cmd, String[] clipNames, OperationResult result) throws Exception
	{
		super.testRestoreMultipleClipsOneNonExistent(cmd, clipNames, result);
	}

    @Override
    protected ServiceClip givenClipArchiveSucceeded(ServiceClip clip) throws Exception 
    {
    	// The base archive step runs first, and the volume-data check applies to the clip it
    	// returns, not to the clip passed in.
    	ServiceClip jobClip = super.givenClipArchiveSucceeded(clip);
    	
    	// Lightweight directories carry no volume data
    	if (!clip.getClipType().isLightweightDirectory())
    	{
			testHelper.verifyClipHasVolumeData(jobClip); 
    	}
    	
    	return jobClip;
    }
	
}
