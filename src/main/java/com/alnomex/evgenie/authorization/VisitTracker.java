/*
 * Holds the last event passed to setVisitedEvent, in a singleton created on the first getInstance
 * call and stored under one fixed key, so getVisitedEvent returns that event, or null before any
 * call.
 */
package com.alnomex.evgenie.authorization;

import com.alnomex.evgenie.model.EvEvent;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisitTracker
{
  private static final Logger log = LoggerFactory.getLogger(VisitTracker.class);

  private static VisitTracker instance;

  private HashMap<String, Object> visits = new HashMap<>();

  private VisitTracker()
  {
  }

  public static VisitTracker getInstance()
  {
    if (instance == null)
    {
      instance = new VisitTracker();
    }

    return instance;
  }

  public final void setVisitedEvent(EvEvent event)
  {
    // Each call replaces the previous event.
    visits.put("VISIT_KEY", event);
  }

  public final EvEvent getVisitedEvent()
  {
    return (EvEvent) visits.get("VISIT_KEY");
  }
}
