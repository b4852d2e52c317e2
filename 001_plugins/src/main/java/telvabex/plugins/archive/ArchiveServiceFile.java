package telvabex.plugins.archive;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A file found on an archive: its key, size, modification date and any archive-specific params
 * (e.g. "mediaFilePath", or the Archiware handle and volume details).
 */
public class ArchiveServiceFile {

	public String key;

	public long fileSize;

	// null if unknown
	public Date lastModified;

	public Map<String, String> fileParams = new HashMap<>();

	public ArchiveServiceFile() {
	}
}
