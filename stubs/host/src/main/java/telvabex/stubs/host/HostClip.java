// Stands in for the host media server's Clip objects handed to plug-in commands: a snapshot of a stored
// clip (with its media and members) as the REST API gives it; setters change the snapshot only, until
// ServerContext.saveChanges writes it back.
package telvabex.stubs.host;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Timecode;

public class HostClip implements Clip {
	private final Store store;
	final Map<String, Object> clip;
	private int pos;

	HostClip(Store store, Map<String, Object> clip, int pos) {
		this.store = store;
		this.clip = clip;
		this.pos = pos;
	}

	private Map<String, Object> media() {
		Map<String, Object> media = Json.map(clip.get("media"));
		if (media == null) {
			media = new LinkedHashMap<>();
			clip.put("media", media);
		}
		return media;
	}

	private Map<String, Object> metadata() {
		Map<String, Object> metadata = Json.map(media().get("metadata"));
		if (metadata == null) {
			metadata = new LinkedHashMap<>();
			media().put("metadata", metadata);
		}
		return metadata;
	}

	private int integer(Object value) {
		Long number = Json.toLong(value);
		return number == null ? 0 : number.intValue();
	}

	private static File file(Object path) {
		return path == null || path.toString().isEmpty() ? null : new File(path.toString());
	}

	public int getClipID() {
		return integer(clip.get("ID"));
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public String getName() {
		return Json.str(clip.get("name"));
	}

	public void setName(String name) {
		clip.put("name", name);
	}

	public String getStatus() {
		return Json.str(clip.get("status"));
	}

	public void setStatus(String status) {
		clip.put("status", status);
	}

	public String getNotes() {
		return Json.str(clip.get("notes"));
	}

	public void setNotes(String notes) {
		clip.put("notes", notes);
	}

	/**
	 * In this stub getIn, getOut and getDuration always give null, whereas a clip on the host
	 * server carries in, out and duration timecodes.
	 */
	public Timecode getIn() {
		return null;
	}

	public Timecode getOut() {
		return null;
	}

	public Timecode getDuration() {
		return null;
	}

	public short getTypeID() {
		return (short) integer(clip.get("typeID"));
	}

	// The clip type's name (e.g. "Directory"), as plug-ins compare it with the directory type name
	public String getType() {
		Object name = clip.get("typeName");
		return name != null ? name.toString() : "";
	}

	public String getArchiveStatus() {
		return Json.str(media().get("archiveStatus"));
	}

	public void setArchiveStatus(String archiveStatus) {
		media().put("archiveStatus", archiveStatus);
	}

	public String getMediaPath() {
		return Json.str(media().get("filePath"));
	}

	public void setMediaPath(String mediaPath) {
		media().put("filePath", mediaPath);
	}

	public File getMediaFile() {
		return file(media().get("filePath"));
	}

	public int getSourceMediaID() {
		return integer(clip.get("sourceMediaID"));
	}

	public File getProxyFile() {
		return file(media().get("proxyPath"));
	}

	public long getModifiedTimestamp() {
		Long modified = Json.toLong(clip.get("modifiedDate"));
		return modified == null ? 0 : modified;
	}

	public String getVideo() {
		return Json.str(clip.get("videoFormat"));
	}

	public String getAudio() {
		return Json.str(clip.get("audioFormat"));
	}

	public String getFormatSummary() {
		return Json.str(clip.get("format"));
	}

	public String getImporter() {
		return Json.str(clip.get("importer"));
	}

	public String getQTTracks() {
		return Json.str(clip.get("tracks"));
	}

	public String getUser(int fieldAlias) {
		return Json.str(clip.get("U" + fieldAlias));
	}

	public void setUser(int fieldAlias, String data) {
		clip.put("U" + fieldAlias, data);
	}

	public boolean isMarked() {
		return Boolean.TRUE.equals(clip.get("marked"));
	}

	public boolean isHidden() {
		return Boolean.TRUE.equals(clip.get("hidden"));
	}

	public short getRating() {
		return (short) integer(clip.get("rating"));
	}

	public Date getRecDate() {
		Long date = Json.toLong(clip.get("recordingDate"));
		return date == null ? null : new Date(date);
	}

	public int getCatalogID() {
		return integer(clip.get("catalogID"));
	}

	private Map<String, Object> catalog() {
		try {
			return store.get(store.catalogs, clip.get("catalogID"));
		} catch (Store.Failure ex) {
			return new LinkedHashMap<>();
		}
	}

	public String getCatalogName() {
		return Json.str(catalog().get("name"));
	}

	public String getCatalogNotes() {
		return Json.str(catalog().get("notes"));
	}

	public int getGroupID() {
		return integer(clip.get("groupID"));
	}

	public String getGroupName() {
		return Json.str(clip.get("groupName"));
	}

	public Clip[] getMetaclipMembers() {
		List<Object> members = Json.list(clip.get("members"));
		Clip[] clips = new Clip[members == null ? 0 : members.size()];
		for (int i = 0; i < clips.length; i++) {
			clips[i] = new HostClip(store, Json.map(members.get(i)), i);
		}
		return clips;
	}

	public String getFile() {
		File file = getMediaFile();
		return file == null ? null : file.getName();
	}

	public void setFile(String filename) {
		setMediaPath(filename);
	}

	public String getMetaData(String tag) {
		return Json.str(metadata().get(tag));
	}

	public void setMetaData(String key, String value) {
		metadata().put(key, value);
	}

	public Set<String> getPermissions() {
		return new HashSet<>();
	}

	public String toString() {
		return "clip " + getClipID() + " '" + getName() + "'";
	}
}
