package com.alnomex.evgenie.observerevent;

/**
 * Observer event: the sync enabled state was refreshed and should be shown again.
 */
public class SyncServiceRefreshStateEvent {
}
