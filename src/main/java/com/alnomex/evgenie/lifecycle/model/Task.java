/*
 * Represents one task of a milestone as a map with id, done, progress, completedOn and
 * fireOnStateTransition entries, plus a back-reference to its Milestone outside the map. create
 * builds a task from a TaskDef and marks it not done. The TaskDef itself is found lazily by task
 * id through the milestone's definition. isFireOnStateTransition uses a Boolean stored on the
 * task, and otherwise falls back to the definition's value.
 */
package com.alnomex.evgenie.lifecycle.model;

import com.alnomex.evgenie.lifecycle.model.def.TaskDef;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Task extends HashMap<String,Object> {

    private final static Logger logger= LoggerFactory.getLogger( Task.class );

    private TaskDef taskDef;

    private Milestone milestone;

    public Task( Milestone milestone ) {
        this.milestone= milestone;
    }

    public Task( Map<String,Object> task, Milestone milestone ) {
        super( task );
        this.milestone= milestone;
    }

    public static Task create( Milestone milestone, TaskDef taskDef ) {
        Task task= new Task( milestone );
        task.setId(taskDef.getId() );
        task.setDone( false );
        return task;
    }

    public String getId() {
        return (String) get( "id" );
    }

    public void setId( String id ) {
        put( "id", id );
    }

    /**
     * Accepts a Boolean, or any value whose text is "true" ignoring case; "TRUE" gives true, while
     * "yes" or 1 give false, and a missing entry counts as not done.
     */
    public boolean isDone() {
        boolean done= false;
        try {
            Object oDone= get( "done" );
            if ( oDone==null ) {
                done= false;
            }
            else if ( oDone instanceof Boolean ) {
                done= (boolean)oDone;
            }
            else {
                done= Boolean.valueOf( oDone.toString() );
            }
        }
        catch ( Exception e ) {
            logger.error( e.getMessage(), e );
        }
        return done;
    }

    public void setDone( boolean done ) {
        put( "done", done );
    }

    public void setProgress( int progress ) {
        put( "progress", progress );
    }

    public void setCompletedOn( Date completedOn ) {
        put( "completedOn", completedOn );
    }

    public boolean isFireOnStateTransition() {
        boolean fireTaskNotifications= false;
        Object oFireTaskApnsNotifications= get( "fireOnStateTransition" );
        // A non-Boolean stored value, such as the string "true", is ignored and the task
        // definition decides.
        if ( oFireTaskApnsNotifications==null || !(oFireTaskApnsNotifications instanceof Boolean) )
            fireTaskNotifications= getTaskDef().isFireOnStateTransition();
        else
            fireTaskNotifications= (boolean)oFireTaskApnsNotifications;
        return fireTaskNotifications;
    }

    public void setFireOnStateTransition( boolean fireOnStateTransition ) {
        put( "fireOnStateTransition", fireOnStateTransition );
    }

    public TaskDef getTaskDef() {
        if ( taskDef==null ) {
            if ( milestone !=null ) {
                // Without a milestone the result stays null; a null result is not cached, so the
                // lookup is retried on the next call.
                taskDef= milestone.getMilestoneDef().getTask(getId() );
            }
        }
        return taskDef;
    }

}
