/*
 * Produces one ServiceClip per call to next() from a tree of clips, walked depth first. The public
 * constructor loads a map of service clips, keyed by clip ID, for the given clips and their
 * descendants. Child iterators created for the members of a metaclip, directory or search share
 * that map and the set of file paths already seen, so duplicates are detected across the whole
 * tree. Unusable clips are not skipped: next() returns placeholder clips from the JobContext
 * marked not found, excluded or duplicate, and an exception raised at this level becomes an
 * excluded placeholder.
 */
package telvabex.plugins.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.plugins.job.JobContext;

/**
 * Allows iteration through clips, recursing into metaclip members and lite members, and excluding clips that are
 * not found, trashed, have no media path or have a duplicate media path.
 * <p>
 * It also determines the media path of the requested clips, translating metaclip members where required.
 *
 */
public class ClipIterator {

    private final Clip parentClip;
    private final Clip[] childClips;
    /**
     * serviceClips and filePaths are handed by reference to each child iterator, so every level
     * reads the same map and adds to the same set.
     */
    JobContext jobContext;
    boolean populateMediaFilePath;
    Map<Integer, ServiceClip> serviceClips;
    /**
     * Non-null while the members of the current clip are being walked; next() delegates to it
     * until it runs out.
     */
    private ClipIterator childIterator;
    Set<String> filePaths;
    /**
     * Position in childClips; it moves past a clip with members only once that clip's child
     * iterator is exhausted.
     */
    private int index = 0;
    private int numClipsVisited = 0;
    private int numDuplicateClipsVisited = 0;

    public ClipIterator(Clip[] clips, JobContext jobContext, boolean populateMediaFilePath) throws Exception {
        this(null, clips, new HashMap<Integer, ServiceClip>(), new HashSet<String>(), jobContext, populateMediaFilePath);
        // The top-level iterator has no parent, so here the service clip map is always loaded for
        // the given clip IDs, replacing the empty map set by the delegated constructor.
        if (!isParentLightweight()) {
            this.serviceClips = getDescendentServiceClips();
        }
    }

    private ClipIterator(Clip parentClip, Clip[] childClips, Map<Integer, ServiceClip> serviceClips, Set<String> filePaths,
                         JobContext jobContext, boolean populateMediaFilePath) {
        this.parentClip = parentClip;
        this.childClips = childClips;
        this.serviceClips = serviceClips;
        this.filePaths = filePaths;
        this.jobContext = jobContext;
        this.populateMediaFilePath = populateMediaFilePath;
    }

    public boolean hasNext() {
        return index < childClips.length;
    }

    public ServiceClip next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Clip currentChild = childClips[index];
        // Counts every call at this level, including placeholders and clips returned through a
        // child.
        numClipsVisited++;
        try {
            if (childIterator != null) {
                return childIterator.next();
            } else {
                Clip[] metaclipMembers;
                // Lightweight clips get their members from the JobContext; other clips use their
                // own metaclip member list.
                if (ServiceClipType.isLightweight(currentChild)) {
                    metaclipMembers = jobContext.getLiteMembers(currentChild);
                } else {
                    //for standard direct/search access metaclips and direct/search access clips retrieved via the associateClip endpoint
                    metaclipMembers = currentChild.getMetaclipMembers();
                }

                // A clip with members is not returned itself; a child iterator over its members
                // yields the first of them now.
                if (metaclipMembers != null && metaclipMembers.length > 0) {
                    //metaclip or dir or search: recurse
                    this.childIterator = new ClipIterator(childClips[index], metaclipMembers, serviceClips, filePaths, jobContext, populateMediaFilePath);
                    return childIterator.next();
                } else {
                    //not a metaclip: must be a clip or a lite member
                    ServiceClip nextClip = getServiceClip(currentChild);
                    if (nextClip.isLightweight()) {
                        // A lightweight clip that reaches this branch has no members, so its
                        // member count is recorded as 0.
                        nextClip.setNumMembers(0);
                    }
                    // index advances here only for a clip returned directly; for a clip with
                    // members it advances in the finally block.
                    index++;
                    return nextClip;
                }
            }
        } catch (Throwable thr) {
            // Any failure becomes an excluded placeholder whose reason is the message plus the
            // exception's simple class name; for example, an IOException with the message timeout
            // gives "timeout [IOException]".
            thr.printStackTrace();
            String reasonExcluded = thr.getMessage() + " [" + thr.getClass().getSimpleName() + "]";
            logClipExcluded(currentChild, reasonExcluded);
            index++;
            return jobContext.createClipExcluded(currentChild.getClipID(), getUnderlyingMetaclipID(),
                    currentChild.getName(), reasonExcluded);
        } finally {
            // Runs after every return. Once the child has handed out its last member, its
            // duplicate count is added here, the child is dropped and index moves to the next
            // sibling, so hasNext() reflects only the siblings left.
            if (childIterator != null && !childIterator.hasNext()) {
                this.filePaths = childIterator.filePaths;
                numDuplicateClipsVisited += childIterator.getNumDuplicateClipsVisited();
                childIterator = null;
                index++;
            }
        }
    }

    public int getUnderlyingClipID() {
        // Reports the clip most recently returned: the active child's clip, otherwise
        // childClips[index - 1], or the first clip if next() has not been called yet.
        return childIterator != null ? childIterator.getUnderlyingClipID()
                : index > 0 ? childClips[index - 1].getClipID() : childClips[index].getClipID();
    }

    public int getUnderlyingMetaclipID() {
        // Returns 0 at the top level, which has no parent clip.
        return parentClip != null ? parentClip.getClipID() : 0;
    }

    public String getUnderlyingClipName() {
        return childIterator != null ? childIterator.getUnderlyingClipName()
                : index > 0 ? childClips[index - 1].getName() : childClips[0].getName();
    }

    public int getNumClipsVisited() {
        return numClipsVisited;
    }

    public int getNumDuplicateClipsVisited() {
        return numDuplicateClipsVisited;
    }

    /*
     * Internal Methods
     */

    private boolean isParentLightweight() {
        // True only for a child iterator whose parent clip is lightweight, in which case
        // childClips are its lite members.
        return parentClip != null && ServiceClipType.isLightweight(parentClip);
    }

    private ServiceClip getServiceClip(Clip clip) throws Exception {
        // Under a lightweight parent, the member is fetched by parent ID, parent media path and
        // member position; otherwise it comes from the shared map by clip ID.
        ServiceClip serviceClip =
                //lite member parent -> childClips are lite members
                isParentLightweight() ? jobContext.getLiteMember(parentClip.getClipID(), parentClip.getMediaPath(), clip.getPos())

                        //(lite) member clip or full clip -> clips
                        : serviceClips.get(clip.getClipID());

        if (serviceClip == null) {
            logClipNotFound(clip);
            return jobContext.createClipNotFound(
                    clip.getClipID(), getUnderlyingMetaclipID(), clip.getName());
        }

        // Catalog ID 0 marks a trashed clip, but the check is skipped for lightweight members.
        if (!serviceClip.isLightweightMember() && clip.getCatalogID() == 0) {
            String reasonExcluded = "clip trashed (catalog id 0)";
            logClipExcluded(clip, reasonExcluded);
            return jobContext.createClipExcluded(clip.getClipID(), getUnderlyingMetaclipID(), clip.getName(), reasonExcluded);
        }

        //check duplicates (lite member paths don't come from the Java API, so are not necessarily the full/public path)
        if (clip.getMediaFile() != null) {
            //full clip -> media path available
            String filePath = clip.getMediaFile().getPath();
            // The first clip with a given path wins, and any later clip with the same path
            // anywhere in the tree becomes a duplicate placeholder. For example, if clip A with
            // path P is returned first and a metaclip member B also has path P, B becomes a
            // duplicate, and the child's count of 1 is added to the parent's count when the child
            // finishes.
            if (filePaths.contains(filePath)) {
                logClipDuplicate(clip, filePath);
                numDuplicateClipsVisited++;
                return jobContext.createClipDuplicate(clip.getClipID(), getUnderlyingMetaclipID(), clip.getName());
            }

            // The path is copied into the service clip's parameters only when requested, and only
            // on this branch, not for lite-member paths.
            if (populateMediaFilePath) {
                serviceClip.getParams().setMediaFilePath(filePath);
            }
            filePaths.add(filePath);
        } else if (clip.getMediaPath() == null || serviceClip.isMissingMediaPath()) {
            String reasonExcluded = "clip has no media path";
            logClipExcluded(clip, reasonExcluded);
            return jobContext.createClipExcluded(clip.getClipID(), getUnderlyingMetaclipID(), clip.getName(), reasonExcluded);
        } else {
            //lite member -> media path available
            String filePath = clip.getMediaPath();
            if (filePaths.contains(filePath)) {
                logClipDuplicate(clip, filePath);
                numDuplicateClipsVisited++;
                return jobContext.createClipDuplicate(clip.getClipID(), getUnderlyingMetaclipID(), clip.getName());
            }

            filePaths.add(filePath);
        }

        return serviceClip;
    }

    /**
     * Collects the IDs of childClips in order and asks the JobContext for the matching service
     * clips, keyed by clip ID as getServiceClip expects.
     */
    private Map<Integer, ServiceClip> getDescendentServiceClips() throws Exception {
        int[] childClipIDs = new int[this.childClips.length];
        for (int i = 0; i < childClips.length; i++) {
            childClipIDs[i] = childClips[i].getClipID();
        }

        return jobContext.getClipsWithNonLiteDescendants(childClipIDs);
    }

    private void logClipNotFound(Clip clip) {
        jobContext.info("Excluding clip " + getClipDetails(clip) + ": no clip found");
    }

    private void logClipExcluded(Clip clip, String reason) {
        jobContext.info("Excluding clip " + getClipDetails(clip) + ": " + reason);
    }

    private void logClipDuplicate(Clip clip, String filePath) {
        jobContext.info("Excluding clip " + getClipDetails(clip) + ": duplicate file path '" + filePath + "'");
    }

    /**
     * Under a lightweight parent, the type shows as Member Lite and the ID carries the member
     * position after a slash, as in [12/3]; otherwise the clip's own type and ID are shown.
     */
    private String getClipDetails(Clip clip) {
        String clipType = isParentLightweight() ? "Member Lite" : clip.getType();
        return "'" + clip.getName() + "' [" +
                clip.getClipID() + (isParentLightweight() ? "/" + clip.getPos() : "") + "]" +
                " (type: " + clipType + ")";
    }

}
