/*
 * Hands out and drops the shared EventCache, holding one lock so that getInstance and reset never
 * interleave.
 */
package com.alnomex.evgenie.data;

public final class EventRepositoryHolder {

    private static Object lock = new Object();
    
    public static EventRepository getInstance() {
        synchronized(lock) {
            return EventCache.getInstance();
        }
    }
    
    /**
     * The next getInstance call then builds a new cache and reloads all events.
     */
    public static void reset() {
        synchronized(lock) {
            EventCache.reset();
        }
    }
}
