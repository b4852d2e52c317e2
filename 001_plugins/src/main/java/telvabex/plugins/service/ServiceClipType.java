package telvabex.plugins.service;

import telvabex.catdv.plugin.Clip;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * CATDV Clip Types.  TODO: Convert to an Enum
 * Also used for special "clips" like "not found" and "duplicate".
 */
public class ServiceClipType {

    /**
     * Constants are not declared in numeric order. IDs 995 to 999 are used only by the factory
     * methods below for special entries such as not found and duplicate.
     */
    public static final int TYPEID_DV_MOVIE = 1;

    public static final int TYPEID_DV_CLIP = 2;

    public static final int TYPEID_DV_CLIP_FIRST = 3;

    public static final int TYPEID_DV_CLIP_LAST = 4;

    public static final int TYPEID_DV_MOVIE_CLIP = 5;

    public static final int TYPEID_DV_SECONDARY = 6;

    public static final int TYPEID_DV_CLIP_BROKEN = 7;

    public static final int TYPEID_QT_MOVIE = 10;

    public static final int TYPEID_STILL_IMAGE = 11;

    public static final int TYPEID_AUDIO_ONLY = 12;

    public static final int TYPEID_INTERACTIVE_MOVIE = 13;

    public static final int TYPEID_QT_CLIP_BROKEN = 14;

    public static final int TYPEID_QT_SECONDARY = 15;

    public static final int TYPEID_SEQUENCE = 20;

    public static final int TYPEID_CLIP_USAGE = 21;

    public static final int TYPEID_SOURCE_OTHER = 22;

    public static final int TYPEID_SOURCE_EDITDV = 23;

    public static final int TYPEID_SOURCE_OMF = 24;

    public static final int TYPEID_ASF_MOVIE = 25;

    public static final int TYPEID_MPEG_MOVIE = 26;

    public static final int TYPEID_MXF_MOVIE = 27;

    public static final int TYPEID_DIRECTORY = 40;

    public static final int TYPEID_TEXT_FILE = 41;

    public static final int TYPEID_CARD_MANIFEST = 42;

    public static final int TYPEID_MULTICAM = 43;

    public static final int TYPEID_STILL_METACLIP = 52;

    public static final int TYPEID_MXF_METACLIP = 32;

    public static final int TYPEID_RED_METACLIP = 33;

    public static final int TYPEID_P2_METACLIP = 34;

    public static final int TYPEID_AVID_METACLIP = 35;

    public static final int TYPEID_XDCAM_METACLIP = 36;

    public static final int TYPEID_P2_MERGED_CLIP = 37;

    public static final int TYPEID_MERGED_CLIP = 38;

    public static final int TYPEID_URL = 39;

    public static final int TYPEID_PACKAGE_METACLIP = 59;

    public static final int TYPEID_RED_MOVIE = 28;

    public static final int TYPEID_METACLIP = 30;

    public static final int TYPEID_IMAGE_SEQUENCE_LITE = 60;

    public static final int TYPEID_PLAYLIST = 62;

    public static final int TYPEID_VERSION_SET = 63;

    public static final int TYPEID_MOCK = 999;

    public static final int TYPEID_NOT_FOUND = 998;

    public static final int TYPEID_DUPLICATE = 997;

    public static final int TYPEID_MEMBER_LITE = 996;

    public static final int TYPEID_EXCLUDED = 995;

    public static final int TYPEID_IMAGE_SEQUENCE = 31;

    public static final int TYPEID_PART_ANALYSED = 49;

    public static final int TYPEID_NON_MEDIA = 50;

    public static final int TYPEID_RAW_IMAGE = 51;

    public static final int TYPEID_ZIPENTRY_CLIP = 55;

    public static final int TYPEID_STORY_METACLIP = 56;

    public static final int TYPEID_FOLDER = 57;

    public static final int TYPEID_MEMBER = 58;

    public static final int TYPEID_IMAGE_SEQUENCE_FRAME = 61;

    /**
     * An image sequence container.
     */
    public static final String TYPE_IMAGE_SEQUENCE = "imgseq";

    /**
     * Also compared against Clip.getType() in the static isLightweight(Clip).
     */
    public static final String TYPE_NAME_IMAGE_SEQUENCE_LITE = "Image Sequence Lite";

    public static final String TYPE_NAME_MEMBER_LITE = "Member Lite";

    /**
     * Type name for a directory.  Can be set externally
     * because it may have been localised.
     */
    private static String directoryTypeName = "Directory";

    /**
     * A metaclip container.
     */
    public static final String TYPE_METACLIP = "metaclip";

    /**
     * A media container.
     */
    public static final String TYPE_CLIP = "clip";

    /**
     * All isX checks use this ID, except isMetaclip, which uses type.
     */
    private final int id;

    private final String type;

    private final String name;

    /**
     * The extra data such as exclusion reason.
     */
    private String data;

    /**
     * Set only by the field-based constructors. The JSON constructor always leaves it false.
     */
    private boolean isMemberLite = false;

    /**
     * Create a ServiceClipType from the given JSONObject.
     * Currently only sets id, type, name
     * @param jsonClip the json of the clip
     */
    public ServiceClipType(JSONObject jsonClip) {

        // A missing typeID gives 0, which matches no constant, so every ID-based check returns
        // false.
        this.id = jsonClip.getInt("typeID", 0);

        // isMetaclip calls equals on this, so type must be non-null for that check.
        this.type = jsonClip.getString("type");

        // Name preference is typeName, then underlyingType, then "".
        if (jsonClip.containsKey("typeName")) {
            this.name = jsonClip.getString("typeName");
        } else if (jsonClip.containsKey("underlyingType")) {
            this.name = jsonClip.getString("underlyingType");
        } else {
            this.name = "";
        }
    }

    /**
     * Creates the ServiceClipType with the given parameters.
     * @param id the id
     * @param type the type
     * @param name the name
     * @param isMemberLite is this a memberLite (child clip)?
     */
    public ServiceClipType(int id, String type, String name, boolean isMemberLite) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.isMemberLite = isMemberLite;
    }

    public ServiceClipType(int id, String type, String name, String data, boolean isMemberLite) {
        this(id, type, name, isMemberLite);
        this.data = data;
    }

    protected int getID() {
        return this.id;
    }

    public String getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public String getData() {
        return data;
    }

    public static ServiceClipType createQTMovie() {
        // A standalone movie, not a member lite.
        return new ServiceClipType(TYPEID_QT_MOVIE, TYPE_CLIP, "Movie", false);
    }

    public static ServiceClipType createImageSequenceLite() {
        // ID 60 makes isLightweight true. Being a member lite as well, clips of this type are
        // keyed by clip and index.
        return new ServiceClipType(TYPEID_IMAGE_SEQUENCE_LITE, TYPE_IMAGE_SEQUENCE, TYPE_NAME_IMAGE_SEQUENCE_LITE, true);
    }

    public static ServiceClipType createMock() {
        // Not a member lite, so mock clips report member index -1 unless given another type.
        return new ServiceClipType(TYPEID_MOCK, "mock", "Mock", false);
    }

    /*
     * Convenience static method to create a ServiceClipType for "Not Found" clips (media files that don't exist).
     */
    public static ServiceClipType createNotFound() {
        return new ServiceClipType(TYPEID_NOT_FOUND, "notfound", "Not Found", false);
    }

    /**
     * Convenience static method to create a ServiceClipType for "Duplicate" clips (duplicated MD5s).
     * @return ServiceClipType
     */
    public static ServiceClipType createDuplicate() {
        return new ServiceClipType(TYPEID_DUPLICATE, "duplicate", "Duplicate", false);
    }

    /**
     * Convenience static method to create a ServiceClipType for "Excluded" files (based on user-defined exclusions).
     * @param reason The reason for the exclusion, kept as the type's data
     * @return ServiceClipType
     */
    public static ServiceClipType createExcluded(String reason) {
        // The reason is kept in data and is read back through getData.
        return new ServiceClipType(TYPEID_EXCLUDED, "excluded", "Excluded", reason, false);
    }


    /**
     * Convenience static method to create a ServiceClipType for memberLite clips.
     */
    public static ServiceClipType createMemberLite() {
        // An empty type makes isMetaclip false, and ID 996 matches none of the lightweight or
        // holding checks.
        return new ServiceClipType(TYPEID_MEMBER_LITE, "", TYPE_NAME_MEMBER_LITE, true);
    }


    public boolean isLightweightDirectory() {
        return this.id == TYPEID_DIRECTORY;
    }

    public boolean isLightweightImageSequence() {
        return this.id == TYPEID_IMAGE_SEQUENCE_LITE;
    }

    public boolean isMulticamClip() {

        return this.id == TYPEID_MULTICAM;
    }

    public boolean isFolder() {
		return this.id == TYPEID_FOLDER;
    }

    public boolean isPlaylist() {
        return this.id == TYPEID_PLAYLIST;
    }

    public boolean isVersionSet() {
        return this.id == TYPEID_VERSION_SET;
    }

    /**
     * Depends only on the ID (40 or 60), not on the member-lite flag.
     */
    public boolean isLightweight() {
        return this.isLightweightDirectory() || this.isLightweightImageSequence();
    }

    /**
     * A member of a metaclip or lightweight folder.
     * @return true if this is a memberLite
     */
    public boolean isLightweightMember() {
        return this.isMemberLite;
    }

    public boolean isMetaclip() {
        // Decided by the type string alone, so metaclip IDs such as 30 or 32 play no part here.
        return this.type.equals(ServiceClipType.TYPE_METACLIP);
    }

    public boolean isNotFound() {
        return this.id == TYPEID_NOT_FOUND;
    }

    public boolean isDuplicate() {
        return this.id == TYPEID_DUPLICATE;
    }

    public boolean isExcluded() {
        return this.id == TYPEID_EXCLUDED;
    }

    /**
     * Folder (57), playlist (62), version set (63) or multicam (43).
     */
    public boolean isHoldingClip() {
        return this.isFolder()
                || this.isPlaylist()
                || this.isVersionSet()
                || this.isMulticamClip();
    }


    /**
     * Static and shared by every caller. It affects only isLightweight(Clip), never the ID-based
     * isLightweightDirectory.
     */
    public static void setDirectoryTypeName(String folderType) {
        ServiceClipType.directoryTypeName = folderType;
    }

    public static boolean isLightweight(Clip clip) {
        // Compares type names, so a localised directory name must be set first through
        // setDirectoryTypeName. clip.getType() must be non-null.
        return clip.getType().equals(directoryTypeName)
                || clip.getType().equals(TYPE_NAME_IMAGE_SEQUENCE_LITE);
    }

    public static boolean isLightweight(JSONObject jsonClip) {
        // Builds a temporary type only to reuse the ID checks, so the JSON rules above apply, such
        // as a missing typeID giving false.
        ServiceClipType serviceClipType = new ServiceClipType(jsonClip);
        return serviceClipType.isLightweight();
    }

    public static boolean isHoldingClip(JSONObject jsonClip) {
        ServiceClipType serviceClipType = new ServiceClipType(jsonClip);
        return serviceClipType.isHoldingClip();
    }

}
