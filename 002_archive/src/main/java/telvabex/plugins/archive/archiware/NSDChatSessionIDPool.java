/*
 * Shared single instance holding twenty session IDs, the prefix plus 1 through 20, in a concurrent
 * queue. take removes one from the head and returns null once all are out, and give appends one at
 * the tail.
 */
package telvabex.plugins.archive.archiware;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class NSDChatSessionIDPool {

    private static NSDChatSessionIDPool sessionIDPool = new NSDChatSessionIDPool(20);

    private Queue<String> pool;

    static NSDChatSessionIDPool get() {
        return sessionIDPool;
    }

    private NSDChatSessionIDPool(int size) {
        pool = new ConcurrentLinkedQueue<>();

        for (int i = 1; i <= size; i++) {
            pool.add(NSDChatSession.SESSION_ID_PREFIX + i);
        }
    }

    boolean isEmpty() {
        return pool.isEmpty();
    }

    String take() {
        return !isEmpty() ? pool.poll() : null;
    }

    void give(String sessionID) {
        // There is no membership check, so giving an ID twice, or one that was never taken, adds
        // another copy.
        pool.add(sessionID);
    }
}
