package telvabex.plugins.archive.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import telvabex.catdv.plugin.Clip;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.TestArchiveServiceConfig;
import telvabex.plugins.job.Job;
import telvabex.plugins.service.MockClip;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceClipType;
import telvabex.plugins.shared.rest.client.ClipQuery;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.StringUtils;

/**
 * Test archive job context with additional "test" functionality.
 */
public class TestArchiveJobContext extends ArchiveJobContext {
	
	/**
	 * Creates the test context with a test service config.
	 * @param catDVapi Catalog API handle.
	 */
	public TestArchiveJobContext(RestAPI catDVapi) throws Exception {
		// Uses a TestArchiveServiceConfig when no config is given.
		super(catDVapi, new TestArchiveServiceConfig());
	}

	/**
	 * Creates the test context with the specified service config.
	 * @param catDVapi Catalog API handle.
	 * @param serviceConfig Archive service configuration.
	 * @throws Exception
	 */
	public TestArchiveJobContext(RestAPI catDVapi, ArchiveServiceConfig serviceConfig) throws Exception {
		super(catDVapi, serviceConfig);
	}

	/**
	 * Gets the clip map (ID -> clip) from the Archive Plugin Test catalog. The Clip objects
	 * contain the media file and newly added children of folder clips.
	 * @return The clip map.
	 * @throws Exception
	 */
	public Map<Integer, ServiceClip> getArchivePluginTestCatalogClips() throws Exception {
		// find Archive Plugin Test catalog
		int archivePluginTestCatalogID = getArchivePluginTestCatalogID();	
		
		// get clips 
		Map<Integer, ServiceClip> catalogClips = getCatalogClips(archivePluginTestCatalogID);
		return catalogClips;
	}

	/**
	 * Retrieves the Archive Plugin Test catalog ID (throws if does not exist).
	 * @return The catalog ID.
	 * @throws Exception
	 */
	private int getArchivePluginTestCatalogID() throws Exception {
		// Matches the exact name "Archive Plugin Test". If several catalogs match, the last one
		// wins. An ID of 0 counts as not found.
		JSONArray jsonCatalogs = catDVapi.getCatalogs();		
		int archivePluginTestCatalogID = 0;
		for (int i = 0; i < jsonCatalogs.size(); i++) {
			JSONObject jsonCatalog = jsonCatalogs.getJsonObject(i);
			if (jsonCatalog.get("name").equals("Archive Plugin Test"))
				archivePluginTestCatalogID = jsonCatalog.getInteger("ID");
		}
		
		if (archivePluginTestCatalogID == 0)
			throw new Exception("Catalog 'Archive Plugin Test' does not exist.");
		return archivePluginTestCatalogID;
	}
	
	/**
	 * Gets the clip map (ID -> clip) from the specified catalog. The Clip objects at the base level of the catalog contain the media file 
	 * and newly added children of folder clips.
	 * @param catalogID Catalog ID.
	 * @return The clip map.
	 * @throws Exception
	 */
	private Map<Integer, ServiceClip> getCatalogClips(int catalogID) throws Exception {
		// The TreeMap keeps clips ordered by ID. A duplicate ID keeps the later clip, and clips
		// for which no ServiceClip could be created (null) are skipped.
		JSONObject resultSet = catDVapi.getCatalogClipsWithMembersAndMetadata(catalogID);
		JSONArray jsonClips = resultSet.getJSONArray("items");
		
		Map<Integer, ServiceClip> jobClipsMap = new TreeMap<Integer, ServiceClip>();
		for (int clipIndex = 0; clipIndex < jsonClips.size(); clipIndex++) { 
			JSONObject jsonClip = jsonClips.getJsonObject(clipIndex);
			ServiceClip jobClip = getMockClipWithMembers(jsonClip);
			if (jobClip != null)
				jobClipsMap.put(jobClip.getClipID(), jobClip);
		}
		
		return jobClipsMap;
	}
	
	/**
	 * Returns updated versions of the given clips.
	 * @param clips Clips to update.
	 * @return Updated clips.
	 */
	public ServiceClip[] getUpdatedClips(ServiceClip[] clips) throws Exception {
		
		// Results follow the server's order, not the order of the input array. Unlike
		// getCatalogClips, null clips are added as they are.
		int[] clipIDs = new int[clips.length];
		for (int i = 0; i < clips.length; i++)
			clipIDs[i] = clips[i].getClipID();
		
		List<ServiceClip> updatedClips = new ArrayList<ServiceClip>();
		ClipQuery clipQuery = new ClipQuery();
		clipQuery.addAndTerm("clip.id", "isOneOf", StringUtils.join(clipIDs, ","));
		JSONObject resultSet = catDVapi.getClipsWithMembersAndMetadata(clipQuery.toString());
		JSONArray jsonClips = resultSet.getJSONArray("items");	
		
		for (int clipIndex = 0; clipIndex < jsonClips.size(); clipIndex++) {
			JSONObject jsonClip = jsonClips.getJsonObject(clipIndex);
			ServiceClip jobClip = getMockClipWithMembers(jsonClip);
			updatedClips.add(jobClip);
		}
		
		return updatedClips.toArray(new ServiceClip[0]);
	}
	
	/**
	 * Gets an updated lightweight member (containing media file details) or a folder clip (without
	 * members).
	 * @param clipID Clip ID.
	 * @param position Clip position.
	 * @return Updated clip.
	 * @throws Exception
	 */
	public MockClip getUpdatedLightweightMember(int clipID, int position) throws Exception {
		// Fetches one lightweight member by clip ID and position. A folder member also gets its
		// own members loaded.
		JSONObject jsonMember = catDVapi.getLiteMember(clipID, position);
		return getMockClipWithMembers(jsonMember);
	}

	/**
	 * Gets a MockClip with any member clips for the given Telvabex JSON clip.
	 * @param jsonClip Telvabex JSON clip with members (for folder clips).
	 * @return The MockClip object.
	 * @throws Exception
	 */
	private MockClip getMockClipWithMembers(JSONObject jsonClip) throws Exception {
		// Recursive: every member is built the same way, so nested folders are expanded to any
		// depth. The member count is set before wrapping in MockClip, and the media path is copied
		// onto the mock's parameters.
		ServiceClip jobClip = createServiceClip(jsonClip);
		if (jobClip == null)
			return null;
		Clip[] clipMembers = getMemberClips(jsonClip);
		jobClip.setNumMembers(clipMembers.length);
		
		MockClip mockClip = new MockClip(jobClip, clipMembers, serviceConfig.getType());
		mockClip.getParams().setMediaFilePath(jobClip.getMediaPath());
		return mockClip;
	}
	
	/**
	 * Gets the member clips for the given Telvabex JSON clip.
	 * @param jsonClip Telvabex JSON clip with members (for folder clips).
	 * @return The member clips.
	 */
	private Clip[] getMemberClips(JSONObject jsonClip) throws Exception {
		JSONArray jsonMembers;
		// Embedded "members" take precedence. Lightweight clips without them cost one extra
		// request each. Any other clip has no members. A null member result becomes a null array
		// entry.
		if (jsonClip.containsKey("members")) {
			jsonMembers = jsonClip.getJSONArray("members");
		} else if (ServiceClipType.isLightweight(jsonClip)) {
			int clipID = jsonClip.getInteger("ID");
			jsonMembers = catDVapi.getLiteMembers(clipID);
		} else {
			jsonMembers = new JSONArray();
		}
		Clip[] clips = new Clip[jsonMembers.size()];
		for (int i = 0; i < jsonMembers.size(); i++) {
			JSONObject jsonMember = jsonMembers.getJsonObject(i);
			clips[i] = getMockClipWithMembers(jsonMember);
		}
		return clips;
	}
	
	/**
	 * Pages newest-first, 50 jobs at a time, until a page is empty or null, so every job on the
	 * server is scanned. A job without "Clip Position" matches any memberId.
	 */
	public ArrayList<Job> findJobsByClipId(int clipId, int memberId) throws Exception {
		ArrayList<Job> jobs = new ArrayList<Job>();
		int offset = 0;
		int jobsPerPage = 50;
		JSONArray jsonJobs;
		do {
			JSONObject resultSet = catDVapi.getJobs(offset, jobsPerPage, "id", "DESC");
			jsonJobs = (resultSet != null) ? resultSet.getJSONArray("items") : new JSONArray();
			for (int i = 0; i < jsonJobs.size(); i++) {
				JSONObject jsonJob = jsonJobs.getJsonObject(i);
				if ((jsonJob.getInteger("clipID") != null) && (jsonJob.getInteger("clipID") == clipId)) {
					if (!jsonJob.getJSONObject("data").containsKey("Clip Position") || 
							jsonJob.getJSONObject("data").getInteger("Clip Position") == memberId) {
						Job job = createJob(jsonJob);
						jobs.add(job);
					}
				}
			}
			offset += jobsPerPage;
		} while (jsonJobs.size() > 0);
		return jobs;
	}

	/**
	 * The store is created first because the path needs the ID the server returns for it.
	 */
	public void addMediaStoreWithPath(String name, String path) throws Exception {
		JSONObject jsonMediaStore = new JSONObject();
		jsonMediaStore.put("name", name);
		
		jsonMediaStore = catDVapi.insertMediaStore(jsonMediaStore);
		Integer mediaStoreID = jsonMediaStore.getInteger("ID");
		
		JSONObject jsonMediaStorePath = new JSONObject();
		jsonMediaStorePath.put("path", path);
		jsonMediaStorePath.put("pathOrder", 1);
		jsonMediaStorePath.put("pathTypeID", 1);
		jsonMediaStorePath.put("mediaStoreID", mediaStoreID);
		
		jsonMediaStorePath = catDVapi.insertMediaStorePath(mediaStoreID, jsonMediaStorePath);	
	}
}
