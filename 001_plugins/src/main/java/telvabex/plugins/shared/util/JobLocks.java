package telvabex.plugins.shared.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide locks keyed by job lock ID (see Job.getLockID()).
 * Each getJobLock must be matched by one releaseJobLock, usually in a finally block. The locks
 * are reference-counted: while any caller holds or waits on the lock for an ID, every caller gets
 * the same object, so nested use on one ID (get, get, release, release) stays on one monitor.
 * The entry is dropped when the count falls to zero.
 */
public class JobLocks {

	private static final JobLocks instance = new JobLocks();

	/** The lock object for one ID, with the number of callers that have it */
	private static class JobLock {
		int count = 0;
	}

	private final Map<String, JobLock> locks = new HashMap<String, JobLock>();

	private JobLocks() {
	}

	/**
	 * @return the single instance
	 */
	public static JobLocks get() {
		return instance;
	}

	/**
	 * Get the lock object for an ID and count one more user of it.
	 * @param lockID the job lock ID
	 * @return the object to synchronize on
	 */
	public synchronized Object getJobLock(String lockID) {
		JobLock lock = locks.get(lockID);
		if (lock == null) {
			lock = new JobLock();
			locks.put(lockID, lock);
		}
		lock.count++;
		return lock;
	}

	/**
	 * Count one user less of the lock for an ID, and forget the lock when none are left.
	 * Releasing an ID with no lock does nothing.
	 * @param lockID the job lock ID
	 */
	public synchronized void releaseJobLock(String lockID) {
		JobLock lock = locks.get(lockID);
		if (lock != null && --lock.count <= 0)
			locks.remove(lockID);
	}
}
