package telvabex.plugins.archive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceMediaParameters;

/**
 * A media file with fixed details that is not backed by a host clip, such as a file found on an
 * archive. Like ServiceClip, a non-empty media file path in the params overrides the media path.
 */
public class BasicServiceMediaFile implements ServiceMediaFile {

	private final int id;

	private final String mediaPath;

	private final long fileSize;

	private final String md5;

	private final ServiceMediaParameters params;

	/**
	 * @param id used as clip ID and source media ID
	 * @param md5 MD5 of the media, or null
	 */
	public BasicServiceMediaFile(int id, String mediaPath, long fileSize, String md5, ServiceMediaParameters params) {
		this.id = id;
		this.mediaPath = mediaPath;
		this.fileSize = fileSize;
		this.md5 = md5;
		this.params = params;
	}

	@Override
	public String getIdentifier() {
		return params.getObjectId();
	}

	@Override
	public int getSourceMediaID() {
		return id;
	}

	@Override
	public String getMappableID() {
		return "" + id;
	}

	@Override
	public String getMediaPath() {
		return mediaPath;
	}

	@Override
	public Path getMediaFilePath() {
		return Paths.get(!params.getMediaFilePath().isEmpty() ? params.getMediaFilePath() : mediaPath);
	}

	@Override
	public boolean fileExists() {
		return Files.exists(getMediaFilePath());
	}

	@Override
	public void setFileLastModified(long lastModified) {
		getMediaFile().setLastModified(lastModified);
	}

	@Override
	public File getMediaFile() {
		return new File(!params.getMediaFilePath().isEmpty() ? params.getMediaFilePath() : mediaPath);
	}

	@Override
	public String getMD5() {
		return md5;
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}

	@Override
	public ServiceMediaParameters getParams() {
		return params;
	}

	@Override
	public int getClipID() {
		return id;
	}

	/**
	 * @return the file name of the media path
	 */
	@Override
	public String getClipName() {
		return isMissingMediaPath() ? "" : new File(mediaPath).getName();
	}

	@Override
	public boolean isClipNotFound() {
		return false;
	}

	@Override
	public boolean isClipDuplicate() {
		return false;
	}

	@Override
	public boolean isClipExcluded() {
		return false;
	}

	@Override
	public boolean isMissingMediaPath() {
		return mediaPath == null || mediaPath.isEmpty();
	}
}
