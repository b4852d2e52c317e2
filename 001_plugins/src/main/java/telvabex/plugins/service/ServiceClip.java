package telvabex.plugins.service;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * ServiceClip stores the clip info as defined by the catdvservice api (getJobClips).
 * It is a truncated version of the info stored on a clip in CATDV.
 */
public class ServiceClip implements ServiceMediaFile {

	public static final String FILE_MEDIA = "media";

	public static final String FILE_PROXY = "proxy";

    public static final String PURGE = "purge";
    public static final String DELETE = "delete";
    public static final String CLIP_NAME_NOT_FOUND = "Clip not found";


    /**
     * Taken from the params when built from JSON. The field-based constructor sets it to "".
     */
    protected String objectId;

    protected int sourceMediaID;

    protected String mediaPath;

    protected String proxyPath = null;

    protected String md5 = null;

    protected String archiveStatus = null;

    protected long fileSize;

    protected ServiceMediaParameters params;

    protected int clipID;

    /**
     * Stored as given, but getMemberIndex exposes it only for lightweight members.
     */
    protected int memberIndex;

    protected Integer metaclipID = null;

    protected String metaclipMediaPath = null;

    protected String clipName;

    protected ServiceClipType clipType;

    /**
     * Holds the seqNo of an underlying media clip.
     */
    protected Integer sourceMediaSeqNo;

    /**
     * The number of members if we know ahead of time.
     */
    protected Integer numMembers = null;


    /**
     * Deserialises ServiceClip object from supplied JSONObject node.
     * The sought JSON fields differ depending on whether the clip is
     * a member.
     * @param jsonClip the json to deserialise
     * @param params the media parameters of the clip
     */
    public ServiceClip(JSONObject jsonClip, ServiceMediaParameters params) {

        /*
		 * The media field may be missing, in which case an empty
		 * object is used in its place.
	     */
        JSONObject media = jsonClip.containsKey("media")
                ? jsonClip.getJSONObject("media")
                : new JSONObject();

        // params must be non-null, because its object ID is read on the next line.
        this.params = params;
        this.objectId = params.getObjectId();

        // Defaults to "" when the media object or its filePath is absent.
        this.mediaPath = media.getString("filePath", "");

        this.clipName = jsonClip.getString("name");

        // The presence of a memberIndex key marks a member. Members get sourceMediaID 0, a size
        // measured on disk, their ID from "clipID" and the member-lite type. Other clips take the
        // size from JSON and their ID from "ID".
        if (jsonClip.containsKey("memberIndex")) {

            this.sourceMediaID = 0;

            try {
                // The path may be invalid or inaccessible
                this.fileSize = Files.exists(Paths.get(this.mediaPath)) ? new File(this.mediaPath).length() : 0;
            }
            catch (InvalidPathException | SecurityException ex) {
                // An unusable path is treated as an empty file rather than failing construction.
                this.fileSize = 0;
            }

            this.clipID = jsonClip.getInteger("clipID");
            this.memberIndex = jsonClip.getInt("memberIndex", 0);

            this.clipType = ServiceClipType.createMemberLite();

        } else {

            this.sourceMediaID = jsonClip.getInteger("sourceMediaID", 0);

            this.fileSize = media.getLong("fileSize", 0L);

            this.clipID = jsonClip.getInteger("ID");

            // Take what we care about from found info
            this.clipType = new ServiceClipType(jsonClip);

            if (jsonClip.containsKey("media")) {
                // Set only when a media object exists. Otherwise it stays null and
                // getSourceMediaSeqNo throws.
                this.sourceMediaSeqNo = media.getInteger("seqNo");
            }
        }

        this.proxyPath = media.containsKey("proxyPath") ?
                media.getString("proxyPath") : null;

        // The MD5 sits inside media.metadata, not directly on media.
        this.md5 = media.containsKey("metadata") ?
                media.getJSONObject("metadata").getString("MD5") : null;

        this.archiveStatus = media.containsKey("archiveStatus") ?
                media.getString("archiveStatus") : null;
    }

    /**
     * The object ID is always "" here and numMembers starts as null. Callers must set numMembers
     * before calling hasFiles.
     */
    public ServiceClip(int clipID, int memberIndex, String clipName, ServiceClipType clipType, int sourceMediaID, String mediaPath, String md5, ServiceMediaParameters params) {

        this.objectId = "";

        this.sourceMediaID = sourceMediaID;

        this.mediaPath = mediaPath == null ? "" : mediaPath;

        this.md5 = md5;

        // The size is measured once, at construction, and is not refreshed later. A missing or
        // unusable path gives 0.
        try {
            // The path may be invalid or inaccessible
            this.fileSize = Files.exists(Paths.get(this.mediaPath)) ? new File(this.mediaPath).length() : 0;
        }
        catch (InvalidPathException | SecurityException ex) {
            this.fileSize = 0;
        }

        this.params = params;

        this.clipID = clipID;
        this.memberIndex = memberIndex;
        this.clipName = clipName;
        this.clipType = clipType;

        this.numMembers = null;
    }

    /**
     * Set how many children are, or may be, associated with this clip.
     * (The value may in fact be null - depending on its origins.)
     * @param numMembers the number of members
     */
    public void setNumMembers(Integer numMembers) {
        this.numMembers = numMembers;
    }

    /**
     * Get how many children are, or may be, associated with this clip.
     * @return number of members or null if unknown at present
     */
    public Integer getNumMembers() {
        return numMembers;
    }

    @Override
    public String getIdentifier() {
        return this.objectId;
    }

    /**
     * Gets the sourceMediaID.
     * @return The sourceMediaID
     */
    @Override
    public int getSourceMediaID() {
        return this.sourceMediaID;
    }

    public int getSourceMediaSeqNo() {
        // Works only for non-member clips built from JSON that had a media object.
        if (this.sourceMediaSeqNo == null)
            throw new UnsupportedOperationException("Source media seq no not initialised");
        return this.sourceMediaSeqNo;
    }

    /**
     * Get a unique String that can be used to map each clip 
     * @return clipID.memberIndex for members, otherwise the sourceMediaID
     */
    @Override 
    public String getMappableID() {
        // Members built from JSON all share sourceMediaID 0, so they are keyed by clip and index
        // instead. For example, clip 12 member 3 gives "12.3", while a non-member with
        // sourceMediaID 45 gives "45".
        return this.clipType.isLightweightMember() ? this.getClipID() + "." + this.getMemberIndex() : "" + this.getSourceMediaID() ;
    }

    @Override
    public String getMediaPath() {
        return this.mediaPath;
    }

    @Override
    public Path getMediaFilePath() {

        // A non-empty media file path in the params overrides the stored path. getMediaFile
        // applies the same rule.
        if (!this.getParams().getMediaFilePath().isEmpty()) {
            return Paths.get(this.getParams().getMediaFilePath());
        }

        return Paths.get(this.mediaPath);
    }

    @Override
    public boolean fileExists() {
        // Paths.get can throw InvalidPathException here. pathValidAndFileExists catches it and
        // returns false instead.
        return Files.exists(this.getMediaFilePath());
    }

    public boolean pathValidAndFileExists() {
        try {
            return Files.exists(this.getMediaFilePath());
        } catch (InvalidPathException ex) {
            return false;
        }
    }

    @Override
    public void setFileLastModified(long lastModified) {
        // Acts on the same file that getMediaFile resolves, including the params override.
        this.getMediaFile().setLastModified(lastModified);
    }

    @Override
    public File getMediaFile() {

        if (!this.getParams().getMediaFilePath().isEmpty()) {
            return new File(this.getParams().getMediaFilePath());
        }

        return new File(this.mediaPath);
    }

    /**
     * Get the proxy file path.
     * @return the path to the proxy, or null if not set
     */
    public String getProxyPath() {
        return proxyPath;
    }

    /**
     * Get the MD5 of the media of this clip, even if a clip does not have an underlying media file!
     * @return the MD5 of the clip or null if unset
     */
    @Override
    public String getMD5() {
        return md5;
    }

    /**
     * Get the archive status of the media.
     * @return the archive status or null if not set
     */
    public String getArchiveStatus() {
        return archiveStatus;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public ServiceMediaParameters getParams() {
        return params;
    }

    public void setParams(ServiceMediaParameters params) {
        this.params = params;
    }

    @Override
    public int getClipID() {
        return clipID;
    }

    /**
     * Get member index of this clip if it's a member or -1 if it's not.
     * @return the member index or -1
     */
    public int getMemberIndex() {
        // Non-members always report -1, whatever value was stored.
        return this.clipType.isLightweightMember() ? this.memberIndex : -1 ;
    }

    @Override
    public String getClipName() {
        return clipName;
    }

    /**
     * Get a ServiceClipType for this clip, including even special cases such
     * as clip not found and duplicate.
     * @return a ServiceClipType
     */
    public ServiceClipType getClipType() {
        return clipType;
    }

    public boolean hasFiles() {

        // numMembers must be known first. A null value is never read as zero.
        if (this.numMembers == null) {
            throw new UnsupportedOperationException("Cannot call ServiceClip.hasFiles() unless numMembers has been initialised");
        }

        // Examples: a directory (40) with 0 members gives false. A lite image sequence or a
        // metaclip gives true whatever its count. Any other type, such as a movie, gives true only
        // with at least one member.
        final boolean isEmptyDirectory =
            this.clipType.isLightweightDirectory() && this.numMembers == 0;

        return !isEmptyDirectory
            && (this.clipType.isMetaclip()
                || this.clipType.isLightweight()
                || this.numMembers > 0);
    }

    public boolean isLightweight() {
        return this.clipType.isLightweight();
    }

    public boolean isLightweightMember() {
        return this.clipType.isLightweightMember();
    }

    public void setMetaclipID(Integer metaclipID) {
        this.metaclipID = metaclipID;
    }

    public Integer getMetaclipID() {
        return this.metaclipID;
    }

    public void setMetaclipMediaPath(String metaclipMediaPath) {
        this.metaclipMediaPath = metaclipMediaPath;
    }

    public String getMetaclipMediaPath() {
        return this.metaclipMediaPath;
    }

    @Override
    public boolean isClipNotFound() {
        return this.clipType.isNotFound();
    }

    @Override
    public boolean isClipDuplicate() {
        return this.clipType.isDuplicate();
    }

    @Override
    public boolean isClipExcluded() {
        return this.clipType.isExcluded();
    }
    
    @Override
    public boolean isMissingMediaPath() {
        
       // A path counts as missing when it is null, empty, begins with "null/", or equals the clip
       // name.
       return mediaPath == null || mediaPath.isEmpty() || mediaPath.startsWith("null/") || mediaPath.equals(this.getClipName());
       
    }


}
