/*
 * A minimal Clip for a member known only by its id, position, name and the folder holding its
 * parent's media file. Only getClipID, getPos, getName, getTypeID, getMediaFile, getType and
 * getMetaclipMembers return values. Every other Clip method throws RuntimeException("Not
 * Implemented"), so code handed one of these objects must stay within those seven calls.
 */
package telvabex.plugins.service;

import java.io.File;
import java.util.Date;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Timecode;
import telvabex.plugins.shared.util.Util;

public class ClipLiteMember implements Clip {

    /**
     * All four fields are final and every setter throws, so a lite member never changes after
     * construction.
     */
    private final int clipID;
    private final int pos;
    private final String name;
    private final String parentMediaFilePath;

    /**
     * No argument is checked here. A null name or parentMediaFilePath only shows up later as the
     * text "null" inside the path that getMediaFile builds.
     */
    public ClipLiteMember(int clipID, int pos, String name, String parentMediaFilePath) {
        this.clipID = clipID;
        this.pos = pos;
        this.name = name;
        this.parentMediaFilePath = parentMediaFilePath;
    }

    @Override
    public int getClipID() {
        return this.clipID;
    }

    @Override
    public int getPos() {
        return this.pos;
    }

    /**
     * Like every setter in this class, this throws instead of storing the value.
     */
    public void setPos(int pos) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        throw new RuntimeException("Not Implemented");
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

    public Timecode getIn() {
        throw new RuntimeException("Not Implemented");
    }

    public Timecode getOut() {
        throw new RuntimeException("Not Implemented");
    }

    public Timecode getDuration() {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Returns the lite-member type constant and, unlike most getters here, does not throw.
     */
    public short getTypeID() {
        return ServiceClipType.TYPEID_MEMBER_LITE;
    }

    public String getArchiveStatus() {
        throw new RuntimeException("Not Implemented");
    }

    public void setArchiveStatus(String archiveStatus) {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * The media path of a lite member is available only as a File through getMediaFile; this
     * getter throws.
     */
    @Override
    public String getMediaPath() {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void setMediaPath(String mediaPath) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public File getMediaFile() {
        // Joins the parent folder and the member name with Util.getPathSeparator(). For example,
        // parent "/mnt/seq" and name "f0001.dpx" give "/mnt/seq", the separator, then "f0001.dpx".
        // The name is used as a bare file name, so it must not already include the parent folder.
        return new File(this.parentMediaFilePath + Util.getPathSeparator() + this.name);
    }

    public int getSourceMediaID() {
        throw new RuntimeException("Not Implemented");
    }

    public File getProxyFile() {
        throw new RuntimeException("Not Implemented");
    }

    public long getModifiedTimestamp() {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public String getType() {
        return "Member Lite";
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

    public String getUser(int fieldAlias) {
        throw new RuntimeException("Not Implemented");
    }

    public void setUser(int fieldAlias, String data) {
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

    /**
     * Throws, so any check that reads the catalog id of a clip fails on a lite member.
     */
    @Override
    public int getCatalogID() {
        throw new RuntimeException("Not Implemented");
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

    /**
     * Returning an empty array rather than null means code that walks metaclip members finds
     * nothing below a lite member.
     */
    @Override
    public Clip[] getMetaclipMembers() {
        // ToDo: should this return the known members that will be checked explicitly?
        return new Clip[]{};
    }

    public String getFile() {
        throw new RuntimeException("Not Implemented");
    }

    public void setFile(String filename) {
        throw new RuntimeException("Not Implemented");
    }

    public String getMetaData(String tag) {
        throw new RuntimeException("Not Implemented");
    }

    public void setMetaData(String key, String value) {
        throw new RuntimeException("Not Implemented");
    }

    public Set<String> getPermissions() {
        throw new RuntimeException("Not Implemented");
    }
}
