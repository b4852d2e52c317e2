/*
 * Exercises ArchiveJobContext against a RestAPI built from the test data directory or mocked
 * outright, with a mocked or spied ArchiveServiceConfig. The tests cover matching media paths to
 * media stores, rewriting restore locations under an override folder and remapping ones that are
 * not writable. They also cover rolling member-clip statuses of an image sequence up into one
 * tally, and recovering archive data for a clip whose name holds a NUL character. Each test builds
 * its own RestAPI and context, so the two fields carry nothing from one test to the next.
 * Parameterized cases come from static provider methods, and helpers at the end build member clips
 * and stubbed archive metadata.
 */
package telvabex.plugins.archive.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.anyMap;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.ArgumentCaptor;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.TestArchiveServiceConfig;
import telvabex.plugins.job.JobException;
import telvabex.plugins.service.MediaStore;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceClipType;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.test.MockDataProvider;
import telvabex.plugins.shared.test.PluginTestHelper;
import telvabex.plugins.shared.test.TestCase;

class ArchiveJobContextTest2 extends TestCase {

	/**
	 * Reassigned by every test before use; also the target of the updateSourceMedia verification
	 * in the image sequence test.
	 */
	private RestAPI 				mockRestAPI;
	private ArchiveJobContext		archiveJobContext;

	@BeforeAll
	public static void oneTimeSetUp() throws Exception {		
		// Turns on debug output for the "TEST" log once, before any test runs, matching the
		// service type the mocks report.
		ServiceLog.setDebug("TEST", true);
	}

	/**
	 * Left empty because each test creates fresh mocks and a fresh context, so there is no shared
	 * fixture to restore.
	 */
	@Override
	protected void restoreFixtures() throws Exception {}
	
	/**
	 * Pairs a media path with the expected media store name, where an empty name means no store
	 * should match. The Windows drive and UNC cases appear twice with different letter case and
	 * expect the same store, so matching must ignore case on those paths.
	 */
	private static Stream<Arguments> findMediaStoreMatchingMediaPathDataProvider() {
		return Stream.of(
			Arguments.of(
				PluginTestHelper.getTestDataDirName() + "/foo/bar/img_00001.jpg",
				"Someone Test Data"
			),
			Arguments.of(
				PluginTestHelper.getTestDataDirName() + "/foo/bar/img_00001.jpg",
				"Someone Test Data"
			),
			Arguments.of(
				"E:\\Drama\\Bang Bang\\Season 1\\RST_5908.mp4",
				"Drama"
			),
			Arguments.of(
				"E:\\drama\\bang bang\\season 1\\RST_5908.mp4",
				"Drama"
			),
			Arguments.of(
				"\\\\Volumes\\legacy\\content\\Carry On\\Camping.mpeg",
				"Legacy Content"
			),
			Arguments.of(
				"\\\\volumes\\Legacy\\Content\\Carry On\\Camping.mpeg",
				"Legacy Content"
			),
			Arguments.of(
				"/some/random/path/to/a/file.png",
				""
			)
		);
	}
	
	@ParameterizedTest
	@MethodSource("findMediaStoreMatchingMediaPathDataProvider")
	void testFindMediaStoreMatchingMediaPath(
		String mediaPath, 
		String expectedMediaStore
	) throws Exception {
		
		mockRestAPI = new MockDataProvider(PluginTestHelper.getTestDataDirName())
			.withMediaStores()
			.getMockRestAPI();
		
		ArchiveServiceConfig mockServiceConfig = mock(ArchiveServiceConfig.class);
		archiveJobContext = new ArchiveJobContext(mockRestAPI, mockServiceConfig);

		// The REST mock comes from withMediaStores, so the stores searched here are the ones in
		// the test data directory.
		MediaStore matchingMediaStore = archiveJobContext.findMediaStoreMatchingMediaPath(mediaPath);
		
		// The empty string in the provider is only a marker; it is turned into an assertNull check
		// rather than compared as a name.
		if (!expectedMediaStore.isEmpty()) {
			assertEquals(expectedMediaStore, matchingMediaStore.getName());
		} else {
			assertNull(matchingMediaStore);
		}
	}
	
	/**
	 * Each row is source path, override folder and expected result. An empty override returns the
	 * path unchanged. A path outside the test data directory keeps only its file name, so
	 * "/tmp/rhoo/barb" yields "/tmp/rhoo/barb/avatar3.png". A path under the test data directory
	 * keeps its relative part, so "/tmp/test-data" yields "/tmp/test-data/foo/bar/img_00001.jpg".
	 */
	private static Stream<Arguments> getRestoreLocationDataProvider() {
		return Stream.of(
			Arguments.of(
				"/Users/someone/Pictures/Glitch/avatar3.png",
				"",
				"/Users/someone/Pictures/Glitch/avatar3.png"
			),
			Arguments.of(
				"/Users/someone/Pictures/Glitch/avatar3.png",
				"/tmp/rhoo/barb", 
				"/tmp/rhoo/barb/avatar3.png"
			),
			Arguments.of(
				"/Users/someone/Pictures/Glitch/avatar3.png",
				"E:\\Temp\\rhoo\\barb",
				"E:\\Temp\\rhoo\\barb\\avatar3.png"
			),
			Arguments.of(
				PluginTestHelper.getTestDataDirName() + "/foo/bar/img_00001.jpg",
				"",
				PluginTestHelper.getTestDataDirName() + "/foo/bar/img_00001.jpg"
			),
			Arguments.of(
				PluginTestHelper.getTestDataDirName() + "/foo/bar/img_00001.jpg",
				"/tmp/test-data", 
				"/tmp/test-data/foo/bar/img_00001.jpg"
			),
			Arguments.of(
				PluginTestHelper.getTestDataDirName() + "/foo/bar/img_00001.jpg",
				"E:\\Temp\\Test Data",
				"E:\\Temp\\Test Data\\foo\\bar\\img_00001.jpg"
			)
		);
	}
	
	@ParameterizedTest
	@MethodSource("getRestoreLocationDataProvider")
	void testGetRestoreLocation(
		String filePath,
		String override, 
		String expected
	) throws Exception {
		
		mockRestAPI = new MockDataProvider(PluginTestHelper.getTestDataDirName())
				.withMediaStores()
				.getMockRestAPI();
		
		ArchiveServiceConfig mockServiceConfig = mock(ArchiveServiceConfig.class);			
		archiveJobContext = new ArchiveJobContext(mockRestAPI, mockServiceConfig);
				
		String restoreLocation = archiveJobContext.getOverriddenPath(filePath, override);
		assertEquals(expected, restoreLocation);
	}
	
	/**
	 * Each row is the clip's restore location, whether it is already writable, and the location it
	 * should be remapped to. An empty expected location means the call must fail with a
	 * JobException.
	 */
	private static Stream<Arguments> updateRestoreLocationToWritablePathDataProvider() {
		
		String testDirName = PluginTestHelper.getTestDirName();
		String testDataDirName = PluginTestHelper.getTestDataDirName();
		
		return Stream.of(
			Arguments.of(
				testDirName + "/tmp/foo/bar/test-file.png",
				true,
				testDirName + "/tmp/foo/bar/test-file.png"
			),
			Arguments.of(
				testDataDirName + "/foo/bar/test-file.png",
				true,
				testDataDirName + "/foo/bar/test-file.png"
			),
			Arguments.of(
				"/old/path/test/data/foo/bar/test-file.png",
				false,
				testDataDirName + "/foo/bar/test-file.png"
			),
			Arguments.of(
				"/random/path/test/data/foo/bar/test-file.png",
				false,
				""
			)
		);
	}
	
	@ParameterizedTest
	@MethodSource("updateRestoreLocationToWritablePathDataProvider")
	void testUpdateRestoreLocationToWritablePath(
		String restoreLocation,  
		boolean isWriteable,
		String writableRestoreLocation
	) throws Exception {
		
		mockRestAPI = new MockDataProvider(PluginTestHelper.getTestDataDirName())
			.withMediaStores()
			.getMockRestAPI();
		
		ArchiveServiceConfig 	mockServiceConfig = mock(ArchiveServiceConfig.class);		
		// getType supplies the "TEST" segment of the restoreLocation metadata key that the
		// verification below expects.
		doReturn("TEST").when(mockServiceConfig).getType();	
		doReturn("TEST").when(mockServiceConfig).getType();
		doReturn(new ServiceLog("TEST")).when(mockServiceConfig).getServiceLog();
		
		archiveJobContext = new ArchiveJobContext(mockRestAPI, mockServiceConfig);
		// A spy is used so the real updateRestoreLocationToWritablePath runs while collaborating
		// methods on the same object can be stubbed and verified.
		ArchiveJobContext		tempArchiveJobContext = spy(archiveJobContext);
		
		// Stubbed to return 1 so updating source media and revising metaclips does no REST work
		// during this test.
		doReturn(1).when(tempArchiveJobContext).updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath(
			any(ServiceClip.class), 
			any(JSONObject.class), 
			eq(false)
		);				
		ServiceClip clip = new ServiceClip(
				1, -1, "test-file.png", ServiceClipType.createMock(), 1, 
				"/Users/someone/tmp/foo/bar/test-file.png", 
				null,
				new ArchiveParameters("TEST")
			);
		
		((ArchiveParameters)clip.getParams()).setRestoreLocation(restoreLocation);
		
		// Writable locations need no remapping, so the test only checks that no restoreLocation
		// metadata update is issued.
		if (isWriteable) {
			
			tempArchiveJobContext.updateRestoreLocationToWritablePath(clip, new JSONObject());
			verify(tempArchiveJobContext, never()).updateMediaMetadata(clip, new HashMap<>(), JobStatusUpdate.NO_CHANGE);
			
		} else {
			if (!writableRestoreLocation.isEmpty()) {
				
				tempArchiveJobContext.updateRestoreLocationToWritablePath(clip, new JSONObject());
				
				Map<String, String> restoreLocationParams = new HashMap<>();			
				// The metadata key is built as telvabex.catdv.archive.<type>.restoreLocation, and
				// the type "TEST" comes from the getType stub above.
				restoreLocationParams.put("telvabex.catdv.archive.TEST.restoreLocation", writableRestoreLocation);
				verify(tempArchiveJobContext).updateMediaMetadata(clip, restoreLocationParams, JobStatusUpdate.NO_CHANGE);
				
			} else {				
				// With no remapped location available, the method is expected to throw rather than
				// leave an unwritable restore location in place.
				assertThrows(
					JobException.class,
					() -> tempArchiveJobContext.updateRestoreLocationToWritablePath(clip, new JSONObject())
				);				
			}			
		}
	}

	@Test
	void testUpdateImageSequenceArchiveStatus() throws Exception {
		
		// Starts with the status "Copy queued" and is refilled before each batch of calls below.
		// That sets the status carried by the member clips built from it.
		Map<String,String>	archiveParams = new HashMap<>();
		archiveParams.put("telvabex.catdv.archive.TEST.status", "Copy queued");
		
		// The image sequence clip whose id, 8256, is shared by every member clip made with
		// createTargaFishClip.
		ServiceClip clip =  new ServiceClip(
			8256, -1, "Targa Fish", ServiceClipType.createImageSequenceLite(), 8253, 
			PluginTestHelper.getTestDataDirName() + "/Targa Fish", 
			null,
			new ArchiveParameters("TEST", archiveParams)
		);	
		
		// Eighteen entries, one for each updateSourceMedia call verified below. Each entry after
		// the first holds the same counts as the status asserted for the preceding call, listed
		// complete, failed, other rather than the asserted other, failed, complete.
		String[] clipStatuses = new String[]{
			"Copy queued",
			"Copy complete:0, other:1",
			"Copy complete:0, other:2",
			"Copy complete:0, other:3",
			"Copy complete:0, other:4",
			"Copy complete:0, other:4",
			"Copy complete:0, other:4",
			"Copy complete:0, other:4",
			"Copy complete:0, other:4",
			"Copy complete:0, other:4",
			"Copy complete:0, other:4",
			"Copy complete:1, other:3",
			"Copy complete:2, other:2",
			"Copy complete:2, other:2",
			"Copy complete:2, other:2",
			"Copy complete:2, other:2",
			"Copy complete:2, other:2",
			"Copy complete:2, failed:1, other:1"
		};
		
		mockRestAPI = new MockDataProvider(PluginTestHelper.getTestDataDirName())
			.withClip(clip, clipStatuses)
			.getMockRestAPI();
		
		ArchiveServiceConfig mockServiceConfig = mock(TestArchiveServiceConfig.class);

		// Only these two methods run the real TestArchiveServiceConfig code, so the status key
		// uses the real type and the media parameters are really built. Every other method stays a
		// do-nothing mock.
		when(mockServiceConfig.getType()).thenCallRealMethod();
		when(mockServiceConfig.createServiceMediaParameters(anyString(), anyMap())).thenCallRealMethod();

		archiveJobContext = new ArchiveJobContext(mockRestAPI, mockServiceConfig);
		
		archiveParams.put("telvabex.catdv.archive.TEST.status", "Copy queued");
		// Members 0 to 3 are each reported with JobStatusUpdate(0, 1), and the tally of "other"
		// rises by one per call, from 1 to 4.
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(0, archiveParams), new JobStatusUpdate(0, 1));
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(1, archiveParams), new JobStatusUpdate(0, 1));
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(2, archiveParams), new JobStatusUpdate(0, 1));
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(3, archiveParams), new JobStatusUpdate(0, 1));
		
		archiveParams.put("telvabex.catdv.archive.TEST.status", "Copy running");
		// Moving all four members along with (1, 2) leaves the counts at other:4, complete:0 for
		// each call.
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(0, archiveParams), new JobStatusUpdate(1, 2));
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(1, archiveParams), new JobStatusUpdate(1, 2));
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(2, archiveParams), new JobStatusUpdate(1, 2));
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(3, archiveParams), new JobStatusUpdate(1, 2));
		
		archiveParams.put("telvabex.catdv.archive.TEST.status", "Copy waiting");
		// Only members 0 and 2 are updated here; the tally still reads other:4.
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(0, archiveParams), new JobStatusUpdate(2, 3));
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(2, archiveParams), new JobStatusUpdate(2, 3));
		
		archiveParams.put("telvabex.catdv.archive.TEST.status", "Copy complete");
		// Each completion with (2, 4) and "Copy complete" moves one member from other to complete:
		// first other:3, complete:1, then other:2, complete:2.
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(1, archiveParams), new JobStatusUpdate(2, 4));
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(3, archiveParams), new JobStatusUpdate(2, 4));
		
		archiveParams.put("telvabex.catdv.archive.TEST.status", "Copy queued");
		// Members 0 and 2 go back through queued and running; the totals stay at other:2,
		// complete:2 for these four calls.
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(0, archiveParams), new JobStatusUpdate(3, 1));
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(2, archiveParams), new JobStatusUpdate(3, 1));
		
		archiveParams.put("telvabex.catdv.archive.TEST.status", "Copy running");
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(0, archiveParams), new JobStatusUpdate(1, 2));
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(2, archiveParams), new JobStatusUpdate(1, 2));
		
		archiveParams.put("telvabex.catdv.archive.TEST.status", "Copy failed");
		// With "Copy failed", (2, 4) moves a member into failed instead of complete: first
		// other:1, failed:1, complete:2, then failed:2, complete:2.
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(0, archiveParams), new JobStatusUpdate(2, 4));
		archiveJobContext.updateImageSequenceStatus(createTargaFishClip(2, archiveParams), new JobStatusUpdate(2, 4));
		
		ArgumentCaptor<JSONObject> 	argCaptor = ArgumentCaptor.forClass(JSONObject.class);		
		// Four, four, two, two, two, two and two calls give the eighteen captured payloads,
		// checked in call order.
		verify(mockRestAPI, times(18)).updateSourceMedia(anyInt(), argCaptor.capture());

		List<JSONObject> 	args = argCaptor.getAllValues();
		
		assertEquals("Copy other:1, complete:0", args.get(0).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:2, complete:0", args.get(1).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:3, complete:0", args.get(2).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:4, complete:0", args.get(3).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:4, complete:0", args.get(4).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:4, complete:0", args.get(5).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:4, complete:0", args.get(6).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:4, complete:0", args.get(7).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:4, complete:0", args.get(8).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:4, complete:0", args.get(9).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:3, complete:1", args.get(10).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:2, complete:2", args.get(11).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:2, complete:2", args.get(12).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:2, complete:2", args.get(13).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:2, complete:2", args.get(14).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:2, complete:2", args.get(15).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy other:1, failed:1, complete:2", args.get(16).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
		assertEquals("Copy failed:2, complete:2", args.get(17).getJSONObject("metadata").getString("telvabex.catdv.archive.TEST.status"));
	}
	
	@Test
	public void testRecoverArchiveDataInvalidPath() throws Exception {
		
		// The clip name and path contain a NUL character, which makes the media path invalid for
		// the file system.
		ServiceClip testClip = new ServiceClip(
			999, -1, "test\0eb.png", new ServiceClipType(11, "clip", "Still Image", false), 
			999, System.getProperty("user.dir") + "/foo/bar/test\0eb.png", 
			null,
			new ArchiveParameters("TEST")
		);
			
		String mappedInvalidPath = System.getProperty("user.dir") + "/test/data/test\0eb.png";
		testClip.getParams().setMediaFilePath(mappedInvalidPath);

		Archive mockArchive = mock(Archive.class);
		// Serves the metadata built by getObjectMetadata, whose original-path entry is the clip's
		// own media path.
		doReturn(getObjectMetadata(testClip)).when(mockArchive).getObjectMetadata(testClip);
		
		JSONObject 	completeJobResult = new JSONObject();
		// An empty "items" array so the jobs lookup during recovery finds no existing jobs.
		completeJobResult.put("items", new JSONArray());
		
		mockRestAPI = mock(RestAPI.class);
		doReturn(completeJobResult).when(mockRestAPI).getJobsByComplexCriteria(
			any(), 
			any(), 
			any(), 
			any()
		);
		
		ServiceLog.setDebug("TEST", true);
		
		// Spying on the class builds a real TestArchiveServiceConfig, and only isOnline is forced
		// to true.
		ArchiveServiceConfig serviceConfig = spy(TestArchiveServiceConfig.class);
		doReturn(true).when(serviceConfig).isOnline();

		// Skips clip media parameter updates so only the recovered archive data is checked
		class ExtendedArchiveJobContext extends ArchiveJobContext {			

			ExtendedArchiveJobContext(RestAPI restAPI, ArchiveServiceConfig archiveServiceConfig) {
				super(restAPI, archiveServiceConfig);
			}

			@Override
			public void updateClipMediaParameters(
				ServiceClip 		archiveClip, 
				JobStatusUpdate		statusUpdate
			) throws Exception {
				return;
			}
			
		}
		
		archiveJobContext = new ExtendedArchiveJobContext(mockRestAPI, serviceConfig);		
		// After recovery the clip's object id is expected to be the mapped invalid path without
		// its first character.
		archiveJobContext.recoverArchiveData(testClip, new JSONObject(), mockArchive, "Administrator");
		
		assertEquals(mappedInvalidPath.substring(1), testClip.getParams().getObjectId());
	}
	
	/**
	 * Used as the stubbed archive metadata. The METADATA_FILE_ORIG_PATH key carries the media file's path.
	 */
	public Map<Integer, String> getObjectMetadata(ServiceMediaFile serviceMediaFile) {
		
		// The size and date values are fixed strings, so recovery sees the same values on every
		// run.
		Map<Integer, String> 	objectMetadata = new HashMap<>();
		
		objectMetadata.put(Archive.METADATA_FILE_SIZE, "1234567");
		objectMetadata.put(Archive.METADATA_FILE_DATE, "1234567890");
		objectMetadata.put(Archive.METADATA_FILE_ORIG_PATH, serviceMediaFile.getMediaPath());
		
		return objectMetadata;
	}
	
	/**
	 * Builds one member of the sequence clip 8256 at the given position. Positions below 10 get an
	 * extra "0", so position 3 gives "comp1_00003.tga" and position 12 gives "comp1_00012.tga".
	 * The tests use only positions 0 to 3.
	 */
	private ServiceClip createTargaFishClip(int pos, Map<String,String> archiveParams)
	{
		String clipNamePrefix = "comp1_000";
		
		StringBuilder clipPath = new StringBuilder();
		clipPath.append(PluginTestHelper.getTestDataDirName())
		  .append("/Targa Fish/")
		  .append(clipNamePrefix)
		  .append((pos < 10 ? "0" : ""))
		  .append(pos)
		  .append(".tga");

		// Each call wraps the map passed in, so the status currently in that map is what this
		// member carries.
		return new ServiceClip(
			8256,
			pos,
			clipNamePrefix + (pos < 10 ? "0" : "") + pos + ".tga",
			ServiceClipType.createMemberLite(),
			0,
			clipPath.toString(),
			null,
			new ArchiveParameters("TEST", archiveParams)
		);
	}
}
