/*
 * Represents one event reminder as a HashMap with string keys, so it can be copied from or stored
 * as a plain map. The getters accept loosely typed stored values: the trigger may be an Integer, a
 * Double or a numeric string, and the baseline may be the enum or its name, defaulting to
 * EVENT_START. Equality and hashing use trigger, baseline and milestone, while ordering uses
 * trigger alone.
 */
package com.alnomex.evgenie.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvEventReminder extends HashMap<String, Object> implements Serializable, Comparable {
  private static final Logger logger = LoggerFactory.getLogger(EvEventReminder.class);

  EvEventReminder() {
    super();
  }

  /**
   * Copies the given entries as they are; values keep their original types, which is why the
   * getters convert them.
   */
  public EvEventReminder(Map<String, Object> reminder) {
    super(reminder);
  }

  public static EvEventReminder create(int trigger) {
    EvEventReminder reminder = new EvEventReminder();
    reminder.setTrigger(trigger);
    return reminder;
  }

  /**
   * Resolves the baseline name with valueOf. A name that is not a constant is logged and, like
   * null, replaced by EVENT_START. For example, "EVENT_START" is kept, while an unknown name logs
   * the exception and falls back.
   */
  public static EvEventReminder create(int trigger, String description, String milestone, String baseline) {
    EvEventReminder reminder = new EvEventReminder();
    reminder.setTrigger(trigger);
    reminder.setDescription(description);
    reminder.setMilestone(milestone);

    if (baseline != null) {
      try {
        reminder.setBaseline(EnumReminderBaseline.valueOf(baseline));
        return reminder;
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
      }
    }

    // Unknown or missing baseline falls back to the event start
    reminder.setBaseline(EnumReminderBaseline.EVENT_START);
    return reminder;
  }

  public static EvEventReminder create(int trigger, String description, String milestone, EnumReminderBaseline baseline) {
    EvEventReminder reminder = new EvEventReminder();
    reminder.setTrigger(trigger);
    reminder.setDescription(description);
    reminder.setMilestone(milestone);
    reminder.setBaseline(baseline);
    return reminder;
  }

  /**
   * Returns 0 when the key is absent or cannot be parsed. A Double such as 15.7 truncates to 15,
   * the string "30" parses to 30, and "abc" logs the error and yields 0.
   */
  public int getTrigger() {
    Object raw = get("trigger");

    int value = 0;
    if (raw != null) {
      if (raw instanceof Integer) {
        value = (int) raw;
      } else if (raw instanceof Double) {
        value = ((Double) raw).intValue();
      } else {
        try {
          value = Integer.parseInt(raw.toString());
        } catch (Exception e) {
          logger.error(e.getMessage(), e);
        }
      }
    }

    return value;
  }

  public void setTrigger(int trigger) {
    put("trigger", trigger);
  }

  public void setDescription(String description) {
    put("description", description);
  }

  public String getDescription() {
    return (String) get("description");
  }

  /**
   * A stored name string is converted to the enum and written back, so later reads hit the enum
   * branch. A name that fails valueOf, or a value of any other type, yields EVENT_START without
   * being rewritten.
   */
  public EnumReminderBaseline getBaseline() {
    EnumReminderBaseline baseline = null;

    try {
      Object raw = get("baseline");

      if (raw != null) {
        if (raw instanceof EnumReminderBaseline) {
          baseline = (EnumReminderBaseline) raw;
        } else if (raw instanceof String) {
          baseline = EnumReminderBaseline.valueOf((String) raw);
          setBaseline(baseline);
        } else {
          baseline = EnumReminderBaseline.EVENT_START;
        }
      } else {
        baseline = EnumReminderBaseline.EVENT_START;
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      baseline = EnumReminderBaseline.EVENT_START;
    }

    return baseline;
  }

  public void setBaseline(EnumReminderBaseline baseline) {
    put("baseline", baseline);
  }

  public void setMilestone(String milestone) {
    put("milestone", milestone);
  }

  public String getMilestone() {
    return (String) get("milestone");
  }

  /**
   * Accepts any Map by wrapping it in a reminder. Two reminders are equal when trigger, resolved
   * baseline and milestone match, so description, eventKey and the other keys are ignored. Objects
   * that are not maps fall back to HashMap equality.
   */
  @Override
  public boolean equals(Object remind) {
    try {
      if (remind instanceof Map) {
        EvEventReminder realRemind = new EvEventReminder((Map) remind);
        Integer trigger2 = (Integer) realRemind.getTrigger();
        if (trigger2 == null) {
          return false;
        } else {
          if (this.getTrigger() != ((Integer) trigger2).intValue()) {
            return false;
          } else if (this.getBaseline() != realRemind.getBaseline()) {
            return false;
          } else if (!Objects.equals(this.getMilestone(), realRemind.getMilestone())) {
            return false;
          }
        }
      } else {
        return super.equals(remind);
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      return super.equals(remind);
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal reminders get equal hashes.
    return Objects.hash(getTrigger(), getBaseline(), getMilestone());
  }

  /**
   * Orders by trigger, ascending, only. Reminders with the same trigger but different baselines
   * therefore compare as 0.
   */
  @Override
  public int compareTo(Object o) {
    return Integer.valueOf(getTrigger()).compareTo(
      o != null && o instanceof EvEventReminder ? Integer.valueOf(((EvEventReminder) o).getTrigger()) : null
    );
  }

  /**
   * Compares only the trigger; a null argument gives false.
   */
  public boolean sameDataAs(EvEventReminder remind) {
    boolean sameData = false;

    if (remind != null) {
      sameData = this.getTrigger() == remind.getTrigger();
    }

    return sameData;
  }

  /** Key of the event the reminder belongs to (lifecycle milestone reminders). */
  public void setEventKey(String eventKey) {
    put("eventKey", eventKey);
  }

  /** Licence action id of the kind of reminder (relative to a milestone). */
  public void setIsRelativeToActionId(String actionId) {
    put("isRelativeToActionId", actionId);
  }
}
