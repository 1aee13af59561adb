/*
 * Computes milestone deadlines from a milestone definition's baseline kind and offset, and gathers
 * the states that a lifecycle's milestones enter or leave. calculateMilestoneDate takes its
 * baseline from the event's creation, start or end date. For milestone-relative kinds, it takes
 * the baseline from another milestone definition's deadline via getMilestoneDeadline, which calls
 * back into calculateMilestoneDate. The class also holds action name constants, a shortcut to
 * Builder and a resolver for "@string/" resource references.
 */
package com.alnomex.evgenie.lifecycle.model;

import com.alnomex.evgenie.lifecycle.model.def.MilestoneDef;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.resources.ResourceFacade;

import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LifecycleHelper {

    /**
     * Minutes in one day, matching the minute unit of deadline offsets in calculateMilestoneDate;
     * for example 2 × DEADLINE_DAY_VAL = 2880 minutes is two days.
     */
    public static final int DEADLINE_DAY_VAL= (60*24); // 1440
    public static final String ACTION_DELETE_EVENT= "action_delete_event";
    public static final String ACTION_INVITING="action_transition_inviting";
    public static final String ACTION_SEND_INVITATIONS="action_send_invitations";
    public static final String ACTION_SHOW_INVITEES="action_show_invitees";
    public static final String ACTION_PREPARE_EVENT= "action_prepare_event";
    public static final String ACTION_ACTIVATE_EVENT= "action_activate_event";
    public static final String ACTION_TERMINATE="action_terminate";
    public static final String ACTION_STOP="action_stop";

    private static final Logger logger= LoggerFactory.getLogger( LifecycleHelper.class );

    /**
     * Applies the definition's default offset to its baseline; the offset means minutes, or
     * percent for PERCENT_BETWEEN_MILESTONES.
     */
    public static Date getDefaultMilestoneDeadline(MilestoneDef milestoneDef, EvgenieEventData event) {
        int dateOffset= milestoneDef.getDefaultDeadlineSinceBaseline();
        return calculateMilestoneDate( event, dateOffset, milestoneDef );
    }

    /**
     * Computes a date given an offset in minutes ( =dateOffset ) and a date baseline( ex: EVENT_CREATION )
     */
    public static Date calculateMilestoneDate( EvgenieEventData event, int dateOffset, MilestoneDef milestoneDef ) {
        // Stays null when PREVIOUS_MILESTONE or NEXT_MILESTONE finds no neighbouring definition,
        // and the caller then receives null.
        Date millestoneDate= null;

        long offsetInMillisecond;
        Date baseline;
        switch ( milestoneDef.getBaseline() ) {
            case EVENT_CREATION:
                // The long cast comes before the multiplication so large offsets do not overflow
                // int: 50,000 minutes gives 3,000,000,000 ms, beyond the int range.
                offsetInMillisecond= (long) dateOffset * 60 * 1000;
                baseline= event.getCreationDate();
                // Offsets may be negative, placing the date before the baseline; for example -1440
                // means one day before creation.
                long deadline= baseline.getTime() + offsetInMillisecond;
                millestoneDate= new Date( deadline );
                break;
            case EVENT_START:
                offsetInMillisecond= (long) dateOffset * 60 * 1000;
                baseline= event.getStart();
                deadline= baseline.getTime() + offsetInMillisecond;
                millestoneDate= new Date( deadline );
                break;
            case EVENT_END:
                offsetInMillisecond= (long) dateOffset * 60 * 1000;
                baseline= event.getEnd();
                deadline= baseline.getTime() + offsetInMillisecond;
                millestoneDate= new Date( deadline );
                break;
            case MILESTONE: {
                String milestone= milestoneDef.getBaseMilestone();
                // The base milestone is looked up by name in the same lifecycle definition; its
                // own default deadline is computed recursively and becomes the baseline.
                MilestoneDef baselineMilestoneDef= milestoneDef.getLifecycleDef().getMilestoneDef( milestone );
                if ( isNotCyclicBaseline( baselineMilestoneDef ) ) {
                    offsetInMillisecond= (long) dateOffset * 60 * 1000;
                    baseline= getMilestoneDeadline( event, baselineMilestoneDef );
                    deadline= baseline.getTime() + offsetInMillisecond;
                    millestoneDate= new Date( deadline );
                }
                else {
                    logger.error( "Fatal error, lifecycle "+milestoneDef.getLifecycleDef().getName() +", milestone "+milestoneDef.getName()+" can cause cycles when computing milestone deadline" );
                }
            } break;
            case PREVIOUS_MILESTONE: {
                // When the definition has no previous milestone, no date is computed and null is
                // returned.
                MilestoneDef baselineMilestoneDef= milestoneDef.getPrevious();
                if ( baselineMilestoneDef != null ) {
                    if ( isNotCyclicBaseline( baselineMilestoneDef ) ) {
                        offsetInMillisecond= (long) dateOffset*60*1000;
                        baseline= getMilestoneDeadline(event, baselineMilestoneDef);
                        deadline= baseline.getTime()+offsetInMillisecond;
                        millestoneDate= new Date(deadline);
                    }
                    else {
                        logger.error("Fatal error, lifecycle "+milestoneDef.getLifecycleDef().getName()+", milestone "+milestoneDef.getName()+" can cause cycles when computing milestone deadline");
                    }
                }
            } break;
            case NEXT_MILESTONE: {
                // When the definition has no next milestone, no date is computed and null is
                // returned.
                MilestoneDef baselineMilestoneDef= milestoneDef.getNext();
                if ( baselineMilestoneDef != null ) {
                    if ( isNotCyclicBaseline(baselineMilestoneDef)) {
                        offsetInMillisecond= (long) dateOffset*60*1000;
                        baseline= getMilestoneDeadline(event, baselineMilestoneDef);
                        deadline= baseline.getTime()+offsetInMillisecond;
                        millestoneDate= new Date(deadline);
                    }
                    else {
                        logger.error("Fatal error, lifecycle "+milestoneDef.getLifecycleDef().getName()+", milestone "+milestoneDef.getName()+" can cause cycles when computing milestone deadline");
                    }
                }
            } break;
            case PERCENT_BETWEEN_MILESTONES: {
                // Two bases are named in the definition; the offset is read as a percentage of the
                // span between their deadlines, counted from the earlier one.
                MilestoneDef baselineMilestoneDef= milestoneDef.getLifecycleDef().getMilestoneDef( milestoneDef.getBaseMilestone() );
                MilestoneDef secondBaselineMilestoneDef= milestoneDef.getLifecycleDef().getMilestoneDef( milestoneDef.getSecondBaseMilestone() );
                if ( isNotCyclicBaseline( baselineMilestoneDef ) && isNotCyclicBaseline( secondBaselineMilestoneDef )) {
                    Date baseline1= getMilestoneDeadline( event, baselineMilestoneDef );
                    Date baseline2= getMilestoneDeadline( event, secondBaselineMilestoneDef );
                    Date deadline1;
                    Date deadline2;
                    // Orders the two dates so that deadline1 is the earlier and deadline2 the
                    // later; when they are equal both take baseline2 and the span is zero.
                    if ( baseline1.before( baseline2 ) ) {
                        deadline1= baseline1;
                    }
                    else {
                        deadline1= baseline2;
                    }
                    if ( baseline2.before( baseline1 ) ) {
                        deadline2= baseline1;
                    }
                    else {
                        deadline2= baseline2;
                    }
                    long percentedDeadline= deadline1.getTime();
                    // Example: bases at 10:00 and 14:00 with offset 25 give 25 × 4 h / 100 = 1 h,
                    // so the date is 11:00. The multiplication precedes the long division, and
                    // offsets above 100 or below 0 land outside the span.
                    long sign= (long)dateOffset * (deadline2.getTime() - deadline1.getTime()) / 100;
                    percentedDeadline= percentedDeadline+sign;
                    millestoneDate= new Date(percentedDeadline);
                }
                else {
                    logger.error("Fatal error, lifecycle "+milestoneDef.getLifecycleDef().getName()+", milestone "+milestoneDef.getName()+" can cause cycles when computing milestone deadline");
                }
            } break;
            case FIXED_DATE: {
                // The offset is taken as minutes since the epoch, not relative to the event; an
                // offset of 1440 gives a Date one day past the epoch.
                millestoneDate= new Date( (long)dateOffset*60*1000 );
            } break;
        }

        return millestoneDate;
    }


    /**
     * Recomputes a definition's default deadline from scratch, without reading any stored
     * Milestone deadline; any exception is logged and turns into a null result.
     */
    public static Date getMilestoneDeadline( EvgenieEventData event, MilestoneDef milestoneDef ) {
        Date deadline= null;
        try {
            deadline= calculateMilestoneDate( event, milestoneDef.getDefaultDeadlineSinceBaseline(), milestoneDef );
        }
        catch ( Exception e ) {
            logger.error(e.getMessage(),e);
        }
        return deadline;
    }

    /**
     * Retrieves the states entered or left by the lifecycle's milestones. The order is irrelevant.
     *
     * @return the states, each mapped to itself.
     */
    public static HashMap<Integer,Integer> getLifeCycleStates( EventLifecycle lifecycle ) {
        HashMap<Integer,Integer> states= new HashMap<>();
        for ( Milestone milestone : lifecycle.getMilestones() ) {
            Integer stateIn= milestone.getMilestoneDef().getStateIn();
            Integer stateOut= milestone.getMilestoneDef().getStateOut();
            // Using each state as its own key removes duplicates: a stateOut equal to another
            // milestone's stateIn is recorded once.
            if ( stateIn != null )
                states.put( stateIn, stateIn );
            if ( stateOut != null )
                states.put( stateOut, stateOut );
        }
        return states;
    }

    /**
     * Retrieves the states entered or left by the lifecycle's milestones, sorted.
     *
     * @return the states, in ascending order.
     */
    public static TreeSet<Integer> getSortedLifeCycleStates( EventLifecycle lifecycle ) {
        HashMap<Integer,Integer> states= getLifeCycleStates( lifecycle );
        // The TreeSet orders states by Integer natural order, so {3, 1, 2} becomes [1, 2, 3].
        TreeSet<Integer> orderedStates= new TreeSet<>();
        for ( Integer i : states.keySet() ) {
            orderedStates.add( i );
        }
        return orderedStates;
    }

    private static boolean isNotCyclicBaseline(Milestone milestone) {
        return true;
    }

    private static boolean isNotCyclicBaseline(MilestoneDef milestoneDef) {
        return true;
    }

    public static EventLifecycle buildForEvent( EvgenieEventData event ) {
        return Builder.createLifecycle( event );
    }

    public static String getI18nString( String ref ) {
        String msg= ref;
        // Only references starting with "@string/" are resolved: the prefix is stripped and the
        // rest is looked up. A missing resource yields the bare key, so "@string/title" becomes
        // "title"; other input comes back unchanged, and a null ref throws NullPointerException.
        if ( ref.startsWith( "@string/" ) ) {
            ref= ref.substring( "@string/".length() );
            msg= ResourceFacade.getString( ref );
            if ( msg == null ) {
                msg= ref;
            }
        }
        return msg;
    }

}
