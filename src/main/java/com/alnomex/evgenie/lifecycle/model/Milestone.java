/*
 * Represents one milestone of an event lifecycle as a map holding name, reachedOn, deadline,
 * reminders and nextTasks. A back-reference to the owning EventLifecycle is kept outside the map.
 * The list getters convert plain maps read from storage into Task and EvEventReminder objects and
 * write the converted lists back; the map-copying constructor triggers that conversion at once.
 * The matching MilestoneDef is resolved by name through the lifecycle and cached, and previous and
 * next milestones are found by name in the lifecycle's milestone order.
 */
package com.alnomex.evgenie.lifecycle.model;

import com.alnomex.evgenie.lifecycle.model.def.MilestoneDef;
import com.alnomex.evgenie.model.CouchbaseDocument;
import com.alnomex.evgenie.model.EvEventReminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Milestone extends HashMap<String,Object> {

    private final static Logger logger= LoggerFactory.getLogger( Milestone.class );

    private MilestoneDef milestoneDef;

    /**
     * Owner used for definition lookup and neighbour search; getPrevious and getNext require it to
     * be non-null.
     */
    private EventLifecycle lifecycle;

    public Milestone( EventLifecycle lifecycle ) {
        this.lifecycle =lifecycle;
    }

    /**
     * Calls both list getters so nested maps become Task and EvEventReminder objects right away,
     * with each Task bound to this milestone.
     */
    public Milestone( Map<String,Object> milestone, EventLifecycle lifecycle ) {
        super( milestone );
        this.lifecycle =lifecycle;
        getNextTasks();
        getReminders();
    }

    public EventLifecycle getLifecycle() {
        return lifecycle;
    }

    public String getName() {
        return (String) get( "name" );
    }

    public void setName( String name ) {
        put( "name", name );
    }

    @SuppressWarnings("unchecked")
    public List<EvEventReminder> getReminders() {
        Object oReminders= get( "reminders" );
        List<EvEventReminder> reminders;
        if ( oReminders==null ) {
            reminders = new ArrayList<EvEventReminder>();
        }
        else {
            if ( oReminders instanceof Collection ) {
                // Same conversion as getNextTasks: map entries become EvEventReminder objects,
                // other entries stay, and the converted copy replaces the stored list.
                reminders= new ArrayList<EvEventReminder>( (Collection<EvEventReminder>)oReminders );
                for ( int i= 0; i < reminders.size(); i++ ) {
                    Object oReminder= reminders.get( i );
                    if ( !(oReminder instanceof EvEventReminder) ) {
                        if ( oReminder instanceof java.util.Map ) {
                            reminders.set( i, new EvEventReminder((Map<String,Object>)oReminder) );
                        }
                    }
                }
                setReminders( reminders );
            }
            else {
                reminders = new ArrayList<EvEventReminder>();
            }
        }
        return reminders;
    }

    public void setReminders( List<EvEventReminder> reminders ) {
        put( "reminders",reminders );
    }

    /**
     * Date when entered current state.
     *
     * @return date when entered current state
     */
    public Date getReachedOn() {
        return getDateValue( "reachedOn" );
    }

    public void setReachedOn( Date reachedOn ) {
        put( "reachedOn", reachedOn );
    }

    @SuppressWarnings("unchecked")
    public List<Task> getNextTasks() {
        Object oTasks= get( "nextTasks" );
        List<Task> tasks;
        if ( oTasks==null ) {
            tasks = new ArrayList<Task>();
        }
        else {
            if ( oTasks instanceof Collection ) {
                // Copies first, then replaces map entries with Task objects bound to this
                // milestone. Storing the copy back lets later calls return the same Task
                // instances, so a change made through one call shows up in the map.
                tasks= new ArrayList<Task>( (Collection<Task>)oTasks );
                for ( int i= 0; i < tasks.size(); i++ ) {
                    Object oTask= tasks.get( i );
                    if ( !(oTask instanceof Task) ) {
                        if ( oTask instanceof java.util.Map ) {
                            tasks.set( i, new Task((Map<String,Object>)oTask,this) );
                        }
                    }
                }
                setNextTasks( tasks );
            }
            else {
                tasks = new ArrayList<Task>();
            }
        }
        return tasks;
    }

    public void setNextTasks( List<Task> tasks ) {
        put( "nextTasks", tasks );
    }

    /**
     * This object is read only. It permits to determine the milestone in the events definitions that matches this
     * milestone.
     *
     * @return milestone description
     */
    public MilestoneDef getMilestoneDef() {
        // Resolved lazily by name and cached; it stays null without a lifecycle, and a null lookup
        // is retried on the next call.
        if ( milestoneDef==null && lifecycle !=null ) {
            milestoneDef= lifecycle.getMilestoneDefinition( getName() );
        }
        return milestoneDef;
    }

    protected Date getDateValue( String propName ) {
        // getDateFromMap turns the stored value into a Date; when the stored value was not yet a
        // Date, the parsed one is put back so later reads skip parsing.
        Date d= CouchbaseDocument.getDateFromMap( this, propName );
        if ( d==null ) {
            d= null;
        }
        else if ( !(get(propName) instanceof Date) && d!=null) {
            put( propName, d );
        }
        return d;
    }

    /**
     * Walks the lifecycle's milestones in order and returns the one just before the first
     * milestone with this name; returns null for the first milestone. If no name matches, the loop
     * runs to the end and the last milestone is returned.
     */
    public Milestone getPrevious() {
        Milestone previous= null;
        Milestone m= null;
        for ( int i= 0; i < lifecycle.getMilestones().size(); i++ ) {
            m=  lifecycle.getMilestones().get( i );
            if ( m.getName().equals( getName() ) ) {
                break;
            }
            previous= m;
        }
        return previous;
    }

    public Milestone getNext() {
        Milestone next= null;
        for ( int i= 0; i < lifecycle.getMilestones().size(); i++ ) {
            if ( lifecycle.getMilestones().get( i ).getName().equals( getName() ) ) {
                // The bound check leaves next null for the last milestone; a name matching nothing
                // also gives null.
                if ( i < lifecycle.getMilestones().size()-1  ) {
                    next= lifecycle.getMilestones().get( ++i );
                }
                break;
            }
        }
        return next;
    }

    /**
     * getDoneTasks and getNotDoneTasks both keep the order of nextTasks and together split it into
     * two disjoint lists.
     */
    public List<Task> getDoneTasks() {
        List<Task> done= new ArrayList<>();
        for ( Task t : getNextTasks() ) {
            if ( t.isDone() )
                done.add( t );
        }
        return done;
    }

    public List<Task> getNotDoneTasks() {
        List<Task> notDone= new ArrayList<>();
        for ( Task task : getNextTasks() ) {
            if ( !task.isDone() )
                notDone.add( task );
        }
        return notDone;
    }

    public Date getDeadline() {
        return getDateValue( "deadline" );
    }

    /**
     * Truncates to the minute in the JVM default time zone before storing, so 10:15:42.500 is
     * stored as 10:15:00.000; a null deadline throws from Calendar.setTime.
     */
    public void setDeadline( Date deadline) {
        Calendar cal=  Calendar.getInstance();
        cal.setTime( deadline );
        cal.set( Calendar.SECOND, 0 );
        cal.set( Calendar.MILLISECOND, 0 );
        put( "deadline", cal.getTime() );
    }
}
