/*
 * Wraps a JSON media store and answers lookups over its entries. The JSON holds a name and a
 * "paths" array; each entry has a "path" string and an optional "pathType" object with "mediaType"
 * and "target". The constructor first strips trailing slashes from every path, and each lookup
 * then walks the array in order. Hires entries have mediaType "hires" and no target or the
 * "server" target; service paths contain "://". Other filters go through getPathsMatchingPredicate
 * or its regex variant. The string lookups return the first match or "", and the list lookups
 * return an empty list when nothing matches, including when "paths" is absent.
 */
package telvabex.plugins.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

// MediaStore
// Holds a list of paths where files are stored, along with the type and target of each path
public class MediaStore {

    // Holds the full data for this MediaStore as JSON
    private JSONObject jsonMediaStore;

    /**
     * Used only by debug, to log why getWritableHiresPathExcluding rejected an entry.
     */
    private ServiceLog serviceLog;

    /**
     * Keeps the given JSON reference and runs trimTrailingSlashesFromPaths before any lookup can
     * run, so later path comparisons see trimmed paths.
     */
    public MediaStore(JSONObject jsonMediaStore, ServiceLog serviceLog) {
        this.jsonMediaStore = jsonMediaStore;
        this.serviceLog = serviceLog;

        trimTrailingSlashesFromPaths();
    }

    public String getName() {
        return jsonMediaStore.getString("name");
    }

    public boolean hasHiresPathMatchingMediaPath(String mediaPath) {
        return !getHiresPathMatchingMediaPath(mediaPath).isEmpty();
    }

    /**
     * Returns the first hires entry, in array order, whose path is a case-insensitive directory
     * prefix of mediaPath. For example, entries "/mnt/a" and "/mnt/a/b" both match
     * "/mnt/a/b/c.mov", and whichever is listed first wins.
     */
    public String getHiresPathMatchingMediaPath(String mediaPath) {
        JSONArray jsonMediaStorePaths = jsonMediaStore.getJSONArray("paths");
        if (jsonMediaStorePaths != null) {
            for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
                JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);
                if (pathIsHires(jsonMediaStorePath) && matchesPath(mediaPath, jsonMediaStorePath.getString("path"))) {
                    return jsonMediaStorePath.getString("path");
                }
            }
        }
        // An empty string, not null, signals no match, which is what hasHiresPathMatchingMediaPath
        // tests for.
        return "";
    }

    public List<String> getHiresPaths() {
        return getPathsMatchingPredicate(this::pathIsHires);
    }

    public List<String> getPathsWithTarget(String target) {
        return getPathsMatchingPredicate(jsonMediaStorePath -> pathHasTarget(jsonMediaStorePath, target));
    }

    public List<String> getHiresPathsMatchingRegex(String regex) {
        return getPathsMatchingRegexAndPredicate(regex, this::pathIsHires);
    }

    public List<String> getPathsWithTargetMatchingRegex(String regex, String target) {
        return getPathsMatchingRegexAndPredicate(regex, jsonMediaStorePath -> pathHasTarget(jsonMediaStorePath, target));
    }

    /**
     * Collects the path string of every entry the predicate accepts, in array order. A missing
     * "paths" array yields an empty list.
     */
    public List<String> getPathsMatchingPredicate(Predicate<JSONObject> predicate) {

        List<String> matchingPaths = new ArrayList<>();

        JSONArray jsonMediaStorePaths = jsonMediaStore.getJSONArray("paths");

        if (jsonMediaStorePaths != null) {
            for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
                JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);
                if (predicate.test(jsonMediaStorePath)) {
                    matchingPaths.add(jsonMediaStorePath.getString("path"));
                }
            }
        }

        return matchingPaths;
    }

    public List<String> getPathsMatchingRegexAndPredicate(String pathRegEx, Predicate<JSONObject> predicate) {

        List<String> matchingPaths = new ArrayList<>();

        JSONArray jsonMediaStorePaths = jsonMediaStore.getJSONArray("paths");

        // The pattern is compiled on each call, so an invalid regex throws PatternSyntaxException
        // before any entry is read.
        Pattern pathPattern = Pattern.compile(pathRegEx);

        if (jsonMediaStorePaths != null) {
            for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
                JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);
                Matcher pathMatcher = pathPattern.matcher(jsonMediaStorePath.getString("path"));
                // find() accepts a match anywhere in the path unless the regex is anchored; e.g.
                // "archive" matches "/mnt/archive/2". The predicate is tested only when the regex
                // has matched.
                if (pathMatcher.find() && predicate.test(jsonMediaStorePath)) {
                    matchingPaths.add(jsonMediaStorePath.getString("path"));
                }
            }
        }

        return matchingPaths;
    }

    /**
     * Returns the first entry that is not a service path, is hires, is not in excludePaths and
     * passes Util.pathIsWritable, or "" when none does. The exclusion test is an exact,
     * case-sensitive string match. excludePaths must not be null, because Arrays.asList is called
     * on it.
     */
    public String getWritableHiresPathExcluding(String[] excludePaths) {

        JSONArray jsonMediaStorePaths = jsonMediaStore.getJSONArray("paths");
        List excludePathList = Arrays.asList(excludePaths);


        if (jsonMediaStorePaths != null) {
            for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
                JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);
                String path = jsonMediaStorePath.getString("path");
                // Because && short-circuits, Util.pathIsWritable runs only for entries that have
                // passed the three other checks.
                if (!pathIsAServicePath(jsonMediaStorePath) && pathIsHires(jsonMediaStorePath) && !excludePathList.contains(path) && Util.pathIsWritable(path)) {
                    return path;
                } else if (pathIsAServicePath(jsonMediaStorePath)){
                    debug("getWritableHiresPathExcluding", path + " is a service path");
                } else if (!pathIsHires(jsonMediaStorePath)){
                    debug("getWritableHiresPathExcluding", path + " is NOT HiRes");
                } else if (excludePathList.contains(path)) {
                    debug("getWritableHiresPathExcluding", path + " is excluded");
                } else {
                    debug("getWritableHiresPathExcluding", path + " is NOT writable");
                }
            }
        }

        return "";
    }

    public boolean hasServicePath(String serviceType) {
        // A null serviceType argument never reaches the path search, so it always gets the
        // ServicePath built with no arguments.
        return this.getServicePath(serviceType).serviceType != null;
    }

    public ServicePath getServicePath(String serviceType) {
        // This no-argument ServicePath is returned unchanged when serviceType is null or no entry
        // matches.
        ServicePath servicePath = new ServicePath();

        if (serviceType != null) {
            JSONArray jsonMediaStorePaths = jsonMediaStore.getJSONArray("paths");

            if (jsonMediaStorePaths != null) {
                for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
                    JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);
                    if (jsonMediaStorePath.getString("path").startsWith(serviceType + "://")) {
                        servicePath = new ServicePath(serviceType, jsonMediaStorePath.getString("path"));
                        break;
                    }
                }
            }
        }

        return servicePath;
    }

    // Assume if the path starts with a protocol "xxx://", then this is a service path
    private boolean pathIsAServicePath(JSONObject jsonMediaStorePath) {
        // find() succeeds wherever "://" occurs in the path, not only at its start, and the
        // pattern is compiled on every call.
        Pattern pathPattern = Pattern.compile(".*:\\/\\/");
        Matcher pathMatcher = pathPattern.matcher(jsonMediaStorePath.getString("path"));
        return pathMatcher.find();
    }

    private boolean pathIsHires(JSONObject jsonMediaStorePath) {

        if (!jsonMediaStorePath.containsKey("pathType")) {
            return false;
        }

        JSONObject jsonPathType = jsonMediaStorePath.getJSONObject("pathType");
        // Requires mediaType to be exactly "hires". The target must be absent, null, empty or
        // "server", so an entry aimed at any other target is not hires.
        return jsonPathType.containsKey("mediaType") && jsonPathType.getString("mediaType").equals("hires") && (
                !jsonPathType.containsKey("target") || // Paths without a target are assumed to be on the server
                        jsonPathType.getString("target") == null ||
                        jsonPathType.getString("target").isEmpty() ||
                        jsonPathType.getString("target").equals("server"));
    }

    private boolean pathHasTarget(JSONObject jsonMediaStorePath, String target) {
        if (!jsonMediaStorePath.containsKey("pathType")) {
            return false;
        }

        JSONObject jsonPathType = jsonMediaStorePath.getJSONObject("pathType");
        // An exact, case-sensitive match. Entries with no pathType or no target never match, and a
        // null target argument matches nothing.
        return jsonPathType.containsKey("target") && jsonPathType.getString("target") != null && jsonPathType.getString("target").equals(target);
    }

    // Returns true if path1 is rooted at path2 or if the two full paths match (case-insensitive),
    // i.e. path2 is the same as path1 or a directory containing (directly or indirectly) path1.
    static private boolean matchesPath(String path1, String path2) {
        // startsWith rules out a path1 shorter than path2, so charAt(path2.length()) stays in
        // bounds. Example: "/mnt/media/a.mov" matches "/mnt/media" because the next character is a
        // separator, but "/mnt/mediaX/a.mov" does not. An empty path2 matches every path1.
        return path1.toLowerCase().startsWith(path2.toLowerCase()) && (path1.length() == path2.length() ||
                path2.length() == 0 ||
                Util.isPathSeparator(path2.charAt(path2.length() - 1)) ||
                Util.isPathSeparator(path1.charAt(path2.length())));
    }

    private void trimTrailingSlashesFromPaths() {
        JSONArray jsonMediaStorePaths = jsonMediaStore.getJSONArray("paths");
        if (jsonMediaStorePaths != null) {
            for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
                JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);
                // Every entry needs a non-null "path", because trim is called on it.
                String pathStringValue = jsonMediaStorePath.getString("path").trim();

                // Removes every trailing slash or backslash; e.g. " /mnt/media// " becomes
                // "/mnt/media". A path made only of slashes becomes empty.
                while (!pathStringValue.isEmpty() && (pathStringValue.charAt(pathStringValue.length() - 1) == '/' || pathStringValue.charAt(pathStringValue.length() - 1) == '\\')) {
                    pathStringValue = pathStringValue.substring(0, pathStringValue.length() - 1);
                }
                // The trimmed value is written back with put, so later reads of "path" get it
                // rather than the original text.
                jsonMediaStorePath.put("path", pathStringValue);
            }
        }
    }

    /**
     * Logs through serviceLog under the fixed tag "MediaStore".
     */
    private void debug(String methodName, String message) {
        serviceLog.debug("MediaStore", methodName, message );
    }
}
