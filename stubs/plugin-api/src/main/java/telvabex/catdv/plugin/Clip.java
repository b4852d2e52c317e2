// Stands in for the host media server's plug-in API type Clip.
package telvabex.catdv.plugin;

import java.io.File;
import java.util.Date;
import java.util.Set;

public interface Clip
{
	int getClipID();

	int getPos();

	void setPos(int pos);

	String getName();

	void setName(String name);

	String getStatus();

	void setStatus(String status);

	String getNotes();

	void setNotes(String notes);

	Timecode getIn();

	Timecode getOut();

	Timecode getDuration();

	short getTypeID();

	String getType();

	String getArchiveStatus();

	void setArchiveStatus(String archiveStatus);

	String getMediaPath();

	void setMediaPath(String mediaPath);

	File getMediaFile();

	int getSourceMediaID();

	File getProxyFile();

	long getModifiedTimestamp();

	String getVideo();

	String getAudio();

	String getFormatSummary();

	String getImporter();

	String getQTTracks();

	String getUser(int fieldAlias);

	void setUser(int fieldAlias, String data);

	boolean isMarked();

	boolean isHidden();

	short getRating();

	Date getRecDate();

	int getCatalogID();

	String getCatalogName();

	String getCatalogNotes();

	int getGroupID();

	String getGroupName();

	Clip[] getMetaclipMembers();

	String getFile();

	void setFile(String filename);

	String getMetaData(String tag);

	void setMetaData(String key, String value);

	Set<String> getPermissions();
}
