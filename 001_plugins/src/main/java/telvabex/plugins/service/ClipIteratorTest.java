/*
 * Unit tests that pass an array of mock clips to ClipIterator, walk it with hasNext and next, and
 * assert that the yielded clip ids run 1, 2, 3 and on without gaps. Each clip built through
 * createMockClip is also recorded in a shared id-to-clip map, which the mocked JobContext returns
 * from getClipsWithNonLiteDescendants. The mock also prints log calls to standard output and
 * throws from getLiteMembers. It builds not-found, duplicate and excluded outlier clips through
 * this class's own public factory methods. The first test mixes metaclips and their members into
 * the list; the second plants one clip per error case and checks the matching flag on each yielded
 * ServiceClip.
 */
package telvabex.plugins.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import telvabex.catdv.plugin.Clip;
import telvabex.plugins.job.JobContext;

public class ClipIteratorTest {

    /**
     * Every clip made by createMockClip, metaclip members included, keyed by clip id. JUnit
     * Jupiter by default creates a new test instance per test method, so each test starts with
     * this map empty.
     */
    private final Map<Integer, ServiceClip> clipsWithNonLiteDescendents = new HashMap<>();

    /**
     * The metaclips carry ids 100 to 102 while their members carry 3 to 9. The step-by-one check
     * therefore holds only if each metaclip's members are yielded in its place and the metaclip
     * itself never is. For example, after c2 (id 2) the next clip must be c3 m1 (id 3), not c3 (id
     * 100).
     */
    @Test
    public void testIterator() throws Exception {

        List<MockClip> clips = new ArrayList<>();
        clips.add(createMockClip("/tmp/c1.jpg", 1, 1, "c1")); // clip id 1
        clips.add(createMockClip("/tmp/c2.jpg", 2, 2, "c2")); // clip id 2
        clips.add(createMockClip("/tmp/c3.jpg", 100, 0, "c3")); // clip id 100, a metaclip with preassigned members
        Clip members[] = new Clip[1];
        members[0] = createMockClip("/tmp/c3 m1.jpg", 3, 3, "c3 m1"); // clip id 3, media id 3
        // clips.get(2) is c3, the third clip added, so these indexes must follow the order of the
        // add calls above.
        clips.get(2).setMetaclipMembers(members); // Assign metaclip members to c3
        clips.add(createMockClip("/tmp/c4.jpg", 101, 0, "c4")); // clip id 101, a metaclip
        members = new Clip[2]; // c4 is a metaclip with two members
        members[0] = createMockClip("/tmp/c4 m1.jpg", 4, 4, "c4 m1"); // clip id 4, media id 4
        members[1] = createMockClip("/tmp/c4 m2.jpg", 5, 5, "c4 m2"); // clip id 5, media id 5
        clips.get(3).setMetaclipMembers(members); // Assign metaclip members to c4
        clips.add(createMockClip("/tmp/c5.jpg", 6, 6, "c5")); // clip id 6
        clips.add(createMockClip("/tmp/c6.jpg", 102, 0, "c6")); // clip id 102
        members = new Clip[3]; // c6 is a metaclip with three members
        members[0] = createMockClip("/tmp/c6 m1.jpg", 7, 7, "c6 m1"); // clip id 7, media id 7
        members[1] = createMockClip("/tmp/c6 m2.jpg", 8, 8, "c6 m2"); // clip id 8, media id 8
        members[2] = createMockClip("/tmp/c6 m3.jpg", 9, 9, "c6 m3"); // clip id 9, media id 9
        clips.get(5).setMetaclipMembers(members); // Assign metaclip members to c6
        clips.add(createMockClip("/tmp/c7.jpg", 10, 10, "c7")); // clip id 10
        clips.add(createMockClip("/tmp/c8.jpg", 11, 11, "c8")); // clip id 11
        clips.add(createMockClip("/tmp/c.9jpg", 12, 12, "c9")); // clip id 12

        JobContext mockJobContext = generateMockJobContext(clips);
        ClipIterator clipIterator = new ClipIterator(clips.toArray(new Clip[]{}), mockJobContext, false);

        // Confirm the ids are sequential
        int nextClipId = 0;
        // nextClipId starts at 0, so the first yielded clip must have id 1 and each later one
        // exactly the previous id plus one.
        while (clipIterator.hasNext()) {
            ServiceClip serviceClip = clipIterator.next();
            System.out.println(serviceClip.getClipName());
            Assertions.assertEquals(nextClipId + 1, serviceClip.getClipID(), "Next clip id is correct");
            nextClipId = serviceClip.getClipID();
        }
    }

    /**
     * Each of c4, c5, c7, c8 and c11 trips one error case and the rest are clean. The ids must
     * still come out 1 to 11 in sequence, so the flagged clips have to stay in the iteration
     * rather than be dropped.
     */
    @Test
    public void testClipHasError() throws Exception {

        List<MockClip> clips = new ArrayList<>();
        clips.add(createMockClip("/tmp/c1.jpg", 1, 1, "c1")); // clip id 1
        clips.add(createMockClip("/tmp/c2.jpg", 2, 2, "c2")); // clip id 2
        clips.add(createMockClip("/tmp/c3.jpg", 3, 3, "c3")); // clip id 3
        // createClipNotFound is typed as ServiceClip but returns a MockClip, which is why this
        // cast succeeds. Unlike the other clips, this one is not entered in
        // clipsWithNonLiteDescendents.
        clips.add((MockClip) createClipNotFound(4, -1, "c4")); // clip id 4, skipping pos as this does not use the pos values
        MockClip mockClip = createMockClip("/tmp/c5.jpg", 5, 5, "c5"); // clip id 5
        // A catalog id of 0 is the condition this test expects to mark c5 as excluded, checked as
        // the trashed case below.
        mockClip.setCatalogID(0);
        clips.add(mockClip);
        clips.add(createMockClip("/tmp/c6.jpg", 6, 6, "c6")); // clip id 6
        clips.add(createMockClip("/tmp/c3.jpg", 7, 7, "c7")); // clip id 7 with a duplicate file path as #3
        mockClip = createMockClip("/tmp/c8.jpg", 8, 8, "c8"); // clip id 8
        // A null media path is expected to set isMissingMediaPath on c8.
        mockClip.setMediaPath(null);
        clips.add(mockClip);
        clips.add(createMockClip("/tmp/c9.jpg", 9, 9, "c9")); // clip id 9
        clips.add(createMockClip("/tmp/c10.jpg", 10, 10, "c10")); // clip id 10
        mockClip = createMockClip("/tmp/c11.jpg", 11, 11, "c11"); // clip id 11
        // An image-sequence-lite type is expected to make c11 excluded, with the type's data
        // printed in the message.
        mockClip.setType(ServiceClipType.createImageSequenceLite());
        clips.add(mockClip);

        JobContext mockJobContext = generateMockJobContext(clips);
        ClipIterator clipIterator = new ClipIterator(clips.toArray(new Clip[]{}), mockJobContext, false);

        // Confirm the ids are sequential
        int nextClipId = 0;
        while (clipIterator.hasNext()) {
            ServiceClip serviceClip = clipIterator.next();
            String message = serviceClip.getClipName();
            // Switching on the name lets each planted error case assert only its own flag. The
            // default branch requires all four flags to be false for the clean clips.
            switch (serviceClip.getClipName()) {
                case "c4":
                    message += " is not found";
                    Assertions.assertTrue(serviceClip.isClipNotFound(), message);
                    break;
                case "c5":
                    message += " is trashed";
                    Assertions.assertTrue(serviceClip.isClipExcluded(), message);
                    break;
                case "c7":
                    message += " is a duplicate";
                    Assertions.assertTrue(serviceClip.isClipDuplicate(), message);
                    break;
                case "c8":
                    message += " is missing media path";
                    Assertions.assertTrue(serviceClip.isMissingMediaPath(), message);
                    break;
                case "c11":
                    message += " excluded: " + serviceClip.getClipType().getData();
                    Assertions.assertTrue(serviceClip.isClipExcluded(), message);
                    break;
                default:
                    Assertions.assertFalse(serviceClip.isClipNotFound(), serviceClip.getClipName() + " is not 'not found'");
                    Assertions.assertFalse(serviceClip.isClipDuplicate(), serviceClip.getClipName() + " is not a duplicate");
                    Assertions.assertFalse(serviceClip.isClipExcluded(), serviceClip.getClipName() + " is not excluded");
                    Assertions.assertFalse(serviceClip.isMissingMediaPath(), serviceClip.getClipName() + " is not missing media path");
                    break;
            }
            System.out.println(message);
            Assertions.assertEquals(nextClipId + 1, serviceClip.getClipID(), "Next clip id is correct");
            nextClipId = serviceClip.getClipID();
        }
    }

    /**
     * Registers the new clip in clipsWithNonLiteDescendents before returning it, so the map the
     * mock hands back holds every clip of the test. A repeated id replaces the earlier entry.
     */
    private MockClip createMockClip(String mediaPath, int id, int sourceMediaID, String name) {
        MockClip mockClip = new MockClip(mediaPath, id, sourceMediaID, name, "TEST");
        clipsWithNonLiteDescendents.put(id, mockClip);
        return mockClip;
    }

    private JobContext generateMockJobContext(List<MockClip> clips) throws Exception {

        // The top-level ids in list order, e.g. {1, 2, 100, 101, 6, 102, 10, 11, 12} in
        // testIterator. Mockito compares array arguments by content, so the map below is returned
        // only for a call with exactly these ids in this order.
        int clipIDs[] = clips.stream().mapToInt(clip -> clip.getClipID()).toArray();

        JobContext mockJobContext = Mockito.mock(JobContext.class);
        Mockito.doReturn(clipsWithNonLiteDescendents).when(mockJobContext).getClipsWithNonLiteDescendants(clipIDs);
        // Every getLiteMembers call throws, so any lite-member lookup made during iteration
        // reaches ClipIterator as this exception.
        Mockito.doThrow(new Exception("Can't get lite members")).when(mockJobContext).getLiteMembers((Clip) Mockito.any());
        // Log calls are answered by the private helpers at the end of this class, which print to
        // standard output.
        Mockito.doAnswer(answer -> {
            return info(answer.getArgument(0));
        }).when(mockJobContext).info(Mockito.anyString());
        Mockito.doAnswer(answer -> {
            return debug(answer.getArgument(0), answer.getArgument(1), answer.getArgument(2));
        }).when(mockJobContext).debug(Mockito.anyString(), Mockito.anyString(), Mockito.anyString());

        // Outlier creation is routed to this class's public factories, so outliers made inside
        // ClipIterator are the same MockClip-backed objects the tests build directly.
        Mockito.doAnswer(answer -> {
            return createClipNotFound(answer.getArgument(0), answer.getArgument(1), answer.getArgument(2));
        }).when(mockJobContext).createClipNotFound(Mockito.anyInt(), Mockito.anyInt(), Mockito.anyString());
        Mockito.doAnswer(answer -> {
            return createClipDuplicate(answer.getArgument(0), answer.getArgument(1), answer.getArgument(2));
        }).when(mockJobContext).createClipDuplicate(Mockito.anyInt(), Mockito.anyInt(), Mockito.anyString());
        Mockito.doAnswer(answer -> {
            return createClipExcluded(answer.getArgument(0), answer.getArgument(1), answer.getArgument(2), answer.getArgument(3));
        }).when(mockJobContext).createClipExcluded(Mockito.anyInt(), Mockito.anyInt(), Mockito.anyString(), Mockito.anyString());

        return mockJobContext;
    }

    /**
     * The three create helpers differ only in the ServiceClipType they pass to createClipOutlier.
     * A pos of -1, as in testClipHasError, passes straight through.
     */
    public ServiceClip createClipNotFound(int clipID, int pos, String clipName) {
        return createClipOutlier(clipID, pos, clipName, ServiceClipType.createNotFound());
    }

    public ServiceClip createClipDuplicate(int clipID, int pos, String clipName) {
        return createClipOutlier(clipID, pos, clipName, ServiceClipType.createDuplicate());
    }

    public ServiceClip createClipExcluded(int clipID, int pos, String clipName, String errorMessage) {
        return createClipOutlier(clipID, pos, clipName, ServiceClipType.createExcluded(errorMessage));
    }

    /**
     * Builds a ServiceClip from the given id, position, name and type, with the fixed values 0,
     * "", null and a TEST media-parameters object for the rest. It then wraps that clip in a
     * MockClip with an empty member array, so it can sit in a Clip[] beside the other mocks.
     */
    public ServiceClip createClipOutlier(int clipID, int pos, String clipName, ServiceClipType serviceClipType) {
        ServiceClip serviceClip = new ServiceClip(clipID, pos, clipName, serviceClipType, 0, "", null, new ServiceMediaParameters(("telvabex.catdv.archive"), "TEST"));

        Clip noMembers[] = {};

        return new MockClip(serviceClip, noMembers, "TEST");
    }

    /**
     * Prefixes the message with LOG_INFO and prints it. The empty string is only what the stubbed
     * call hands back.
     */
    private String info(String message) {
        System.out.println("LOG_INFO  - " + message);
        return "";
    }

    /**
     * Prints in the form "LOG_DEBUG tag::methodName - message", e.g. "LOG_DEBUG T::run - done" for
     * tag T, method run and message done.
     */
    private String debug(String tag, String methodName, String message) {
        System.out.println("LOG_DEBUG " + tag + "::" + methodName + " - " + message);
        return "";
    }
}
