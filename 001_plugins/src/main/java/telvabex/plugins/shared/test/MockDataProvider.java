/*
 * Builds a Mockito mock of RestAPI and stubs it with JSON built in memory. Each with method
 * registers stubs and returns this, so calls chain after the constructor before getMockRestAPI is
 * passed to the code under test. Media stores come from fixed path lists chosen by store name,
 * some built from the test data directory given to the constructor. Clips are served both by ID
 * and by a query on the media file path, and both stubs return the same clip object.
 */
package telvabex.plugins.shared.test;

import java.util.Arrays;

import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.rest.client.ClipQuery;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class MockDataProvider {
	private RestAPI mockRestAPI;
	/**
	 * Base directory with forward slashes; the media store paths derive backslash variants from
	 * it.
	 */
	private String testDataDir;
	
	public MockDataProvider(String testDataDir) {
		mockRestAPI = Mockito.mock(RestAPI.class);
		this.testDataDir = testDataDir;
	}

	public RestAPI getMockRestAPI() {
		return this.mockRestAPI;
	}
	
	/**
	 * Stubs getMediaStores to return the three stores in this order, and every call returns the
	 * same JSONArray instance.
	 */
	public MockDataProvider withMediaStores() throws Exception {
		JSONArray mediaStores = new JSONArray();
		mediaStores.add(getMediaStore("Someone Test Data"));
		mediaStores.add(getMediaStore("Drama"));
		mediaStores.add(getMediaStore("Legacy Content"));
		
		Mockito.when(mockRestAPI.getMediaStores()).thenReturn(mediaStores);
		
		return this;
	}
	
	public MockDataProvider withClip(ServiceClip clip, String[] clipStatuses) throws Exception {
		// The clip's params become the metadata object that the getClip stub below changes on each
		// call.
		JSONObject jsonMetadata = clip.getParams().toJSONObject();
		
		JSONObject jsonMedia = new JSONObject();
		jsonMedia.put("filePath", clip.getMediaPath());
		jsonMedia.put("metadata", jsonMetadata);
		jsonMedia.put("ID", clip.getSourceMediaID());
		jsonMedia.put("seqNo", 0);
		
		JSONObject jsonClip = new JSONObject();
		jsonClip.put("ID", clip.getClipID());
		jsonClip.put("name", clip.getClipName());
		jsonClip.put("type", clip.getClipType());
		jsonClip.put("sourceMediaID", clip.getSourceMediaID());
		jsonClip.put("media", jsonMedia);
		
		// Every call returns the same jsonClip object, so a caller holding an earlier result also
		// sees the later status. clipStatuses needs one entry per expected call; one call beyond
		// its length throws ArrayIndexOutOfBoundsException.
		Mockito.when(mockRestAPI.getClip(clip.getClipID())).thenAnswer(new Answer<JSONObject>() {
			private int callNo = 0;
			
			@Override
			public JSONObject answer(InvocationOnMock invocation) throws Throwable {
				// each call sets the next status value, as if it had been changed on the server
				jsonMetadata.put("telvabex.catdv.archive.TEST.status", clipStatuses[callNo++]);
				
				return jsonClip;
			}
		});

		// Mockito matches this string argument with equals, so the code under test must build a
		// query string identical to this single-term ClipQuery to receive jsonMatches.
		ClipQuery clipQuery = new ClipQuery();
		clipQuery.addAndTerm("media.filePath", "eq", clip.getMediaPath());
		
		JSONObject jsonMatches = new JSONObject();
		JSONArray jsonItems = new JSONArray();
		jsonItems.add(jsonClip);
		jsonMatches.put("items", jsonItems);

		Mockito.when(mockRestAPI.getClipsWithMembersAndMetadata(clipQuery.toString())).thenReturn(jsonMatches);

		return this;
	}
	
	/**
	 * Unknown names fall through the switch to an empty JSONObject. Replacing '/' with '\' turns a
	 * testDataDir of /tmp/data into I:\tmp\data\ for the first path of the first store.
	 */
	private JSONObject getMediaStore(String name) {
		switch(name) {
		case "Someone Test Data":
			return getMediaStore(name, new JSONObject[] { 
				getMediaStorePath("I:" + testDataDir.replace("/", "\\") + "\\", "Original/Hi-res"),
				getMediaStorePath("\\" + testDataDir.replace("/", "\\"), "Original/Hi-res"),
				getMediaStorePath("/volumes/proxies/test/data", "Web Proxy (Video)"),
				getMediaStorePath("I:" + testDataDir.replace("/", "\\"), "Archiware UNC Mounted"),
				getMediaStorePath("/old/path/test/data", "Original/Hi-res"),
				getMediaStorePath("amazonS3://my-account/my-bucket", "Original/Hi-res"),
				
				// path with a trailing '/'
				getMediaStorePath(testDataDir + "/", "Original/Hi-res")
			});
			
		case "Drama":
			return getMediaStore(name, new JSONObject[] { 
				getMediaStorePath("E:\\Drama", "Original/Hi-res"),
				getMediaStorePath("\\\\volumes\\drama", "Original/Hi-res"),
				getMediaStorePath("/volumes/proxies/drama", "Web Proxy (Video)"),
				getMediaStorePath("E:\\Drama", "Archiware UNC Mounted"),
				// non-file s3 path
				getMediaStorePath("amazonS3://my-account/my-bucket", "Original/Hi-res"),
				getMediaStorePath("/volumes/drama", "Original/Hi-res")
			});
			
		case "Legacy Content":
			return getMediaStore(name, new JSONObject[] { 
				getMediaStorePath("I:\\Volumes\\legacy\\content", "Original/Hi-res"),
				getMediaStorePath("\\\\Volumes\\legacy\\content", "Original/Hi-res"),
				getMediaStorePath("/volumes/proxies/legacy/content", "Web Proxy (Video)"),
				getMediaStorePath("I:\\Volumes\\legacy\\content", "Archiware UNC Mounted"),
				// non-file s3 path
				getMediaStorePath("amazonS3://my-account/my-bucket", "Original/Hi-res"),
				getMediaStorePath("/volumes/legacy/content", "Original/Hi-res")
			});
		}
		
		return new JSONObject();
	}

	/**
	 * The paths keep the order of msPaths.
	 */
	private JSONObject getMediaStore(String name, JSONObject[] msPaths) {
		JSONObject jsonMediaStore = new JSONObject();
		
		JSONArray jsonPaths = new JSONArray();
		jsonPaths.addAll(Arrays.asList(msPaths));
		
		jsonMediaStore.put("name", name);
		jsonMediaStore.put("paths", jsonPaths);
		
		return jsonMediaStore;
	}
	
	private JSONObject getMediaStorePath(String path, String pathTypeName) {
		JSONObject msPath = new JSONObject();
		msPath.put("path", path);
		msPath.put("pathType", getMediaStorePathType(pathTypeName));
		
		return msPath;
	}
	
	/**
	 * Unknown path type names give an empty JSONObject.
	 */
	private JSONObject getMediaStorePathType(String name) {
		switch(name) {
		case "Original/Hi-res":
			return getMediaStorePathType(name, "hires", "");
			
		case "Web Proxy (Video)":
			return getMediaStorePathType(name, "proxy", "web");
			
		case "Archiware UNC Mounted":
			return getMediaStorePathType(name, "hires", "archiware");
		}
	
		return new JSONObject();
	}
	
	/**
	 * An empty target is stored as a null member rather than an empty string, so Original/Hi-res
	 * gets target null.
	 */
	private JSONObject getMediaStorePathType(String name, String mediaType, String target) {
		JSONObject jsonPathType = new JSONObject();
		jsonPathType.put("name", name);
		jsonPathType.put("mediaType", mediaType);
		jsonPathType.put("target", !target.isEmpty() ? target : null);
		
		return jsonPathType;
	}
}
