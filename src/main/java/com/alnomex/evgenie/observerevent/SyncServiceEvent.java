package com.alnomex.evgenie.observerevent;

/**
 * Observer event: the sync service changed state (3 pull running, 4 stopped, 5 idle; 0 when not
 * told).
 */
public class SyncServiceEvent {
    private final int state;

    public SyncServiceEvent() {
        this(0);
    }

    public SyncServiceEvent(int state) {
        this.state = state;
    }
}
