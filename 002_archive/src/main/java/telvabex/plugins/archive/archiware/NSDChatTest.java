/*
 * Exercises NSDChat, the wrapper around the nsdchat command that the
 * archiware.nsdchat_cmd.catdvtest property names. Some tests run the real command against a server
 * (plan names, handles, server info). The job-listing tests wrap the instance in a Mockito spy and
 * stub execCommand with canned output, so the parsing in getPendingJobs, getRunningJobs and
 * getPendingOrRunningArchiveJobs is checked without a server. The remaining tests feed fixed
 * strings to path fixing, byte counting from job reports and XML ticket parsing. A fresh NSDChat
 * is built before each test from the properties the static block loads once.
 */
package telvabex.plugins.archive.archiware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.Mockito;

import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public class NSDChatTest {

	/**
	 * Data directory under catdv.test.dir; testGetHandle looks for its test image here.
	 */
	private static final String testDataDirName;
	static {
		// A failure to load either property file is only printed, so the class still loads and the
		// tests run with whatever properties are present.
		try {
			Util.loadProperties("./test/test.properties");
			Util.loadProperties("./test/test.archiware.properties");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		testDataDirName = System.getProperty("catdv.test.dir") + Util.getPathSeparator() + "data";
	}
	
	private NSDChat nsdChat;
	private ServiceLog serviceLog;

	@BeforeEach
	public void setUp() {
		ServiceLog.setDebug("Archiware", true);
		serviceLog = new ServiceLog("Archiware");
		ArchiwareAccount accountUnderTest = new ArchiwareAccount();
		// Only the command comes from the properties; the timeout keeps the account's default
		// value.
		accountUnderTest.nsdChatCmd = System.getProperty("archiware.nsdchat_cmd.catdvtest");
		// Each test gets its own instance, so a spy made from it cannot carry stubbing into
		// another test.
		nsdChat = new NSDChat(accountUnderTest.nsdChatCmd, accountUnderTest.nsdChatCmdTimeout, null, serviceLog);
	}
	
    @Test
    public void testGetPlanNames() throws Exception {
    	List<String> planNames = nsdChat.getPlanNames();
		Assertions.assertTrue(planNames.size() > 0, "At least one plan name retrieved");
		serviceLog.info(planNames.toString());
    }
    
    @Test
    public void testGetPendingJobsHandleCurlyBraces() throws Exception {
    	// doReturn is used rather than when(...).thenReturn because on a spy the latter would run
    	// the real execCommand while stubbing.
    	NSDChat nsdChatWithMock = Mockito.spy(nsdChat);
		// The stubbed output is a single "{}" line, and the assertion requires it to parse to an
		// empty list rather than to one ID of "{}".
		Mockito.doReturn(Collections.singletonList("{}")).when(nsdChatWithMock).execCommand("Job pending");
		Mockito.doCallRealMethod().when(nsdChatWithMock).getPendingJobs();
		List<String> pendingJobs = nsdChatWithMock.getPendingJobs();
		Assertions.assertTrue(pendingJobs.isEmpty(), "No pending jobs retrieved");
    }
    
    @Test
    public void testGetRunningJobsHandleCurlyBraces() throws Exception {
    	NSDChat nsdChatWithMock = Mockito.spy(nsdChat);
		// Same check as the pending case, but for the running-job command.
		Mockito.doReturn(Collections.singletonList("{}")).when(nsdChatWithMock).execCommand("Job running");
		Mockito.doCallRealMethod().when(nsdChatWithMock).getRunningJobs();
		List<String> runningJobs = nsdChatWithMock.getRunningJobs();
		Assertions.assertTrue(runningJobs.isEmpty(), "No running jobs retrieved");
    }
    
    @Test
    public void testGetPendingOrRunningArchiveJobs() throws Exception {
    	// The describe lines decide each job's category: Archive and Archive/Verify count as
    	// archive, Restore counts as restore, and Backup appears in neither list.
    	List<String> archiveJobDescr = Collections.singletonList("CLI Archive Job for localhost, plan 10001");
    	List<String> verifyJobDescr = Collections.singletonList("CLI Archive/Verify Job for localhost, plan 10001");
    	List<String> backupJobDescr = Collections.singletonList("CLI Backup Job for localhost, plan 10001");
    	List<String> restoreJobDescr = Collections.singletonList("CLI Restore Job for localhost, plan 10001");
    	
		NSDChat nsdChatWithMock = Mockito.spy(nsdChat);
		// Pending and running IDs arrive space-separated on one line. All seven IDs get a describe
		// stub, so no call reaches the real command.
		Mockito.doReturn(Collections.singletonList("10705 10711 10712")).when(nsdChatWithMock).execCommand("Job pending");
		Mockito.doReturn(Collections.singletonList("10704 10706 10707 10710")).when(nsdChatWithMock).execCommand("Job running");
		Mockito.doReturn(archiveJobDescr).when(nsdChatWithMock).execCommand("Job 10704 describe");
		Mockito.doReturn(backupJobDescr).when(nsdChatWithMock).execCommand("Job 10705 describe");
		Mockito.doReturn(restoreJobDescr).when(nsdChatWithMock).execCommand("Job 10706 describe");
		Mockito.doReturn(backupJobDescr).when(nsdChatWithMock).execCommand("Job 10707 describe");
		Mockito.doReturn(verifyJobDescr).when(nsdChatWithMock).execCommand("Job 10710 describe");
		Mockito.doReturn(archiveJobDescr).when(nsdChatWithMock).execCommand("Job 10711 describe");
		Mockito.doReturn(restoreJobDescr).when(nsdChatWithMock).execCommand("Job 10712 describe");
		
		Map<String, List<String>> pendingOrRunningJobIDs = nsdChatWithMock.getPendingOrRunningArchiveJobs();

		List<String> archiveJobIDs = pendingOrRunningJobIDs.get("archive");
		List<String> restoreJobIDs = pendingOrRunningJobIDs.get("restore");
		
		// Worked result: pending gives 10705 backup, 10711 archive and 10712 restore; running
		// gives 10704 archive, 10706 restore, 10707 backup and 10710 verify. Listing pending
		// before running in input order gives archive [10711, 10704, 10710] and restore [10712,
		// 10706].
		Assertions.assertEquals("[10711, 10704, 10710]", archiveJobIDs.toString(), "Pending / running archive job IDs correct");
		Assertions.assertEquals("[10712, 10706]", restoreJobIDs.toString(), "Pending / running restore job IDs correct");
    }
    
    @Test
    public void testFixWindowsPath() {
    	// The drive colon is dropped and backslashes become slashes, so C:\ turns into C/; the
    	// trailing $$$ suffix passes through unchanged.
    	String fixed = NSDChat.fixWindowsPath("C:\\CatDV\\Media\\0005.JPG.$$$");
    	Assertions.assertEquals("C/CatDV/Media/0005.JPG.$$$", fixed, "Windows path fixed");
    	
    	// A UNC path keeps its leading pair of separators as //, and the spaces and brackets in
    	// the file name are left as they are.
    	fixed = NSDChat.fixWindowsPath("\\\\fileserver.example\\catdv\\hires\\Audio\\Muse - Uprising [Official Video].mp3");
    	Assertions.assertEquals("//fileserver.example/catdv/hires/Audio/Muse - Uprising [Official Video].mp3", fixed, "Windows path fixed");
    }
    
    @Test
    public void testGetHandle() throws Exception {
    	// Runs the real command with the test image, so the image must exist in the data
    	// directory; only a non-empty result is checked.
    	String handle = nsdChat.getHandle("localhost", "10001", testDataDirName + "/test snap 1.png");
    	Assertions.assertFalse(handle.isEmpty(), "Handle not empty");
		serviceLog.debug("Handle = " + handle);
    }
    
    private static Stream<Arguments> getBytesTransferredDataProvider() {
    	// Archive-style report with two drive blocks, one finished and one running, followed by a
    	// Total line.
    	String archiveJobReport = "Save progress in\n" +
    			"     drive (drive 1.1) - volume (Disk-Archive.0005/10005) - finished\n" +
    			"        files : 2\n" +
    			"        size : 816.89 MB\n" +
    			"        time : 11 secs\n" +
    			"        buff : 15 %\n" +
    			"        avrg :  74.26 MB/sec 261.08 GB/hr 6.12 TB/day\n" +
    			"        path : /Users/jsmith/Dropbox/Photos/Dan... /Video 06-11-2017 16 34 49.mov\n" +
    			"    drive (drive 1.2) - volume (Disk-Archive.0004/10004) - running\n" +
    			"        files : 1\n" +
    			"        size :  1.18 GB\n" +
    			"        time : 13 secs\n" +
    			"        buff : 3 %\n" +
    			"        avrg : 93.08 MB/sec 327.24 GB/hr 7.67 TB/day\n" +
    			"        path : /Users/jsmith/Movies/alitch vide ... video 4 - happyfire house mov\n" +
    			"Total: 3 files/folders 1.98 GB @ 95.94 MB/sec\n";
    	// Restore-style report with differently aligned size lines and a GiB unit.
    	String restoreJobReport = "Restore in progress:\n" +
    			"in  drive (drive_1.1) - volume (Container volume Local_disk_arc/10001) - running...\n" +
    			"    files : 4\n" +
    			"    size  : 5.71 GiB\n" +
    			"    time  : 01:20 mins\n" +
    			"    path  : /Users/jsmith/Movies/glitch videos/glitch video 4 - happyfire house copy.mov.$$$\n" +
    			"Total: 4/5 files/folders from {Container volume Local_disk_arc/10001} \n";
   	// Expected counts: text without any size line gives 0. 2123586600 equals 816.89 × 2^20 + 1.18
   	// × 2^30, truncated, which is the two per-drive size lines in binary units rather than the
   	// 1.98 GB total. 6131065815 equals 5.71 × 2^30, truncated, and needs the L suffix because it
   	// exceeds int range.
   	return Stream.of(
				Arguments.of("Total load of nonsense", 0),
				Arguments.of(archiveJobReport, 2123586600),
				Arguments.of(restoreJobReport, 6131065815L)
				);
    }
    
    @ParameterizedTest
	@MethodSource("getBytesTransferredDataProvider")
    public void testGetBytesTransferred(String jobReport, long expectedBytesTransferred) {
    	long bytesTransferred = nsdChat.getBytesTransferredFromJobReport(jobReport);
    	Assertions.assertEquals(expectedBytesTransferred, bytesTransferred, "Bytes transferred is correct");
    }
    
    @Test
    public void testGetJobXMLTicketDetails() throws Exception {
    	List<String> xmlTicketLines = generateXMLTicket(false);
    	String xmlTicket = String.join("\n", xmlTicketLines);
    	
		// The asserted keys mirror the ticket's result and report elements, and an empty report
		// element must come back as an empty string.
		JSONObject jobTicketDetails = nsdChat.getJobTicketDetails(xmlTicket);
		System.out.println("JSON ticket details: " + JSON.stringify(jobTicketDetails));
		Assertions.assertEquals("success", jobTicketDetails.getString("result"));
		Assertions.assertEquals("", jobTicketDetails.getString("report"));
    }
    
    @Test
    public void testGetJobXMLTicketDetailsWithException() throws Exception {
    	List<String> xmlTicketLines = generateXMLTicket(true);
    	String xmlTicket = String.join("\n", xmlTicketLines);
    	
		JSONObject jobTicketDetails = nsdChat.getJobTicketDetails(xmlTicket);
		System.out.println("JSON ticket details: " + JSON.stringify(jobTicketDetails));
		Assertions.assertEquals("exception", jobTicketDetails.getString("result"));
		// The two report lines, which the test joined with "\n", must come back as one string with
		// the line break kept.
		Assertions.assertEquals("No restore took place due to early errors!\nNo selected media sources for operation.",
				jobTicketDetails.getString("report"));
    }
    
    @Test
    public void testLogP5ServerInfo() {
    	// Has no assertion, so it passes unless the call throws.
    	nsdChat.logP5ServerInfo("catdv-test"); // For visual check
    }
    
	/**
	 * Public and static so other tests can reuse it; it returns one entry per XML line for callers
	 * to join. withException picks between an exception result whose report spans two lines and a
	 * success result with an empty report.
	 */
	public static List<String> generateXMLTicket(boolean withException) {
		List<String> xmlTicketLines = new ArrayList<>();
		xmlTicketLines.add("<jobreport>");
		xmlTicketLines.add("<description>CLI Restore Job (0 files)</description>");
		xmlTicketLines.add("<startdate>10.09.2025</startdate>");
		xmlTicketLines.add("<enddate>10.09.2025</enddate>");
		xmlTicketLines.add("<starttime>12:34:52</starttime>");
		xmlTicketLines.add("<endtime>12:34:52</endtime>");
		xmlTicketLines.add("<command>JobMgr restore localhost /usr/local/aw/temp/rs_0147062857 -relocatepath / -setrtime 1 -resolution versions</command>");
		xmlTicketLines.add("<status>completed</status>");
		if (withException) {
			xmlTicketLines.add("<result>exception</result>");
			xmlTicketLines.add("<report>");
			xmlTicketLines.add("No restore took place due to early errors!");
			xmlTicketLines.add("No selected media sources for operation.</report>");
		} else {
			xmlTicketLines.add("<result>success</result>");
			xmlTicketLines.add("<report></report>");
		}
		xmlTicketLines.add("</jobreport>");
		return xmlTicketLines;
	}
}
