/*
 * Summarises a bulk operation: a fixed success flag, the jobs it created, the errors it hit, and
 * counters for matching clips, successes and duplicates. The counters and the contents of the
 * error list can change after construction, but the success flag and the list references are
 * final. Errors can be read back as plain or word-wrapped text, searched by detail, or serialised
 * with the counters into JSON.
 */
package telvabex.plugins.job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.text.WordUtils;

import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class OperationResult {

    private final boolean success;
    private final List<JobError> errors;
    private final List<Job> jobs;
    /**
     * Stays 0 unless set; only the varargs constructor fills it automatically.
     */
    private int numMatchingClips = 0;
    private int numSucceeded;
    private int numDuplicates = 0;

    /**
     * Initialise with the success state, the number of successes, and a list of errors.
     */
    public OperationResult(boolean success, int numSucceeded, List<JobError> errors) {
        // Starts with an empty jobs list. The errors list is kept as given, so addErrors later
        // writes into the caller's list, which must therefore be modifiable.
        this(success, new ArrayList<Job>(), numSucceeded, errors);
    }

    /**
     * Initialise given the number of successes and an array of errors. The job list remains unused, and success is
     * determined by the number of successes.
     */
    public OperationResult(int numSucceeded, JobError... errors) {
        // Success means at least one success. The errors are copied into a list that addErrors can
        // extend.
        this(numSucceeded > 0, new ArrayList<Job>(), numSucceeded, new ArrayList<JobError>(Arrays.asList(errors)));
        // Each success and each error counts as one matching clip: 3 successes and 2 errors give
        // 5.
        setNumMatchingClips(numSucceeded + errors.length);
    }

    /**
     * Both lists are stored as given, without copying.
     */
    public OperationResult(boolean success, List<Job> jobs, int numSucceeded, List<JobError> errors) {
        this.success = success;
        this.jobs = jobs;
        this.numSucceeded = numSucceeded;
        this.errors = errors;
    }

    public boolean getSuccess() {
        return success;
    }

    public List<Integer> getJobIDs() {
        return jobs.stream().map(Job::getId).collect(Collectors.toList());
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public void setNumMatchingClips(int numClips) {
        this.numMatchingClips = numClips;
    }

    public int getNumMatchingClips() {
        return numMatchingClips;
    }

    public void setNumDuplicates(int numDuplicates) {
        this.numDuplicates = numDuplicates;
    }

    public int getNumDuplicates() {
        return numDuplicates;
    }

    public void setNumSucceeded(int numSucceeded) {
        this.numSucceeded = numSucceeded;
    }

    public int getNumSucceeded() {
        return numSucceeded;
    }

    public void addErrors(List<JobError> errors) {
        this.errors.addAll(errors);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public boolean hasErrorWithDetail(String key, String value) {
        for (JobError error : errors) {
            // A match needs the key to be present and its stored value to equal the given value;
            // the first match ends the search.
            if (error.getDetails().containsKey(key) && error.getDetails().get(key).equals(value)) {
                return true;
            }
        }
        return false;
    }

    public List<JobError> getErrors() {
        return errors;
    }

    public String getErrorsAsString() {
        return getErrorsAsString(0);
    }

    public String getErrorsAsString(int errorWrapLength) {
        List<String> lines;
        // A positive length wraps each line of each message separately, so existing line breaks
        // are kept; zero or a negative length leaves the messages untouched.
        if (errorWrapLength > 0) {
            lines = errors.stream().flatMap(e -> Arrays.stream(e.getMessage().split("\n"))).map(message -> {
                // A line that starts with five spaces gets those spaces put back in front of its
                // wrapped text, so the indent survives wrapping; the lines that wrapping splits
                // off are not indented.
                boolean indented = message.startsWith("     ");
                String wrapped = WordUtils.wrap(message, errorWrapLength);
                return indented ? "     " + wrapped : wrapped;
            }).collect(Collectors.toList());
        } else {
            lines = errors.stream().map(JobError::getMessage).collect(Collectors.toList());
        }
        // Messages or lines are joined with newlines; with no errors the result is an empty
        // string.
        return String.join("\n", lines);
    }

    /**
     * Jobs and job IDs are left out; errors appear in list order, each as its own JSON object.
     */
    public JSONObject getAsJSONObject() {
        JSONObject jsonArchiveResult = new JSONObject();
        JSONArray jsonErrors = new JSONArray();

        jsonArchiveResult.put("success", getSuccess());
        jsonArchiveResult.put("numMatchingClips", getNumMatchingClips());
        jsonArchiveResult.put("numSucceeded", getNumSucceeded());
        jsonArchiveResult.put("numDuplicates", getNumDuplicates());

        for (JobError jobError : getErrors()) {
            jsonErrors.add(jobError.getAsJSONObject());
        }
        jsonArchiveResult.put("errors", jsonErrors);

        return jsonArchiveResult;
    }
}
