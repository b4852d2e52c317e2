/*
 * Integration tests that drive a live REST server through one shared RestAPI session, checking
 * clip, lite-member, job, service and server-command endpoints. The class-level setup registers a
 * client key and logs in once, every test reuses that static session, and teardown logs off. Many
 * tests insert rows and then assert exact counts or orderings, so they depend on the server's
 * existing data and on which other tests have already run. Private helpers build job JSON, run
 * worker commands by composed class names and turn returned clip data into new clips.
 */
package telvabex.plugins.shared.rest.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.test.PluginTestHelper;
import telvabex.plugins.shared.test.TestCase;
import telvabex.plugins.shared.util.StringUtils;

public class RestAPITest extends TestCase {
	/**
	 * Shared by every test; it is set in oneTimeSetUp and must not be replaced, because
	 * oneTimeTearDown logs off whatever it holds.
	 */
	private static RestAPI api;

	@BeforeAll
	public static void oneTimeSetUp() throws Exception {
		// The key has to be registered under "TEST" before createAndLogin is called, since the
		// login looks the client up by that name; the licence code comes from a JVM system
		// property, which must be set when the tests are launched.
		RestAPI.addClientKey("TEST", System.getProperty("catdv.test_service.licence_code"));
		api = RestAPI.createAndLogin("TEST");
	}

	@AfterAll
	public static void oneTimeTearDown() throws Exception {
		api.logoff();
	}

	@Test
	public void testCheckRestAPIs() throws Exception {
		String error = api.checkRestAPILicence(RestAPI.getClientKey("TEST"));
		// An empty string means the licence check found no problem; any other text is the error
		// message and fails the test.
		Assertions.assertEquals("", error);
	}

	@Test
	public void testCommandUIDs() throws Exception {
		// Only prints each command's uid, with no assertion, so this test fails only if the call
		// or the array access throws.
		JSONArray jsonCommands = api.getAllServerCommands();
		for (int commandIndex=0; commandIndex<jsonCommands.size(); commandIndex++) {
			JSONObject jsonCommand = jsonCommands.getJsonObject(commandIndex);
			System.out.println(jsonCommand.get("uid"));
		}
	}

	@Test
	public void testUpdateClipArchiveStatus() throws Exception {
		JSONObject testClip1 = findClipByName("test snap 10.png");

		// A partial update: it sends just the clip ID and a media object holding archiveStatus, so
		// the other clip fields are left out of the request.
		JSONObject jsonClip = new JSONObject();
		JSONObject jsonClipMedia = new JSONObject();
		String newStatus = "Archived to 'Test Archive / test_bucket' (http://111.222.333.4/test_bucket/123_MyFile.mov) on 2016-08-16 10:38:34";
		jsonClip.put("ID", testClip1.getInteger("ID"));
		jsonClipMedia.put("archiveStatus", newStatus);
		jsonClip.put("media", jsonClipMedia);
		api.updateClip(jsonClip);

		// The clip is fetched again rather than read from the updateClip call, so the assertion
		// proves the new status was stored on the server.
		testClip1 = findClipByName("test snap 10.png");
		Assertions.assertEquals(newStatus, testClip1.getJSONObject("media").getString("archiveStatus"), "Clip status updated");
	}

	@Test
	public void testGetClipsWithMediaMetadata() throws Exception {
		// Arrays.binarySearch below needs this array to be sorted ascending; 103 to 118 is, and
		// any IDs added here must keep that order.
		int[] clipIds = new int[] {103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118};

		ClipQuery clipQuery = new ClipQuery();
		// The IDs are joined with commas into one isOneOf value, so all sixteen clips come back
		// from a single query.
		clipQuery.addAndTerm("clip.id", "isOneOf", StringUtils.join(clipIds, ","));

		JSONObject resultSet = api.getClipsWithMembersAndMetadata(clipQuery.toString());
		JSONArray jsonClips = resultSet.getJSONArray("items");

		// The count check comes first, so a missing or extra clip fails here before the per-clip
		// checks run.
		Assertions.assertEquals(clipIds.length, jsonClips.size(), "Correct number of clips returned");

		for (int clipIndex = 0; clipIndex<jsonClips.size(); clipIndex++) {
			JSONObject jsonClip = jsonClips.getJsonObject(clipIndex);
			int clipID = jsonClip.getInteger("ID");
			JSONObject jsonSourceMedia = jsonClip.getJSONObject("media");

			// A result of zero or more means the returned ID is one of those requested; a negative
			// result means the server returned a clip outside the list.
			Assertions.assertTrue(Arrays.binarySearch(clipIds, jsonClip.getInteger("ID")) >= 0, "Clip ID = "+clipID+" retrieved");

			Assertions.assertNotNull(jsonSourceMedia, "Clip ID = "+clipID+" contains source media");

			JSONObject jsonMetadata = jsonSourceMedia.getJSONObject("metadata");
			Assertions.assertNotNull(jsonMetadata, "Clip ID = "+clipID+" source media contains metadata");
		}
	}

	@Test
	public void testGetClip() throws Exception {
		// Has no assertion; it passes as long as fetching that clip ID does not throw.
		api.getClip(169511);
	}

	@Test
	public void testGetLiteMembers() throws Exception {
		JSONArray members = api.getLiteMembers(8256);
		// Assumes clip 8256 has exactly 35 members, indexed 0 to 34 in the order returned.
		Assertions.assertEquals(35, members.size());
		for (int i = 0; i<members.size(); i++) {
			JSONObject jsonMember = members.getJsonObject(i);
			// The expected name is zero-padded to five digits: i = 9 gives "Comp 1_00009.tga" and
			// i = 34 gives "Comp 1_00034.tga".
			String fileName = "Comp 1_000" + (i < 10 ? "0" : "") + i + ".tga";
			// The default of 0 means a missing clipID fails the assertion instead of throwing.
			Assertions.assertEquals(8256, jsonMember.getInt("clipID", 0));
			Assertions.assertEquals(i, jsonMember.getInt("memberIndex", 0));
			Assertions.assertEquals(fileName, jsonMember.getString("name"));
			Assertions.assertEquals(PluginTestHelper.getTestDataDirName() + "/Targa Fish/" + fileName, jsonMember.getJSONObject("media").getString("filePath"));
		}
	}

	@Test
	public void testUpdateAndGetLiteMember() throws Exception {
		// The timestamp is kept so the stored date can later be compared exactly as a Long.
		long now = System.currentTimeMillis();

		JSONObject metadata = new JSONObject();
		metadata.put("telvabex.catdv.archive.AmazonS3.status", "Copy queued");
		metadata.put("telvabex.catdv.archive.AmazonS3.regionName", "eu-west-1");
		metadata.put("telvabex.catdv.archive.AmazonS3.bucketName", "catdv");
		metadata.put("telvabex.catdv.archive.AmazonS3.archiveKey", "/foo/bar/Comp 1_00009.tga");
		metadata.put("telvabex.catdv.archive.AmazonS3.userId", 0);
		metadata.put("telvabex.catdv.archive.AmazonS3.jobID",222222);
		metadata.put("telvabex.catdv.archive.AmazonS3.date",now);

		JSONObject jsonUpdate = new JSONObject();
		jsonUpdate.put("clipID", 8256);
		jsonUpdate.put("memberIndex", 9);
		// The custom values go under "fields", and the later read finds them inside the member's
		// media object, not at the top level.
		jsonUpdate.put("fields", metadata);

		long updated = api.updateLiteMember(jsonUpdate);
		// A positive return is taken as proof that the update was applied.
		Assertions.assertTrue(updated > 0);

		JSONObject result = api.getLiteMember(8256, 9);
		Assertions.assertEquals(8256, result.getInt("clipID", 0));
		Assertions.assertEquals(9, result.getInt("memberIndex", 0));
		Assertions.assertEquals("Comp 1_00009.tga", result.getString("name"));
		Assertions.assertEquals(PluginTestHelper.getTestDataDirName() + "/Targa Fish/Comp 1_00009.tga", result.getJSONObject("media").getString("filePath"));

		metadata = result.getJSONObject("media").getJSONObject("fields");
		Assertions.assertNotNull(metadata);
		// Long.valueOf makes both sides Long, since assertEquals on boxed values also compares
		// their types.
		Assertions.assertEquals(Long.valueOf(now), metadata.getLong("telvabex.catdv.archive.AmazonS3.date"));
		Assertions.assertEquals(222222, metadata.getInt("telvabex.catdv.archive.AmazonS3.jobID", 0));
	}

	@Test
	public void testCreateAndFindLiteMemberJobs() throws Exception {
		JSONObject jsonNewJob = createJSONJob("Copy",8256,0,0,1,"Queued","TEST","random");
		// Each insert puts a new memberIndex on the object returned by the previous insert, giving
		// one queued job per member, 0 to 34.
		for (int i=0; i < 35; i++) {
			jsonNewJob.put("memberIndex",i);
			jsonNewJob = api.insertJob(jsonNewJob);
		}

		// A single criteria group whose third pair, memberIndex, is rewritten in place for each
		// index tested below.
		String[][][] criteria = {
			{ {"serviceType","TEST"}, {"clipID", "8256"}, {"memberIndex", "0"}, {"sortBy","ID"}, {"sortDir","DESC"} },
		};
		
		int[] testMIs = { 0, 1, 5, 34 };
		for (int memberIndex : testMIs) {
			// Changes only the memberIndex value; the serviceType, clipID and sort pairs stay the
			// same for each query.
			criteria[0][2][1] = ""+memberIndex;
			// The trailing 0 and 1 match the 0 and 25 used in testJobAPI, where up to three rows
			// come back; here exactly one row is expected.
			JSONObject resultSet = api.getJobsByComplexCriteria(criteria, null, 0, 1);
			// A null result set becomes an empty array, so the assertion fails with its message
			// instead of a NullPointerException.
			JSONArray jsonJobs = (resultSet != null ? resultSet.getJSONArray("items") : new JSONArray());
			Assertions.assertEquals(1, jsonJobs.size(),"Found job for clip 8256/" + memberIndex);
		}
	}
	
	@Test
	public void testFindJobsForDisplayForClips() throws Exception {
		// Boxed Integer is needed because Arrays.asList on an int[] would give a list holding one
		// array, not fifty IDs.
		Integer[] clipIDs = {8226, 8227, 8228, 8229, 8230, 8231, 8232, 8233, 8234, 8235,
		        8236, 8237, 8238, 8239, 8240, 8241, 8242, 8243, 8246, 8248, 8249, 8250, 8251, 8292,
		        8294, 8296, 8340, 8343, 8345, 8347, 8349, 8351, 8353, 8355, 8357, 8359, 8361, 8851, 8853, 8855, 8857, 8859, 8861, 8863, 8865, 8910, 8917, 8919, 8921, 8923};
		
		for (int clipID : clipIDs) {
			// With status "Copy complete", createJSONJob sets percentComplete to 0, since it
			// checks for the exact string "Complete"; statusCode 4 is what the lookup below
			// matches.
			JSONObject jsonJob = createJSONJob("copy", clipID, null, 1, 4, "Copy complete", "AmazonS3", "rhubarb");
			api.insertJob(jsonJob);
		}

		// Expects exactly one job per clip for this service type and status code 4, so existing
		// jobs on these clips would change the count.
		JSONArray jsonJobs = api.findJobsForDisplayForClips("AmazonS3", Arrays.asList(clipIDs), 4, 1000);
		Assertions.assertEquals(clipIDs.length, jsonJobs.size());
	}

	@Test
	public void testJobAPI() throws Exception {

		// The five jobs differ in type, priority, status code and service type so that each query
		// below can select a known subset; clip IDs in the 999990s keep them apart from other
		// data.
		JSONObject jsonNewJob = createJSONJob("Type1",999990,null, 0,1,"Queued","TEST","baa");
		jsonNewJob = api.insertJob(jsonNewJob);
		int jobID1 = jsonNewJob.getInt("ID", 0);

		jsonNewJob = createJSONJob("Type3",999991,null, 0,1,"Queued","XXX","ram");
		jsonNewJob = api.insertJob(jsonNewJob);
		int jobID2 = jsonNewJob.getInt("ID", 0);

		jsonNewJob = createJSONJob("Type2",999992,null, 1,1,"Queued","TEST","ewe");
		jsonNewJob = api.insertJob(jsonNewJob);
		int jobID3 = jsonNewJob.getInt("ID", 0);

		jsonNewJob = createJSONJob("Type3",999993,null, 1,4,"Complete","TEST","foo");
		jsonNewJob = api.insertJob(jsonNewJob);
		int jobID4 = jsonNewJob.getInt("ID", 0);

		jsonNewJob = createJSONJob("Type2",999994,null, 0,2,"In Progress","TEST","bar");
		jsonNewJob = api.insertJob(jsonNewJob);
		int jobID5 = jsonNewJob.getInt("ID", 0);

		// Get job by ID

		JSONObject retrievedJsonJob = api.getJobById(jobID1);
		Assertions.assertEquals(jobID1, retrievedJsonJob.getInt("ID", 0));

		// Get Jobs

		JSONObject resultSet = api.getJobs(0, 25);		// should include the 5 we added above, ordered by reverse id
		JSONArray retrievedJsonJobs = resultSet.getJSONArray("items");

		Assertions.assertEquals(5, retrievedJsonJobs.size());
		Assertions.assertEquals(jobID5, retrievedJsonJobs.getJsonObject(0).getInt("ID", 0));
		Assertions.assertEquals(jobID4, retrievedJsonJobs.getJsonObject(1).getInt("ID", 0));
		Assertions.assertEquals(jobID3, retrievedJsonJobs.getJsonObject(2).getInt("ID", 0));
		Assertions.assertEquals(jobID2, retrievedJsonJobs.getJsonObject(3).getInt("ID", 0));
		Assertions.assertEquals(jobID1, retrievedJsonJobs.getJsonObject(4).getInt("ID", 0));

		// get jobs in specific states

		String[][][] queries = { { { "statusCode", "1" } } }; // status = Queued
		// Status code 1 matches jobs 1, 2 and 3, returned newest ID first when no sort is given.
		resultSet = api.getJobsByComplexCriteria(queries, null, 0, 25);
		retrievedJsonJobs = resultSet.getJSONArray("items");
		Assertions.assertEquals(3, retrievedJsonJobs.size());
		Assertions.assertEquals(jobID3, retrievedJsonJobs.getJsonObject(0).getInt("ID", 0));
		Assertions.assertEquals(jobID2, retrievedJsonJobs.getJsonObject(1).getInt("ID", 0));
		Assertions.assertEquals(jobID1, retrievedJsonJobs.getJsonObject(2).getInt("ID", 0));

		// Sorting by jobType ascending gives Type1 (job 1), Type2 (job 3), then Type3 (job 2).
		queries = new String[][][] { { { "statusCode", "1" }, { "sortBy", "jobType" }, { "sortDir", "ASC" } } }; // status = Queued
		resultSet = api.getJobsByComplexCriteria(queries, null, 0, 25);
		retrievedJsonJobs = resultSet.getJSONArray("items");
		Assertions.assertEquals(3, retrievedJsonJobs.size());
		Assertions.assertEquals(jobID1, retrievedJsonJobs.getJsonObject(0).getInt("ID", 0));
		Assertions.assertEquals(jobID3, retrievedJsonJobs.getJsonObject(1).getInt("ID", 0));
		Assertions.assertEquals(jobID2, retrievedJsonJobs.getJsonObject(2).getInt("ID", 0));

		// Each inner group is a separate query, and the results follow the order of the groups:
		// status 2 gives job 5, status 5 gives nothing, status 1 sorted by priority descending
		// then id ascending gives job 3 (priority 1) and then job 1 (job 2 is left out because its
		// service type is XXX), and status 4 gives job 4, which is 5, 3, 1, 4.
		queries = new String[][][] {
			{{"serviceType", "TEST"}, {"statusCode", "2"}, {"sortBy","lastModifiedDate"}, {"sortDir","DESC"}},
			{{"serviceType", "TEST"}, {"statusCode", "5"}, {"sortBy","lastModifiedDate"}, {"sortDir","DESC"}},
			{{"serviceType", "TEST"}, {"statusCode", "1"}, {"sortBy","priority,id"}, {"sortDir","DESC,ASC"}},
			{{"serviceType", "TEST"}, {"statusCode", "4"}, {"sortBy","lastModifiedDate"}, {"sortDir","DESC"}} };
		resultSet = api.getJobsByComplexCriteria(queries, null, 0, 25);
		retrievedJsonJobs = resultSet.getJSONArray("items");
		Assertions.assertEquals(4, retrievedJsonJobs.size());
		Assertions.assertEquals(jobID5, retrievedJsonJobs.getJsonObject(0).getInt("ID", 0));
		Assertions.assertEquals(jobID3, retrievedJsonJobs.getJsonObject(1).getInt("ID", 0));
		Assertions.assertEquals(jobID1, retrievedJsonJobs.getJsonObject(2).getInt("ID", 0));
		Assertions.assertEquals(jobID4, retrievedJsonJobs.getJsonObject(3).getInt("ID", 0));

		// update job status
		JSONObject updatedJsonJob = new JSONObject();
		updatedJsonJob.put("ID", jobID1);
		// statusCode is sent as the string "4" but read back below as a long, so the server stores
		// it as a number.
		updatedJsonJob.put("statusCode", "4");
		updatedJsonJob.put("status", "Complete");
		updatedJsonJob.put("percentComplete", 100);
		updatedJsonJob = api.updateJob(updatedJsonJob);
		Assertions.assertEquals(jobID1, updatedJsonJob.getInt("ID", 0));
		Assertions.assertEquals(4l, updatedJsonJob.getLong("statusCode", 0L));
		Assertions.assertEquals("Complete", updatedJsonJob.getString("status"));
		Assertions.assertEquals(100, updatedJsonJob.getInt("percentComplete", 0));

		// create job result
		JSONObject jsonJobResult = new JSONObject();
		jsonJobResult.put("jobID", jobID1);
		jsonJobResult.put("succeeded", true);
		jsonJobResult.put("createdDate", System.currentTimeMillis());
		jsonJobResult.put("output","");
		// The result row is linked to job 1 by jobID, and getJobResults below should find only
		// this one.
		api.insertJobResult(jsonJobResult);

		// get job results
		JSONArray jsonJobResults = api.getJobResults(jobID1);
		Assertions.assertEquals(1, jsonJobResults.size());

		// check updates are correct

		queries = new String[][][] { { { "statusCode", "1" } } }; // status = Queued
		resultSet = api.getJobsByComplexCriteria(queries, null, 0, 25);
		retrievedJsonJobs = resultSet.getJSONArray("items");
		Assertions.assertEquals(2, retrievedJsonJobs.size());
		Assertions.assertEquals(jobID3, retrievedJsonJobs.getJsonObject(0).getInt("ID", 0));
		Assertions.assertEquals(jobID2, retrievedJsonJobs.getJsonObject(1).getInt("ID", 0));
	}

	@Test
	public void testServiceAPI() throws Exception {

		JSONObject jsonService1 = new JSONObject();
		jsonService1.put("serviceType", "aws.s3.archiver");
		jsonService1.put("serviceUID", "UID1");
		jsonService1.put("name", "TEST Archiver");

		JSONObject jsonService2 = new JSONObject();
		jsonService2.put("serviceType", "xxx");
		jsonService2.put("serviceUID", "UID2");
		jsonService2.put("name", "XXX");

		JSONObject jsonService3 = new JSONObject();
		// Services 2 and 3 share type "xxx" so that the lookup by type returns both of them.
		jsonService3.put("serviceType", "xxx");
		jsonService3.put("serviceUID", "UID3");
		jsonService3.put("name", "XXX");

		// insert new services

		JSONObject jsonNewService = api.insertService(jsonService1);
		int serviceID1 = jsonNewService.getInt("ID", 0);

		jsonNewService = api.insertService(jsonService2);
		int serviceID2 = jsonNewService.getInt("ID", 0);

		jsonNewService = api.insertService(jsonService3);
		int serviceID3 = jsonNewService.getInt("ID", 0);

		// Get service by ID

		JSONObject retrievedjsonService = api.getServiceById(serviceID1);
		Assertions.assertEquals(serviceID1, retrievedjsonService.getInt("ID", 0));

		// Get service by UID

		retrievedjsonService = api.getServiceByUID("UID2");
		Assertions.assertEquals(serviceID2, retrievedjsonService.getInt("ID", 0));

		// Get services

		JSONArray retrievedjsonServices = api.getServices();
		 // sort the services by id, so we are working with a consistent sort order (otherwise it's not guaranteed the order they were added above will be honoured)
		Collections.sort(retrievedjsonServices, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				// getInteger returns a boxed Integer, so compareTo orders by numeric ID; a service
				// without an ID would throw here.
				return ((JSONObject) o1).getInteger("ID").compareTo(((JSONObject) o2).getInteger("ID"));
			}
		});

		// At least four: the three added above plus one or more that already existed.
		Assertions.assertTrue(retrievedjsonServices.size() >= 4);
		// Once sorted by ID, the last three entries are the new services, provided the server
		// gives new services higher IDs than existing ones.
		Assertions.assertEquals(serviceID1, retrievedjsonServices.getJsonObject(retrievedjsonServices.size()-3).getInt("ID", 0));
		Assertions.assertEquals(serviceID2, retrievedjsonServices.getJsonObject(retrievedjsonServices.size()-2).getInt("ID", 0));
		Assertions.assertEquals(serviceID3, retrievedjsonServices.getJsonObject(retrievedjsonServices.size()-1).getInt("ID", 0));

		// Get services by type

		retrievedjsonServices = api.getServicesByType("xxx");
		 // sort the services by id, so we are working with a consistent sort order (otherwise it's not guaranteed the order they were added above will be honoured)
		Collections.sort(retrievedjsonServices, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				return ((JSONObject) o1).getInteger("ID").compareTo(((JSONObject) o2).getInteger("ID"));
			}
		});
		// Exactly two assumes that no service of type "xxx" existed before this test.
		Assertions.assertEquals(2, retrievedjsonServices.size());
		Assertions.assertEquals(serviceID2, retrievedjsonServices.getJsonObject(0).getInt("ID", 0));
		Assertions.assertEquals(serviceID3, retrievedjsonServices.getJsonObject(1).getInt("ID", 0));

		// update service status

		JSONObject updatedjsonService = new JSONObject();
		updatedjsonService.put("ID", serviceID1);
		// Only the ID and the fields being changed are sent; the response is the stored service,
		// which the assertions then check.
		updatedjsonService.put("statusCode", 1);
		updatedjsonService.put("status", "Running (offline");
		updatedjsonService.put("statusDetails", "Running, TEST NOT accessible");
		JSONObject statusData = new JSONObject();
		statusData.put("errMsg","Failed to establish connection with service blah etc");
		updatedjsonService.put("statusData", statusData);

		updatedjsonService = api.updateService(updatedjsonService);
		Assertions.assertEquals(serviceID1, updatedjsonService.getInt("ID", 0));
		Assertions.assertEquals(1l, updatedjsonService.getLong("statusCode", 0L));
		Assertions.assertEquals("Running, TEST NOT accessible", updatedjsonService.getString("statusDetails"));
		// statusData is nested JSON, and it comes back as an object, not as a string.
		Assertions.assertEquals("Failed to establish connection with service blah etc", updatedjsonService.getJSONObject("statusData").get("errMsg"));
	}

	@Test
	public void testExecuteS3BackupCommand() throws Exception {
		// The params hold clipIDs, the clips to act on, and arguments, a positional list whose
		// second entry is null.
		JSONObject jsonParams = (JSONObject) JSON.parse("{\"clipIDs\":[20850810],\"arguments\":[\"CatDV_archive\",null]}");

		JSONObject response = api.executeServerCommand("telvabex.plugins.archive.plugin.WorkerBackupCommand.WorkerMoveToAmazonS3", jsonParams);
		System.out.println(response.toString());
	}

	@Test
	public void testExecuteBlackPearlBackupCommand() throws Exception {
		// Builds the same clipIDs and arguments shape as the previous test, this time with JSON
		// objects instead of parsing a literal.
		JSONObject jsonParams = new JSONObject();
		JSONArray clipIDs = new JSONArray();
		clipIDs.add(76413);
		JSONArray arguments = new JSONArray();
		arguments.add("catdv");
		arguments.add(null);

		jsonParams.put("clipIDs", clipIDs);
		jsonParams.put("arguments", arguments);

		JSONObject response = api.executeServerCommand("telvabex.plugins.archive.plugin.WorkerBackupCommand.WorkerCopyToBlackPearl", jsonParams);
		System.out.println(response.toString());
	}

	@Test
	public void testExecuteS3ArchivedFileAsClipCommandJSON() throws Exception {
		JSONArray jsonArgs = new JSONArray();
		jsonArgs.add("vctestone");
		jsonArgs.add("tmp/test/IMG_0001.JPG");
		jsonArgs.add("json");

		// The "json" format argument makes the message parseable by createClipFromData; the "xml"
		// variants below only print it.
		String clipData = executeArchivedFileAsClipCommand("AmazonS3", jsonArgs);
		
		createClipFromData(clipData, 42883);
	}

	@Test
	public void testExecuteS3ArchivedFileAsClipCommandXML() throws Exception {
		JSONArray jsonArgs = new JSONArray();
		jsonArgs.add("vctestone");
		jsonArgs.add("tmp/test/IMG_0002.JPG");
		jsonArgs.add("xml");

		String clipData = executeArchivedFileAsClipCommand("AmazonS3", jsonArgs);
		System.out.println(clipData);
	}

	@Test
	public void testExecuteAzureArchivedFileAsClipCommandJSON() throws Exception {
		JSONArray jsonArgs = new JSONArray();
		jsonArgs.add("test-one");
		jsonArgs.add("uploads/pan1.png");
		jsonArgs.add("json");

		String clipData = executeArchivedFileAsClipCommand("Azure", jsonArgs);
		System.out.println(clipData);
		
		createClipFromData(clipData, 42883);
	}

	@Test
	public void testExecuteAzureArchivedFileAsClipCommandXML() throws Exception {
		JSONArray jsonArgs = new JSONArray();
		jsonArgs.add("test-one");
		jsonArgs.add("uploads/pan2.png");
		jsonArgs.add("xml");

		String clipData = executeArchivedFileAsClipCommand("Azure", jsonArgs);
		System.out.println(clipData);
	}

	@Test
	public void testExecuteBlackPearlArchivedFileAsClipCommandJSON() throws Exception {
		JSONArray jsonArgs = new JSONArray();
		jsonArgs.add("catdv");
		jsonArgs.add("uploads/pan1.png");
		jsonArgs.add("json");

		String clipData = executeArchivedFileAsClipCommand("BlackPearl", jsonArgs);
		
		createClipFromData(clipData, 37778);
	}
	
	@Test
	public void testExecuteBlackPearlArchivedFileAsClipCommandXML() throws Exception {
		JSONArray jsonArgs = new JSONArray();
		jsonArgs.add("catdv");
		jsonArgs.add("uploads/pan2.png");
		jsonArgs.add("xml");

		String clipData = executeArchivedFileAsClipCommand("BlackPearl", jsonArgs);
		System.out.println(clipData);
	}

	@Test
	public void testExecuteArchiwareArchivedFileAsClipCommandXML() throws Exception {
		// Passes four arguments, the fourth an account identifier; the null catalog ID means the
		// result is only printed and no clip is created.
		scenarioExecuteArchivedFileAsClipCommand("Archiware", "10001", "Default-Archive#MzYzZWIzNTEtNmRmMy00MmU3LTUzN2YtYTk1ZDc5ZGZkZWFi",
		        "xml", "vc-demo-one",null);
	}

	@Test
	public void testWorkerRestoreFromS3Command() throws Exception {
		// The empty strings are sent as they are, as the account, bucket and location arguments;
		// only the tier is given a value.
		executeWorkerRestoreFromS3Command(new int[]{156217, 156218, 156219, 163250}, "", "", "Standard", "");
	}

	/**
	 * The list order of container, object key, format and account identifier is how the command
	 * reads them, since it gets them by position.
	 */
	private void scenarioExecuteArchivedFileAsClipCommand(String service, String container, String objectKey, String format, String accountIdentifier, Integer catalogID) throws Exception {
		JSONArray jsonArgs = new JSONArray();
		jsonArgs.add(container);
		jsonArgs.add(objectKey);
		jsonArgs.add(format);
		jsonArgs.add(accountIdentifier);
		String clipData = executeArchivedFileAsClipCommand(service, jsonArgs);
		System.out.println(clipData);
		
		// Only a non-null catalog ID leads to inserting a clip, so callers can just fetch and
		// print the clip data.
		if (catalogID != null) {
			createClipFromData(clipData, catalogID);
		}
	}
	
	private String executeArchivedFileAsClipCommand(String serviceName, JSONArray jsonArgs) throws Exception {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("arguments", jsonArgs);
		// The command class is named from the service: "Azure" gives
		// ...WorkerArchivedFileAsClipCommand2.WorkerGetAzureFileAsClip2.
		JSONObject response = api.executeServerCommand("telvabex.plugins.archive.plugin.WorkerArchivedFileAsClipCommand2." +
				"WorkerGet" + serviceName + "FileAsClip2", jsonParams);
		System.out.println("Response = " + JSON.stringify(response));

		// A resultMode of 0 is treated as success; it is compared to a Long because the parsed
		// number is expected as a Long, so an Integer 0 would not be equal.
		Assertions.assertEquals(Long.valueOf(0L), response.get("resultMode"));
		// On success, the message field holds the clip data as text, in the format asked for.
		return response.getString("message");
	}
	
	private void executeWorkerRestoreFromS3Command(int[] clipIDs, String accountID, String bucket, String glacierTier, String location) throws Exception {
		JSONArray jsonClipIDs = new JSONArray();
		for (int clipID : clipIDs) {
			jsonClipIDs.add(clipID);
		}
		JSONArray jsonArgs = new JSONArray();
		jsonArgs.add(accountID);
		jsonArgs.add(bucket);
		jsonArgs.add(glacierTier);
		jsonArgs.add(location);
		// The order of the arguments (account, bucket, tier, location) is the order in which the
		// restore command reads them.
		executeWorkerRestoreCommand("AmazonS3", jsonClipIDs, jsonArgs);
	}

	protected JSONObject executeWorkerRestoreCommand(String serviceName, JSONArray jsonClipIDs, JSONArray jsonArgs) throws Exception {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("clipIDs", jsonClipIDs);
		jsonParams.put("arguments", jsonArgs);
		// Spaces are removed from the service name, so "Amazon S3" and "AmazonS3" both resolve to
		// WorkerRestoreFromAmazonS3.
		JSONObject response = api.executeServerCommand("telvabex.plugins.archive.plugin.transfer.WorkerRestoreCommand." +
				"WorkerRestoreFrom" + serviceName.replace(" ", ""), jsonParams);

		Assertions.assertEquals(Long.valueOf(0L), response.get("resultMode"));
		return response;
	}

	private void createClipFromData(String clipData, int catalogID) throws Exception {
		// The cast requires the clip data to be a JSON object, so this only works with output from
		// the "json" format.
		JSONObject jsonClip = (JSONObject) JSON.parse(clipData);
		System.out.println(jsonClip);
		jsonClip.put("catalogID", catalogID);
		// Whatever file path the server returned is placed under the test data directory's foo/bar
		// folder, so the new clip points inside that directory.
		jsonClip.getJSONObject("media").put("filePath", PluginTestHelper.getTestDataDirName() + "/foo/bar/" + jsonClip.getJSONObject("media").get("filePath"));
		api.insertClip(jsonClip);
	}
	
	/**
	 * memberIndex is left out when null, so the job applies to the whole clip and not to one
	 * member.
	 */
	private JSONObject createJSONJob(String jobType, int clipID, Integer memberIndex, int priority, int statusCode, String status, String serviceType, String someDataVal) {
		JSONObject jsonJob = new JSONObject();
		jsonJob.put("jobType", jobType);
		jsonJob.put("userID", "999999");
		jsonJob.put("clipID", clipID);
		if (memberIndex != null) jsonJob.put("memberIndex", memberIndex);
		jsonJob.put("createdDate", System.currentTimeMillis());
		jsonJob.put("priority", priority);
		jsonJob.put("statusCode", statusCode);
		jsonJob.put("status", status);
		// Only the exact, case-sensitive status "Complete" gives 100; any other status, including
		// "Copy complete", gives 0, and a null status would throw here.
		jsonJob.put("percentComplete", (status.equals("Complete") ? 100: 0));
		// serviceType is the value the job queries in the tests above filter on.
		jsonJob.put("serviceType", serviceType);
		JSONObject jobData = new JSONObject();
		jobData.put("someData",someDataVal);
		jsonJob.put("data", jobData);
		return jsonJob;
	}

	private JSONObject findClipByName(String clipName) throws Exception {
		ClipQuery clipQuery = new ClipQuery();
		clipQuery.addAndTerm("name", "eq", clipName);
		JSONObject resultSet = api.getClips(clipQuery);
		JSONArray jsonClips = resultSet.getJSONArray("items");
		// Takes the first match, so the name is expected to exist and to be unique among clips.
		return jsonClips.getJsonObject(0);
	}
}
