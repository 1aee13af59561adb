/*
 * Holds an event's reminders as a sorted set whose order and identity both come from
 * AlarmComparator. Reminders sort by baseline and then by trigger, and two reminders the
 * comparator ranks equal count as one entry, so adding the second returns false. updateAlarm
 * changes a reminder's sort keys and refiles it. equals compares against any collection by
 * rebuilding it as a list of this kind and then checking descriptions on the matched entries.
 */
package com.alnomex.evgenie.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventReminderList extends TreeSet<EvEventReminder> implements Serializable, Cloneable {

    private static final String TAG = EventReminderList.class.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(EventReminderList.class);

    public EventReminderList(){
        super(new AlarmComparator());
    }

    private void create(){
        // empty
    }

    /**
     * Ordered by the AlarmComparator like the empty list, so reminders that share a trigger but
     * not a baseline stay apart.
     */
    public EventReminderList(Collection<? extends EvEventReminder> collection) {
        super(new AlarmComparator());
        addAll(collection);
        create();
    }

    public EvEventReminder updateAlarm(EvEventReminder alarm, Integer trigger,
                                       String label,
                                       EnumReminderBaseline baseline){
        // The reminder must leave the set before its trigger or baseline change, because the tree
        // finds entries by those keys and a later remove could miss it. A null trigger or label
        // keeps the old value, but the baseline is overwritten even with null. If add then meets
        // another reminder with the same baseline and trigger, it returns false and the returned
        // reminder is no longer in the set.
        remove(alarm);
        if(trigger != null){
            alarm.setTrigger(trigger);
        }
        if(label != null) {
            alarm.setDescription(label);
        }
        alarm.setBaseline(baseline);
        add(alarm);
        return alarm;
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public boolean add(EvEventReminder alarm) {
        return super.add(alarm);
    }

    @Override
    public boolean remove(Object object) {
        return super.remove(object);
    }

    @Override
    public boolean addAll(Collection<? extends EvEventReminder> collection) {
        boolean modified = false;
        for(EvEventReminder alarm : collection){
            modified |= this.add(alarm);
        }
        return modified;
    }

    @Override
    public boolean equals(Object object) {
        try {
            if (object instanceof Collection<?>) {
                @SuppressWarnings("unchecked")
                Collection<EvEventReminder> otherCollection = (Collection<EvEventReminder>) object;
                // Rebuilding the other collection as an EventReminderList makes contains and
                // tailSet below use AlarmComparator, so a match means the same baseline and
                // trigger, whatever the other collection's own ordering or equals.
                EventReminderList otherList = new EventReminderList(otherCollection);
                if (this.size() != otherList.size()) {
                    return false;
                } else {
                    for (int i = 0; i < this.size(); i++) {
                        for (EvEventReminder thisAlarm : this) {
                            if(!otherList.contains(thisAlarm)){
                                return false;
                            } else {
                                // tailSet(thisAlarm).first() is the entry the comparator ranks
                                // equal to thisAlarm; its description must equal this one's, with
                                // null matching only null.
                                EvEventReminder otherAlarm = otherList.tailSet(thisAlarm).first();
                                if(otherAlarm != null){
                                    if(thisAlarm.getDescription() != null){
                                        if(!thisAlarm.getDescription().equals(
                                                otherAlarm.getDescription())){
                                            return false;
                                        }
                                    } else if(otherAlarm.getDescription() != null){
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    return true;
                }
            } else {
                return false;
            }
        } catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            return super.equals(object);
        }
    }

    public static class AlarmComparator implements Serializable, Comparator<EvEventReminder> {
        @Override
        public int compare(EvEventReminder a1, EvEventReminder a2) {
            // Null reminders sort before non-null ones. Equal baselines, or both null, are ordered
            // by trigger: with one baseline, triggers 15 and 30 give a negative result and 15
            // comes first. Different non-null baselines follow the enum's declaration order, and
            // when only the first baseline is null the triggers decide.
            if(a1 == null && a2 == null){
                return 0;
            } else if(a2 == null){
                return 1;
            } else if(a1== null){
                return -1;
            } else {
                EnumReminderBaseline b1 = a1.getBaseline();
                EnumReminderBaseline b2 = a2.getBaseline();
                if(b1 == null && b2 == null){
                    return Integer.valueOf(a1.getTrigger()).compareTo(Integer.valueOf(a2.getTrigger()));
                } else if(b1 != null && b1.equals(b2)){
                    return Integer.valueOf(a1.getTrigger()).compareTo(Integer.valueOf(a2.getTrigger()));
                } else if(b1 != null && !b1.equals(b2)) {
                    return b1.compareTo(b2);
                } else {
                    return Integer.valueOf(a1.getTrigger()).compareTo(Integer.valueOf(a2.getTrigger()));
                }
            }
        }
    }

}
