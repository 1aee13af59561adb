/*
 * Holds per-device sync bookkeeping for one event: its id, pull state, conflict flag and content
 * hash. create starts a record as SYNCED with no conflict for the given hash, and the other
 * members are plain accessors.
 */
package com.alnomex.evgenie.model;

public class EventDeviceData {
  private String eventId;
  private EnumPullState pullState;
  private boolean conflict;
  /**
   * The hash is stored as given; nothing in this class computes or compares it.
   */
  private String hash;

  public static EventDeviceData create(String eventId, String hash) {
    EventDeviceData observedData = new EventDeviceData();
    observedData.setEventId(eventId);
    observedData.setPullState(EnumPullState.SYNCED);
    observedData.setConflict(false);
    observedData.setHash(hash);
    return observedData;
  }

  public String getEventId() {
    return eventId;
  }

  public void setEventId(String eventId) {
    this.eventId = eventId;
  }

  public EnumPullState getPullState() {
    return pullState;
  }

  public void setPullState(EnumPullState pullState) {
    this.pullState = pullState;
  }

  public boolean isConflict() {
    return conflict;
  }

  public void setConflict(boolean conflict) {
    this.conflict = conflict;
  }

  public String getHash() {
    return hash;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }
}
