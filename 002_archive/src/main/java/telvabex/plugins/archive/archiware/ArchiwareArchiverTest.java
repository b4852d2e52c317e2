/*
 * Tests ArchiwareArchiver and ArchiwareArchiveServiceConfig in two groups. The first group checks
 * parameter migration, path mapping and job-file matching without a server. The second group,
 * after the section marker, calls verify, put, get and metadata operations against an archive
 * server reached through an account built from system properties. setUp rebuilds the account,
 * config and archiver before each test. Asynchronous puts and gets report to a TransferListener,
 * and the test thread polls it until it sees a completion or an error. Failure paths replace
 * NSDChat with Mockito mocks or spies, either by statically mocking createNSDChat or by spying on
 * the archiver's no-argument createNSDChat.
 */
package telvabex.plugins.archive.archiware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveTransferListener;
import telvabex.plugins.archive.BasicServiceMediaFile;
import telvabex.plugins.archive.plugin.test.ArchiverTestHelper;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public class ArchiwareArchiverTest
{
	static
	{
		try
		{
			Util.loadProperties("./test/test.properties");
			Util.loadProperties("./test/test.archiware.properties");
			// Comes after both property loads, so the system property it reads can have been set
			// by them.
			RestAPI.addClientKey("ARCAW", System.getProperty("catdv.archiware_archive.licence_code"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * setUp reassigns all five instance fields before every test, so no value carries over between
	 * tests.
	 */
	private ArchiwareArchiveServiceConfig archiwareConfig;
	private ArchiwareArchiver archiwareArchiver;
	/**
	 * Shared by reference with archiwareArchiver. Tests that change its public fields, such as
	 * plan, affect the archiver they call.
	 */
	private ArchiwareAccount accountUnderTest;
	protected ArchiverTestHelper testHelper;
	private String testDataDirName;

	@BeforeAll
	static void oneTimeSetUp()
	{
		ServiceLog.setDebug("Archiware", true);
		ArchiverTestHelper.init("Archiware");
		ArchiwareArchiver.setJobCheckInterval(10000);
	}

	/**
	 * A fresh account, config and archiver are built for every test. Some tests change shared
	 * state, for example the plan set in testVerifyAndConfigureAccountPlanInvalid, and must not affect later tests.
	 */
	@BeforeEach
	public void setUp()
	{
		// The same name, "catdvtest", is used again as the account key when the account is
		// registered with the config on the next line.
		accountUnderTest = ArchiwareAccount.createFromSystemProperties("catdvtest");
		archiwareConfig = new ArchiwareArchiveServiceConfig("test_uid");
		archiwareConfig.addAccount("catdvtest", accountUnderTest.getAsJSONObject());
		// Limits the config to one concurrent job.
		archiwareConfig.setConcurrentJobLimit(1);
		// getMediaFile casts the helper's parameters to ArchiwareParameters, which works only
		// because the helper is built from this Archiware config.
		testHelper = new ArchiverTestHelper(archiwareConfig);
		archiwareArchiver = new ArchiwareArchiver(accountUnderTest, new ServiceLog("Archiware"));
		// Later tests build expected object, metadata and restore paths from this directory name.
		testDataDirName = testHelper.getDataDir();
	}

	@Test
	public void testMigrateQLSParams()
	{
		// The keys follow the QLS layout that autoMigrateServiceMediaParameters reads. The
		// assertions below show each key landing on one parameter.
		Map<String, String> qlsParams = new HashMap<>();
		qlsParams.put("project_archive", "10001");
		qlsParams.put("archivesystem_data.1", "Default-Archive#NjkyMzczZDktNWQ2Yi00ODdiLTU5NDktYmI0NmZmZDhjNWM4");
		qlsParams.put("arc_store", "100010");
		qlsParams.put("arc_barcode", "abcdef");
		// QLS history entries are separated by '|' and their fields by tabs. The trailing '|' must
		// not produce an extra entry; the history assertion below expects exactly two.
		qlsParams.put("arc_history", "14/05/19 15:43\tbackup-host.example\tBacked Up To Tape|14/05/19 15:43\tbackup-host.example\tBacked Up To Tape Due to - 2759512|");

		// Migration starts from fresh default parameters. The returned object is used, not the one
		// passed in.
		ArchiwareParameters awParams = (ArchiwareParameters)archiwareConfig.createServiceMediaParameters();
		awParams = (ArchiwareParameters)archiwareConfig.autoMigrateServiceMediaParameters(
				awParams, "C:\\tmp\\test\\foo.jpg", qlsParams);

		// Fields with no QLS source keep their defaults: an empty batch ID and zero job, parent
		// job and user IDs.
		assertEquals("", awParams.getBatchId(), "Batch ID correct");
		assertEquals(0, awParams.getJobId(), "Job ID correct");
		assertEquals(Integer.valueOf(0), awParams.getParentJobId(), "Parent Job ID correct");
		assertEquals(0, awParams.getUserId(), "User ID correct");
		assertEquals(1, awParams.getNumArchives(), "Num archives correct");
		// The Windows path "C:\tmp\test\foo.jpg" becomes "C/tmp/test/foo.jpg". The colon after the
		// drive letter is dropped and each backslash becomes a slash, while the media file path
		// keeps the original form.
		assertEquals("C/tmp/test/foo.jpg", awParams.getObjectId(), "Object ID correct");
		assertEquals("C:\\tmp\\test\\foo.jpg", awParams.getMediaFilePath(), "Media file path");
		assertEquals("Linked to existing Archiware[QLS] archive", awParams.getStatus(), "Status correct");
		// The history timestamp "14/05/19 15:43" is read as day/month/two-digit year and gets
		// ":00" seconds. Both history entries share that timestamp, so this check does not show
		// which entry supplies it.
		assertEquals("2019-05-14 15:43:00", awParams.getDateLastArchived(), "Date last archived correct");
		// QLS data holds no account, so both account identifier and client fall back to the fixed
		// "unknown-qls-migration" marker.
		assertEquals("unknown-qls-migration", awParams.getAccountIdentifier(), "Account id correct");
		assertEquals("unknown-qls-migration", awParams.getClient(), "Client correct");
		// project_archive becomes the plan, archivesystem_data.1 the handle (copied unchanged),
		// arc_store the volume and arc_barcode the barcode.
		assertEquals("10001", awParams.getPlan(), "Plan correct");
		assertEquals("Default-Archive#NjkyMzczZDktNWQ2Yi00ODdiLTU5NDktYmI0NmZmZDhjNWM4", awParams.getHandle(), "Handle correct");
		assertEquals("100010", awParams.getVolume(), "Volume correct");
		assertEquals("abcdef", awParams.getBarcode(), "Barcode correct");
		// Each tab-separated entry is rewritten as date, two spaces, "Administrator", two spaces,
		// host, one space, message. Entries are joined with "\n" and no trailing newline follows
		// the last one.
		assertEquals("2019-05-14 15:43:00  Administrator  backup-host.example Backed Up To Tape\n" +
				"2019-05-14 15:43:00  Administrator  backup-host.example Backed Up To Tape Due to - 2759512",
				awParams.getHistory(), "History correct");
	}



	@Test
	public void testHiresToArchiwarePath() throws Exception
	{
		// Keys are prefixes of the hires path and values are the prefixes to put in their place.
		// Several keys may share one target, and a target may use either separator style.
		Map<String, String> pathMappingsForArchiware = new HashMap<>();
		pathMappingsForArchiware.put("\\\\Media-Host.example\\MySAN", "C:\\link_to_ingest");
		pathMappingsForArchiware.put("\\\\203.0.113.9\\Ingest", "C:\\link_to_ingest");
		pathMappingsForArchiware.put("\\\\203.0.113.3\\Ingest", "C:\\link_to_ingest");
		pathMappingsForArchiware.put("E:", "C:\\link_to_ingest");
		pathMappingsForArchiware.put("/tmp/ingest", "C:\\link_to_ingest");
		pathMappingsForArchiware.put("D:\\Volumes\\Firebar", "/volumes/firebar");

		// Paths that should not be matched must remain the same
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "/Users/Test/tmp/foo/bar/A001.mov", "/Users/Test/tmp/foo/bar/A001.mov");
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "//volumes/one/foo/bar/A001.mov", "//volumes/one/foo/bar/A001.mov");
		// A drive letter with no mapping is left alone, even though "\Volumes\" resembles part of
		// a mapped key.
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "X:\\users\\test\\tmp\\foo\\bar\\A001.mov", "X:\\users\\test\\tmp\\foo\\bar\\A001.mov");
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "X:\\Volumes\\foo\\bar\\A001.mov", "X:\\Volumes\\foo\\bar\\A001.mov");

		// Paths that should be matched to produce an Archiware path
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "\\\\Media-Host.example\\MySAN\\Nature\\A001.mov", "C:\\link_to_ingest\\Nature\\A001.mov");
		// Prefix matching ignores case. The matched prefix is replaced by the target as written,
		// while the rest of the path keeps its own lower case.
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "\\\\media-host.example\\mysan\\nature\\a001.mov", "C:\\link_to_ingest\\nature\\a001.mov");
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "\\\\203.0.113.9\\Ingest\\Nature\\A001.mov", "C:\\link_to_ingest\\Nature\\A001.mov");
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "\\\\203.0.113.9\\ingest\\nature\\a001.mov", "C:\\link_to_ingest\\nature\\a001.mov");
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "\\\\203.0.113.3\\Ingest\\Nature\\A001.mov", "C:\\link_to_ingest\\Nature\\A001.mov");
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "\\\\203.0.113.3\\ingest\\nature\\a001.mov", "C:\\link_to_ingest\\nature\\a001.mov");
		// A bare drive letter works as a key. "E:\nature\a001.mov" keeps "\nature\a001.mov" after
		// the target.
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "E:\\nature\\a001.mov", "C:\\link_to_ingest\\nature\\a001.mov");
		// The rest of the path takes the separator style of the mapped prefix.
		// "/tmp/ingest/foo/bar" becomes "C:\link_to_ingest\foo\bar", and the D:\Volumes\Firebar case below shows
		// the reverse direction.
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "/tmp/ingest/foo/bar/A001.mov", "C:\\link_to_ingest\\foo\\bar\\A001.mov");
		// A path that already starts with a mapping target must pass through unchanged. The
		// /volumes/firebar case below checks the same for the slash-style target.
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "C:\\link_to_ingest\\foo\\bar\\A001.mov", "C:\\link_to_ingest\\foo\\bar\\A001.mov");


		// Backslash separators in the remainder become "/" because the target uses slash style.
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "D:\\Volumes\\Firebar\\foo\\bar\\A001.mov", "/volumes/firebar/foo/bar/A001.mov");
		scenarioHiresToArchiwarePath(pathMappingsForArchiware, "/volumes/firebar/foo/bar/A001.mov", "/volumes/firebar/foo/bar/A001.mov");
	}

	/**
	 * Sends the mapped path to the config's debug log before asserting, so the actual value is in
	 * the log when a case fails.
	 */
	private void scenarioHiresToArchiwarePath(Map<String, String> pathMappingsForArchiware, String hiresPath, String expectedPath) throws Exception
	{
		String archiwarePath = archiwareArchiver.hiresToArchiwarePath(pathMappingsForArchiware, hiresPath);
		archiwareConfig.debug("archiwarePath = " + archiwarePath);
		assertEquals(expectedPath, archiwarePath, "Archiware path correct");
	}

	@Test
	public void testGetMatchedJobFilesData() throws Exception
	{
		// jobFilesData is keyed by paths in the form the server reports. jobFilePaths holds local
		// paths in several styles. The result maps each local path that finds a server entry to
		// that entry's value.
		Map<String, String> pathMappingsForArchiware = new HashMap<>();
		Map<String, String> jobFilesData = new HashMap<>();
		List<String> jobFilePaths = new ArrayList<>();

		pathMappingsForArchiware.put("\\\\path", "Z:/mapped/path");

		// The server form uses "//" for the main files and a single "/" for the ".$$$" temporary
		// names. A drive letter shows up as a leading path segment, as in "//c/..." or "/I/...".
		jobFilesData.put("//path/to/file1.png", "error 1");
		jobFilesData.put("//path/to/file2.png", "error 2");
		jobFilesData.put("//c/path/to/file3.png", "error 3");
		jobFilesData.put("//I/path/to/file4.png", "error 4");
		// The mapping above turns "\\path\to\file5.png" into "Z:/mapped/path/...", which the
		// server reports as "//Z/mapped/path/...".
		jobFilesData.put("//Z/mapped/path/to/file5.png", "error 5");

		jobFilesData.put("/path/to/file1.png.$$$", "error 6");
		jobFilesData.put("/path/to/file2.png.$$$", "error 7");
		jobFilesData.put("/c/path/to/file3.png.$$$", "error 8");
		jobFilesData.put("/I/path/to/file4.png.$$$", "error 9");
		jobFilesData.put("/Z/mapped/path/to/file5.png.$$$", "error 10");

		// The local "/path/to/file1.png" matches the server's "//path/to/file1.png", so a
		// difference in the number of leading slashes does not block a match.
		jobFilePaths.add("/path/to/file1.png");
		jobFilePaths.add("//path/to/file2.png");
		// "c:\path\to\file3.png" matches "//c/path/to/file3.png": the colon goes, backslashes
		// become slashes and the drive letter becomes the first segment.
		jobFilePaths.add("c:\\path\\to\\file3.png");
		jobFilePaths.add("I:\\path\\to\\file4.png");
		// The UNC path first passes through the "\\path" mapping, becoming
		// "Z:/mapped/path/to/file5.png", and only then takes the server form.
		jobFilePaths.add("\\\\path\\to\\file5.png");

		jobFilePaths.add("/path/to/file1.png.$$$");
		jobFilePaths.add("//path/to/file2.png.$$$");
		jobFilePaths.add("c:\\path\\to\\file3.png.$$$");
		jobFilePaths.add("I:\\path\\to\\file4.png.$$$");
		jobFilePaths.add("\\\\path\\to\\file5.png.$$$");

		// None of these five "another" paths has a server entry, so they are left out of the
		// result.
		jobFilePaths.add("/path/to/another/file6.png");
		jobFilePaths.add("//path/to/another/file7.png");
		jobFilePaths.add("c:\\path\\to\\another\\file8.png");
		jobFilePaths.add("I:\\path\\to\\another\\file9png");
		jobFilePaths.add("\\\\path\\to\\another\\file10.png");

		Map<String,String> matchedJobFilesData = archiwareArchiver.getMatchedJobFilesData(jobFilesData, jobFilePaths, pathMappingsForArchiware);

		// Ten is the five files plus their five ".$$$" temporary names. Unmatched local paths are
		// absent from the result, not stored with null values.
		assertEquals(10, matchedJobFilesData.size(), "Number of matched job files is correct");

		assertEquals("error 1", matchedJobFilesData.get("/path/to/file1.png"), "Correct path to error 1");
		assertEquals("error 2", matchedJobFilesData.get("//path/to/file2.png"), "Correct path to error 2");
		assertEquals("error 3", matchedJobFilesData.get("c:\\path\\to\\file3.png"), "Correct path to error 3");
		assertEquals("error 4", matchedJobFilesData.get("I:\\path\\to\\file4.png"), "Correct path to error 4");
		assertEquals("error 5", matchedJobFilesData.get("\\\\path\\to\\file5.png"), "Correct path to error 5");
		assertEquals("error 6", matchedJobFilesData.get("/path/to/file1.png.$$$"), "Correct path to error 6");
		assertEquals("error 7", matchedJobFilesData.get("//path/to/file2.png.$$$"), "Correct path to error 7");
		assertEquals("error 8", matchedJobFilesData.get("c:\\path\\to\\file3.png.$$$"), "Correct path to error 8");
		assertEquals("error 9", matchedJobFilesData.get("I:\\path\\to\\file4.png.$$$"), "Correct path to error 9");
		assertEquals("error 10", matchedJobFilesData.get("\\\\path\\to\\file5.png.$$$"), "Correct path to error 10");
	}




	// ---------------------- Methods that test against the Archiware NSDChat Web Service -------------------------


	@Test
	public void testVerifyAndConfigureAccount() throws ServiceException
	{
		// Passes if the live server accepts the account as loaded from properties and no
		// ServiceException is thrown.
		ArchiwareArchiver.verifyAndConfigureAccount(accountUnderTest, archiwareConfig.getServiceLog());
	}
	@Test
	public void testVerifyAndConfigureAccountPlanInvalid()
	{
		// Changes the plan on the shared account object, which the static call below receives
		// directly.
		accountUnderTest.plan = "99999";
		ServiceException thrown = assertThrows(
				ServiceException.class,
				() -> ArchiwareArchiver.verifyAndConfigureAccount(accountUnderTest, archiwareConfig.getServiceLog()),
				"Correct exception thrown"
		);
		// Uses contains rather than equality, so extra text around the plan message does not fail
		// the check.
		assertTrue(thrown.getMessage().contains("Plan '99999' not found"), "Verify error is correct");
	}

	@Test
	public void testVerifyAndConfigureAccountPlanDisabled() throws Exception
	{
		// The mock reports a single plan, disabled. Both this test and the user-key test expect
		// 10003 to be named as the default plan, which comes from the account's properties.
		NSDChat mockNSDChat = mock(NSDChat.class);
		doReturn(List.of("10003")).when(mockNSDChat).getPlanNames();
		doReturn(true).when(mockNSDChat).isPlanDisabled("10003");
		// The String[] cast makes the second matcher stand for the whole array of keys, so any
		// call to addUserDefinedKeys does nothing.
		doNothing().when(mockNSDChat).addUserDefinedKeys(any(), (String[])any());
		checkVerifyAndConfigureAccountThrowsException(mockNSDChat, "Default plan 10003 is disabled");
	}

	@Test
	public void testVerifyAndConfigureAccountPlanUserKeysError() throws Exception
	{
		// Only 10003 fails to add keys. isPlanDisabled is not stubbed, so the Mockito mock returns
		// false and every plan counts as enabled.
		ServiceException addKeysFailedException = new ServiceException("Archiware command failed: can't read \"C(db)\": no such element in array");
		NSDChat mockNSDChat = mock(NSDChat.class);
		doReturn(Arrays.asList("10001", "10002", "10003")).when(mockNSDChat).getPlanNames();
		doNothing().when(mockNSDChat).addUserDefinedKeys("10001", ArchiwareArchiver.requiredUserKeys);
		doNothing().when(mockNSDChat).addUserDefinedKeys("10002", ArchiwareArchiver.requiredUserKeys);
		doThrow(addKeysFailedException).when(mockNSDChat).addUserDefinedKeys("10003", ArchiwareArchiver.requiredUserKeys);
		// A key failure on the default plan puts a fixed prefix naming the plan before the cause's
		// own message.
		checkVerifyAndConfigureAccountThrowsException(mockNSDChat,
				"Check/add keys error for default plan 10003: " + addKeysFailedException.getMessage());
	}

	/**
	 * Validation continues through all plans, collecting the disabled plans and the plans whose user keys could not
	 * be added, and reports them together.
	 * @throws Exception on unexpected error
	 */
	@Test
	public void testVerifyAndConfigureAccountUnusablePlansInfo() throws Exception
	{
		// Of seven plans, 10002 and 10005 are disabled and 10004 and 10006 fail to add keys,
		// giving 4 unusable plans, 2 of each kind. The default plan 10003 succeeds here, yet the
		// summary still arrives as a ServiceException beginning with "INFO".
		ServiceException addKeysFailedException = new ServiceException("Archiware command failed: can't read \"C(db)\": no such element in array");
		NSDChat mockNSDChat = mock(NSDChat.class);
		doReturn(Arrays.asList("10001", "10002", "10003", "10004", "10005", "10006", "10007")).when(mockNSDChat).getPlanNames();

		doReturn(false).when(mockNSDChat).isPlanDisabled("10001"); // not disabled
		doNothing().when(mockNSDChat).addUserDefinedKeys("10001", ArchiwareArchiver.requiredUserKeys); // keys added

		doReturn(true).when(mockNSDChat).isPlanDisabled("10002"); // disabled

		doReturn(false).when(mockNSDChat).isPlanDisabled("10003"); // not disabled
		doNothing().when(mockNSDChat).addUserDefinedKeys("10003", ArchiwareArchiver.requiredUserKeys); // keys added

		doReturn(false).when(mockNSDChat).isPlanDisabled("10004"); // not disabled
		doThrow(addKeysFailedException).when(mockNSDChat).addUserDefinedKeys("10004", ArchiwareArchiver.requiredUserKeys); // adding keys fails

		doReturn(true).when(mockNSDChat).isPlanDisabled("10005"); // disabled

		doReturn(false).when(mockNSDChat).isPlanDisabled("10006"); // not disabled
		doThrow(addKeysFailedException).when(mockNSDChat).addUserDefinedKeys("10006", ArchiwareArchiver.requiredUserKeys); // adding keys fails

		doReturn(false).when(mockNSDChat).isPlanDisabled("10007"); // not disabled
		doNothing().when(mockNSDChat).addUserDefinedKeys("10007", ArchiwareArchiver.requiredUserKeys); // keys added

		// The plans are listed in the order getPlanNames returned them, not grouped by cause, so
		// 10004 sits between the two disabled plans.
		checkVerifyAndConfigureAccountThrowsException(mockNSDChat,
				"INFO 4 plans unusable (2 disabled/2 failed): 10002, 10004, 10005, 10006");
	}

	/**
	 * Static mocking lasts only inside the try-with-resources block. Closing it restores the real
	 * static methods for other tests.
	 */
	private void checkVerifyAndConfigureAccountThrowsException(NSDChat mockNSDChat, String expectedExceptionMsg)
	{
		// static createNSDChat returns the given mock; only verifyAndConfigureAccount runs its real code
		try(MockedStatic<ArchiwareArchiver> archiver = Mockito.mockStatic(ArchiwareArchiver.class))
		{
			// Under mockStatic, every other static method of ArchiwareArchiver returns a default
			// value. These two stubs apply only when called with arguments equal to the account
			// and service log given here.
			archiver.when(() -> ArchiwareArchiver.createNSDChat(accountUnderTest, archiwareConfig.getServiceLog()))
					.thenReturn(mockNSDChat);
			archiver.when(() -> ArchiwareArchiver.verifyAndConfigureAccount(accountUnderTest, archiwareConfig.getServiceLog()))
					.thenCallRealMethod();
			ServiceException thrown = assertThrows(ServiceException.class,
					() -> ArchiwareArchiver.verifyAndConfigureAccount(accountUnderTest, archiwareConfig.getServiceLog()),
					"Correct exception thrown");
			assertEquals(expectedExceptionMsg, thrown.getMessage());
		}
	}


	@Test
	public void testGetMetadata()
	{
		// The handle refers to an object already archived on the server. Its content is not parsed
		// here.
		Map<Integer, String> metadata = archiwareArchiver.getObjectMetadata(
				"Default-Archive#L1VzZXJzL3ZpY2tpL1dvcmsvQ2F0RFYvY2F0" +
				"ZHZwbHVnaW5zL0FyY2hpdmVfMy54L3Rlc3QvZGF0YS90ZXN0IHNuYXA" +
				"gMS5wbmc="
		);
		assertNotNull(metadata, "Metadata returned");
		// Keys 1 and 3 are checked for exact values. Key 2, the file date, is only checked for
		// presence.
		assertTrue(metadata.containsKey(1), "Metadata contains content length");
		assertEquals("442780", metadata.get(1), "Metadata content length correct");
		assertTrue(metadata.containsKey(2), "Metadata file date set");
		// The original path is the same one that getTestSnap1ForRestore uses as object ID and
		// media path.
		assertEquals(
				testDataDirName + "/test snap 1.png", metadata.get(3),
				"Metadata original file path correct"
		);
	}

	private static Stream<Arguments> putObjectDataProvider()
	{
		return Stream.of(
			Arguments.of("test snap 10.png", "test/foo/bar"),
			Arguments.of("happyfire_house.mp4", "test/foo/bar"),
			Arguments.of("someText.txt", "test/foo/bar")
		);
	}

	@ParameterizedTest
	@MethodSource("putObjectDataProvider")
	public void testPutObject(String filename, String archiveDir)
	{
		ServiceMediaFile mediaFile = getMediaFile(filename, archiveDir);
		TransferListener backupListener = new TransferListener("Put");

		// putObjects reports results through the listener instead of returning them.
		// waitForCompletion blocks until a completion or error event arrives.
		archiwareArchiver.putObjects(
				Collections.singletonList(mediaFile), new HashMap<>(), accountUnderTest.plan, new JSONObject(),
				backupListener
		);
		backupListener.waitForCompletion();

		assertNull(backupListener.getTransferError(), "No error occurred");
	}

	@Test
	public void testPutObjects()
	{
		// All three files go into one putObjects call and share one listener, unlike the
		// parameterized test, which sends them one at a time.
		List<ServiceMediaFile> mediaFiles = new ArrayList<>();
		mediaFiles.add(getMediaFile("test snap 10.png", "test/foo/bar"));
		mediaFiles.add(getMediaFile("happyfire_house.mp4", "test/foo/bar"));
		mediaFiles.add(getMediaFile("someText.txt", "test/foo/bar"));
		TransferListener backupListener = new TransferListener("Put");

		archiwareArchiver.putObjects(
				mediaFiles, new HashMap<>(), accountUnderTest.plan, new JSONObject(), backupListener
		);
		backupListener.waitForCompletion();

		assertNull(backupListener.getTransferError(), "No error occurred");
	}



	@Test
	public void testPutObjectP5Exception() throws ServiceException
	{
		// doReturn is used on spies so the real getJobXMLTicket is not called while stubbing. The
		// expected error text comes from the ticket built by NSDChatTest.generateXMLTicket(true).
		NSDChat mockedNSDChat = spy(archiwareArchiver.createNSDChat());
		doReturn(NSDChatTest.generateXMLTicket(true)).when(mockedNSDChat).getJobXMLTicket(anyString());

		ArchiwareArchiver mockedArchiver = spy(archiwareArchiver);
		// The no-argument instance createNSDChat is stubbed here, so putObjects on the spied
		// archiver uses the spied NSDChat.
		doReturn(mockedNSDChat).when(mockedArchiver).createNSDChat();

		ServiceMediaFile testSnap1 = getMediaFile("test snap 1.png", "");
		ArchiwareParameters params = (ArchiwareParameters)testSnap1.getParams();
		TransferListener backupListener = new TransferListener("Put");

		mockedArchiver.putObjects(
				Collections.singletonList(testSnap1), new HashMap<>(), params.getPlan(), new JSONObject(), backupListener
		);
		backupListener.waitForCompletion();

		String expectedError = "Exception on Archiware: No restore took place due to early errors! No selected media sources for operation.";
		assertEquals(expectedError, backupListener.getTransferError(), "Expected error occurred");
	}

	@Test
	public void testPutObjectClipNotFound()
	{
		// The JobContext has no job, only the config. createClipNotFound builds a placeholder for
		// clip 8232 that both putObjects and getObjects report as not found, with the ID at the
		// end of the message.
		ServiceMediaFile clipNotFound =
				new JobContext(null, archiwareConfig).createClipNotFound(8232, -1, "test snap 1.png");
		TransferListener transferListener = new TransferListener("Put");

		archiwareArchiver.putObjects(
				Collections.singletonList(clipNotFound), new HashMap<>(), accountUnderTest.plan, new JSONObject(),
				transferListener
		);
		transferListener.waitForCompletion();

		String expectedError = "Clip not found, resubmit files: not found id 8232";
		assertEquals(expectedError, transferListener.getTransferError(), "Expected error occurred");
	}


	@Test
	public void testGetObject()
	{
		// Restores by the handle set in getTestSnap1ForRestore into a "restored" subfolder of the
		// data directory.
		ServiceMediaFile testSnap1 = getTestSnap1ForRestore();
		ArchiwareParameters params = (ArchiwareParameters)testSnap1.getParams();
		TransferListener restoreListener = new TransferListener("Get");

		archiwareArchiver.getObjects(
				Collections.singletonList(testSnap1), new HashMap<>(), params.getClient(), new JSONObject(),
				restoreListener
		);
		restoreListener.waitForCompletion();

		assertNull(restoreListener.getTransferError(), "No error occurred");
	}

	@Test
	public void testGetObjectRenameTempFileFails() throws IOException
	{
		ArchiwareArchiver mockedArchiver = spy(archiwareArchiver);
		// The restore writes to a temporary file first and then moves it into place through
		// moveFileReplaceExisting. Forcing that move to fail exercises the rename error path.
		doThrow(new IOException("IO Error")).when(mockedArchiver).moveFileReplaceExisting(any(Path.class), any(Path.class));

		ServiceMediaFile testSnap1 = getTestSnap1ForRestore();
		ArchiwareParameters params = (ArchiwareParameters)testSnap1.getParams();
		TransferListener restoreListener = new TransferListener("Get");

		mockedArchiver.getObjects(
				Collections.singletonList(testSnap1), new HashMap<>(), params.getClient(), new JSONObject(),
				restoreListener
		);
		restoreListener.waitForCompletion();

		// The message names the temporary file, which is the restore location plus ".$$$", then
		// gives the cause message and its exception class in brackets, as in "…/restored/test snap
		// 1.png.$$$': IO Error [IOException]".
		String expectedError = "Failed to rename restored temporary file '" + params.getRestoreLocation() +
				".$$$': IO Error [IOException]";
		assertEquals(expectedError, restoreListener.getTransferError(), "Expected error occurred");
	}

	@Test
	public void testGetObjectClipNotFound()
	{
		ServiceMediaFile clipNotFound =
				new JobContext(null, archiwareConfig).createClipNotFound(8232, -1, "test snap 1.png");
		TransferListener transferListener = new TransferListener("Get");

		archiwareArchiver.getObjects(
				Collections.singletonList(clipNotFound), new HashMap<>(), accountUnderTest.plan, new JSONObject(),
				transferListener
		);
		transferListener.waitForCompletion();

		String expectedError = "Clip not found, resubmit files: not found id 8232";
		assertEquals(expectedError, transferListener.getTransferError(), "Expected error occurred");
	}


	/**
	 * Adds the account identifier and plan to the helper's file details. The restore target
	 * becomes a sibling path ending in ".restored", so it is never the source file itself.
	 */
	private ServiceMediaFile getMediaFile(String filename, String archiveDir)
	{
		ServiceMediaFile mediaFile = testHelper.getTestFileDetails(filename, archiveDir);

		ArchiwareParameters params = (ArchiwareParameters)mediaFile.getParams();
		params.setAccountIdentifier(accountUnderTest.identifier);
		params.setPlan(accountUnderTest.plan);
		params.setRestoreLocation(mediaFile.getMediaPath() + ".restored");
		return mediaFile;
	}

	private ServiceMediaFile getTestSnap1ForRestore()
	{
		// Built from fresh config parameters instead of the helper, because a restore needs a
		// handle from an earlier archive rather than file details.
		ArchiwareParameters params = (ArchiwareParameters)archiwareConfig.createServiceMediaParameters();
		params.setObjectId(testDataDirName + "/test snap 1.png");
		// doing a restore we need to set the handle from the last archive
		params.setHandle("Default-Archive#YzRkMzUwMWItNThhYy00MzljLTY5OTgtNDIzNDNmMjk4YjUy");

		// The media ID 999 and size 443 are given as fixed values.
		ServiceMediaFile testServiceMediaFile = new BasicServiceMediaFile(
				999,
				testDataDirName + "/test snap 1.png",
				443L, null, params
		);
		// set the restore path
		String restorePath = testDataDirName + "/restored/test snap 1.png";
		((ArchiveParameters)testServiceMediaFile.getParams()).setRestoreLocation(restorePath);
		return testServiceMediaFile;
	}


	// Captures progress for asynchronous Put or Get
	private static class TransferListener implements ArchiveTransferListener
	{
		/**
		 * Both flags are volatile because archiver callbacks write them and waitForCompletion
		 * reads them on the test thread.
		 */
		private volatile boolean transferComplete = false;
		private volatile String transferError = null;
		/**
		 * Used only as a label in console progress output.
		 */
		private final String type;

		public TransferListener(String type)
		{
			this.type = type;
		}

		public void keyUpdated(ServiceMediaFile archivable, String key)
		{
			// No implementation required
		}

		// We are only expecting one bulk get/put
		@Override
		public void bulkProgressChanged(Iterable<ServiceMediaFile> serviceMediaFiles, JobEvent archiveEvent)
		{
			// On a bulk failure, the first child error wins when there is one. Otherwise the
			// top-level message is kept, so only one error text is ever stored.
			if (archiveEvent.getEventType().equals("Job failed"))
			{
				System.out.println("Bulk get failure: " + archiveEvent.getError().getMessage());
				System.out.println("Error output: " + archiveEvent.getError().getOutput());
				transferError = !archiveEvent.getError().getChildErrors().isEmpty()
						? archiveEvent.getError().getChildErrors().get(0)
						: archiveEvent.getError().getMessage();
			}
		}

		@Override
		public void progressChanged(ServiceMediaFile archivable, JobEvent archiveEvent)
		{
			// Event types are matched as exact strings. Any type other than these three is
			// ignored.
			switch (archiveEvent.getEventType())
			{
				case "Job progressed":
					int percentComplete = archiveEvent.getPercentComplete();
					System.out.println(type + " test snap 1.png " + percentComplete + "% complete");
					break;
				case "Job complete":
					System.out.println(type + " test snap 1.png complete");
					transferComplete = true;
					break;
				case "Job failed":
					// A per-file failure overwrites any error stored earlier, so the most recent
					// failure is the one reported.
					transferError = archiveEvent.getError().getMessage();
					break;
			}
		}

		/**
		 * Sleeps one second before each check, so it always waits at least once even if the job
		 * has already finished. An interrupt only restores the thread's interrupt flag, and
		 * polling continues.
		 */
		public void waitForCompletion()
		{
			do
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
				}
			}
			while (!transferComplete && transferError == null);
		}

		/**
		 * Null means no failure has been reported yet. Otherwise it returns the last error text
		 * written by either callback.
		 */
		public String getTransferError()
		{
			return transferError;
		}
	}
}
