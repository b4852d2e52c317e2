package telvabex.plugins.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Marker;
import telvabex.catdv.plugin.Timecode;
import telvabex.plugins.archive.ArchiveParameters;

/**
 * A Generic MediaFile class which can be bootstrapped
 * or configured (using ServiceClip).
 */
public class MockClip extends ServiceClip implements Clip {
    private static final String TYPE_IMAGE_SEQUENCE_MEMBER = "ISM";

    /**
     * Null until setMetaclipMembers is called; while null, numMembers stays null.
     */
    private Clip[] members = null;

    /**
     * An explicit catalog ID; while null, getCatalogID derives a value from the clip type.
     */
    private Integer catalogID = null;

    /**
     * Creates a mock clip annotated by a specified archiveType.
     * @param mediaPath the media path
     * @param clipID the clip ID
     * @param sourceMediaID the sourceMediaID
     * @param clipName the clip's name
     * @param archiveType the archive type to annotate with
     */
    public MockClip(
            String mediaPath,
            int clipID,
            int sourceMediaID,
            String clipName,
            String archiveType) {

        // The member index is fixed at -1 and the MD5 at null. The superclass turns a null path
        // into an empty string and reads fileSize from disk when the path exists.
        super(clipID, -1, clipName, ServiceClipType.createMock(), sourceMediaID, mediaPath,
                null, new ArchiveParameters(archiveType));
        
        clipType = ServiceClipType.createMock();
        
    }

    /**
     * Creates a mock clip annotated by a specified archiveType.
     * @param jobClip a job clip to mirror metadata from
     * @param archiveType the archive type to annotate with
     */
    public MockClip(ServiceClip jobClip, String archiveType) {
        this(jobClip, null , archiveType);
    }

    /**
     * Creates a mock clip annotated by a specified archiveType.
     * @param jobClip a job clip to mirror metadata from
     * @param members the members to mirror for a container
     * @param archiveType the archive type to annotate with
     */
    public MockClip(ServiceClip jobClip, Clip[] members, String archiveType) {
        // The job clip's type is passed on, so a lightweight member keeps its member index; any
        // other type gives -1. fileSize is measured again from the path rather than copied.
        super(jobClip.getClipID(), jobClip.getMemberIndex(), jobClip.getClipName(), jobClip.getClipType(), jobClip.getSourceMediaID(),
                jobClip.getMediaPath(), jobClip.getMD5(), new ArchiveParameters(archiveType));

        // This replaces the ArchiveParameters built from archiveType, so getParams and getMetaData
        // read the job clip's parameters. objectId then comes from those parameters instead of the
        // empty string set by the superclass.
        this.params = jobClip.getParams();
        this.objectId = this.params.getObjectId();

        // A null members array leaves numMembers null, and hasFiles then throws.
        setMetaclipMembers(members);
    }

    @Override
    public String getName() {
        return this.getClipName();
    }

    public void setName(String name) {
        this.clipName = name;
    }

    public String getStatus() {
        throw new RuntimeException("Not Implemented");
    }

    public void setStatus(String status) {
        throw new RuntimeException("Not Implemented");
    }

    public String getNotes() {
        throw new RuntimeException("Not Implemented");
    }

    public void setNotes(String notes) {
        throw new RuntimeException("Not Implemented");
    }

    public short getTypeID() {
        return (short) this.clipType.getID();
    }

    @Override
    public String getType() {
        return this.clipType.getName();
    }

    /**
     * This will overwrite all prior values for type.
     * @param clipType the new clipType
     */
    public void setType(ServiceClipType clipType) {
        this.clipType = clipType;
    }

    public Timecode getIn() {
        throw new RuntimeException("Not Implemented");
    }

    public Timecode getOut() {
        throw new RuntimeException("Not Implemented");
    }

    public Timecode getDuration() {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public String getArchiveStatus() {
        throw new RuntimeException("Not Implemented");
    }

    public void setArchiveStatus(String status) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    @Override
    public File getMediaFile() {
        // Unlike the superclass version, this ignores any media file path set in the parameters
        // and uses mediaPath directly.
        return this.getMediaPath() == null ? null : new File(this.getMediaPath());
    }

    public File getProxyFile() {
        throw new RuntimeException("Not Implemented");
    }

    public long getModifiedTimestamp() {
        throw new RuntimeException("Not Implemented");
    }

    public String getVideo() {
        throw new RuntimeException("Not Implemented");

    }

    public String getAudio() {
        throw new RuntimeException("Not Implemented");
    }

    public String getFormatSummary() {
        throw new RuntimeException("Not Implemented");
    }

    public String getImporter() {
        throw new RuntimeException("Not Implemented");
    }

    public String getQTTracks() {
        throw new RuntimeException("Not Implemented");

    }

    public String getUser(int field) {
        throw new RuntimeException("Not Implemented");
    }

    public void setUser(int field, String value) {
        throw new RuntimeException("Not Implemented");
    }

    public boolean isMarked() {
        throw new RuntimeException("Not Implemented");
    }

    public boolean isHidden() {
        throw new RuntimeException("Not Implemented");
    }

    public short getRating() {
        throw new RuntimeException("Not Implemented");
    }

    public Date getRecDate() {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public int getCatalogID() {
        // A value set through setCatalogID wins. Otherwise a not-found type (id 998) gives 0 and
        // any other type gives 5, so a clip from the first constructor (mock, id 999) reports 5.
        return this.catalogID != null ? this.catalogID :
                this.isClipNotFound() ? 0 : 5;
    }

    public void setCatalogID(int catalogID) {
        this.catalogID = catalogID;
    }

    public String getCatalogName() {
        throw new RuntimeException("Not Implemented");
    }

    public String getCatalogNotes() {
        throw new RuntimeException("Not Implemented");
    }

    public int getGroupID() {
        throw new RuntimeException("Not Implemented");
    }

    public String getGroupName() {
        throw new RuntimeException("Not Implemented");
    }

    public Marker[] getMarkers() {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public Clip[] getMetaclipMembers() {

        // Lightweight types (directory id 40 or image sequence lite id 60) throw here, even if
        // members have been set.
        if (this.isLightweight()) {
            throw new RuntimeException("Not implemented");
        }

        return this.members;
    }

    public void setMetaclipMembers(Clip[] members) {
        this.members = members;

        // An empty array gives numMembers 0, while null gives null. With 0, hasFiles is true only
        // for a metaclip or a lightweight image sequence.
        this.numMembers = (members != null) ? members.length : null;
    }


    public boolean hasMetaclipMembers() {
        // An empty array counts the same as no members.
        return this.members != null && this.members.length > 0;
    }

    public Clip[] getMetaclipMembersForTest() {
        return this.members;
    }


    /**
     * Walks members depth-first, adding each member whose hasFiles is false before descending into
     * its own members. For example, a mock-type member with an empty members array is added, since
     * it is not a metaclip, not lightweight and has 0 members. A member that is not a MockClip
     * causes a ClassCastException, and one with null members makes hasFiles throw.
     */
    public List<Clip> getDescendentFileClips() {

        List<Clip> descendents = new ArrayList<>();

        if (this.members != null) {

            for (Clip member : this.members) {

                if (!((MockClip)member).hasFiles()) {
                    descendents.add(member);
                }

                descendents.addAll(((MockClip)member).getDescendentFileClips());
            }
        }

        return descendents;
    }


    public String getFile() {
        throw new RuntimeException("Not Implemented");
    }

    public void setFile(String file) {
        throw new RuntimeException("Not Implemented");
    }

    public String getMetaData(String metaDataFieldName) {
        // Reads the named field from the parameters' JSON form and casts it to String, so a
        // non-string value raises ClassCastException.
        return (String) this.getParams().toJSONObject().get(metaDataFieldName);
    }

    public void setMetaData(String metaDataFieldName, String value) {
        throw new RuntimeException("Not Implemented");
    }

    public Set<String> getPermissions() {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public int getPos() {
        // Returns the member index only for lightweight members and -1 otherwise.
        return this.getMemberIndex();
    }

    public void setPos(int pos) {
        throw new RuntimeException("Not Implemented");
    }
}
