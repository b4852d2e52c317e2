package telvabex.plugins.service;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * A media file handled by a service (a host clip's media, or a file found on the service), with
 * its service media parameters.
 */
public interface ServiceMediaFile {

	String getIdentifier();

	int getSourceMediaID();

	/**
	 * @return a string unique to the media file, to map results back to it
	 */
	String getMappableID();

	String getMediaPath();

	/**
	 * @return the path of the file, the params' media file path when set
	 */
	Path getMediaFilePath();

	boolean fileExists();

	void setFileLastModified(long lastModified);

	File getMediaFile();

	String getMD5();

	long getFileSize();

	ServiceMediaParameters getParams();

	int getClipID();

	String getClipName();

	boolean isClipNotFound();

	boolean isClipDuplicate();

	boolean isClipExcluded();

	boolean isMissingMediaPath();

	/**
	 * @return the file as host clip JSON: name, and media with filePath, fileSize and metadata
	 *         (the service params, plus MD5 when known)
	 */
	static JSONObject getAsJsonClip(ServiceMediaFile serviceMediaFile) {
		JSONObject jsonMetadata = serviceMediaFile.getParams().toJSONObject();
		if (serviceMediaFile.getMD5() != null) {
			jsonMetadata.put("MD5", serviceMediaFile.getMD5());
		}

		JSONObject jsonMedia = new JSONObject();
		jsonMedia.put("filePath", serviceMediaFile.getMediaPath());
		jsonMedia.put("fileSize", serviceMediaFile.getFileSize());
		jsonMedia.put("metadata", jsonMetadata);

		JSONObject jsonClip = new JSONObject();
		jsonClip.put("name", serviceMediaFile.getClipName());
		jsonClip.put("media", jsonMedia);
		return jsonClip;
	}

	/**
	 * Writes the files as plain XML holding the same data as getAsJsonClip: a CLIP element each,
	 * with NAME and MEDIA (FILEPATH, FILESIZE, METADATA with a FIELD per param, NAME = its key),
	 * inside CLIPS.
	 * @param fragment true to write only the CLIP elements, false for a whole document
	 */
	static void generateCatDVXML(List<ServiceMediaFile> serviceMediaFiles, Writer out, boolean fragment) throws IOException {
		if (!fragment) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CLIPS>\n");
		}
		for (ServiceMediaFile serviceMediaFile : serviceMediaFiles) {
			JSONObject jsonClip = getAsJsonClip(serviceMediaFile);
			JSONObject jsonMedia = jsonClip.getJSONObject("media");

			out.write("<CLIP>\n");
			out.write("<NAME>" + StringEscapeUtils.escapeXml10(jsonClip.getString("name", "")) + "</NAME>\n");
			out.write("<MEDIA>\n");
			out.write("<FILEPATH>" + StringEscapeUtils.escapeXml10(jsonMedia.getString("filePath", "")) + "</FILEPATH>\n");
			out.write("<FILESIZE>" + jsonMedia.getString("fileSize", "") + "</FILESIZE>\n");
			out.write("<METADATA>\n");
			JSONObject jsonMetadata = jsonMedia.getJSONObject("metadata");
			for (String fieldName : jsonMetadata.getMemberNames()) {
				out.write("<FIELD NAME=\"" + StringEscapeUtils.escapeXml10(fieldName) + "\">"
						+ StringEscapeUtils.escapeXml10(jsonMetadata.getString(fieldName, "")) + "</FIELD>\n");
			}
			out.write("</METADATA>\n");
			out.write("</MEDIA>\n");
			out.write("</CLIP>\n");
		}
		if (!fragment) {
			out.write("</CLIPS>\n");
		}
	}
}
