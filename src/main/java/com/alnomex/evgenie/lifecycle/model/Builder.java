/*
 * Builds a fresh EventLifecycle for an event from the lifecycle definition loaded for the event's
 * nature. createLifecycle stores the event id, the nature as lifecycle name and the definition's
 * version. It then calls createMilestone once per milestone definition, in definition order. Each
 * milestone gets its deadline from LifecycleHelper and one not-done Task per task definition.
 */
package com.alnomex.evgenie.lifecycle.model;

import com.alnomex.evgenie.lifecycle.LifecycleLoader;
import com.alnomex.evgenie.lifecycle.model.def.LifecycleDef;
import com.alnomex.evgenie.lifecycle.model.def.MilestoneDef;
import com.alnomex.evgenie.lifecycle.model.def.TaskDef;
import com.alnomex.evgenie.model.EvgenieEventData;

import java.util.ArrayList;
import java.util.List;

public class Builder {

    public static EventLifecycle createLifecycle( EvgenieEventData event ) {

        EventLifecycle lifecycle= new EventLifecycle();
        lifecycle.setEventId( event.getId() );
        LifecycleDef lifecycleDef= LifecycleLoader.load( event.getNature() );
        lifecycle.setLifecycle( event.getNature(), lifecycleDef.getVersion() );

        List<Milestone> milestones= new ArrayList<>();
        int i= 0;
        for ( MilestoneDef milestoneDef : lifecycleDef.getMilestones() ) {
            Milestone milestone= createMilestone( lifecycle, milestoneDef, event );
            // Only the first milestone in definition order counts as already reached, at the
            // event's creation date; later milestones start with no reachedOn.
            if ( i == 0 )
                milestone.setReachedOn( event.getCreationDate() );
            milestones.add( milestone );
            i++;
        }

        lifecycle.setMilestones( milestones );
        return lifecycle;
    }

    public static Milestone createMilestone( EventLifecycle lifecycle, MilestoneDef milestoneDef, EvgenieEventData event ) {
        Milestone milestone= new Milestone(lifecycle );
        milestone.setName( milestoneDef.getName() );
        // setDeadline clears seconds and milliseconds, so the stored default deadline is precise
        // to the minute.
        milestone.setDeadline( LifecycleHelper.getDefaultMilestoneDeadline(milestoneDef, event) );
        List<Task> nextTasks= new ArrayList<>();
        for ( TaskDef taskDef : milestoneDef.getNextTasks() ) {
            nextTasks.add( Task.create( milestone, taskDef) );
        }
        milestone.setNextTasks( nextTasks );
        return milestone;
    }
}
