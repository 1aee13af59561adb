/*
 * Holds an event's lifecycle as a plain string-keyed map, so it can be stored and read back as a
 * document. Typed accessors sit over the keys lifecycleName, lifecycleVersion, eventId and
 * milestones. Milestones read back may arrive as plain maps; getMilestones wraps them into
 * Milestone objects tied to this lifecycle and writes the converted list back. The lifecycle
 * definition is loaded lazily from the stored name and version and cached in a field outside the
 * map entries.
 */
package com.alnomex.evgenie.lifecycle.model;

import com.alnomex.evgenie.lifecycle.LifecycleLoader;
import com.alnomex.evgenie.lifecycle.model.def.LifecycleDef;
import com.alnomex.evgenie.lifecycle.model.def.MilestoneDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventLifecycle extends HashMap<String,Object> {

    /**
     * Cache for getLifecycleDefinition, held as a field rather than a map entry so it never
     * appears among the stored keys.
     */
    private LifecycleDef lifecycleDef;

    /**
     * Package-private, so code outside this package gets new lifecycles through Builder or through
     * the map-copying constructor.
     */
    EventLifecycle() {}

    public EventLifecycle( Map<String,Object> map ) {
        super( map );
    }

    void setLifecycle( String name, String version ) {
        setLifecycleName( name );
        setLifecycleVersion( version );
    }

    public String getLifecycleName() {
        return (String) get( "lifecycleName" );
    }

    void setLifecycleName( String lifecycleName ) {
        put( "lifecycleName", lifecycleName );
    }

    public String getLifecycleVersion() {
        return (String) get( "lifecycleVersion" );
    }

    void setLifecycleVersion( String lifecycleVersion ) {
        put( "lifecycleVersion", lifecycleVersion );
    }

    public String getEventId() {
        return (String) get( "eventId" );
    }

    public void setEventId( String eventId ) {
        put( "eventId", eventId );
    }

    /**
     * Key of the event this lifecycle belongs to, given to the reminders of its milestones.
     */
    public String getVehicleKey() {
        return getEventId();
    }

    @SuppressWarnings("unchecked")
    public List<Milestone> getMilestones() {
        Object oMilestones= get( "milestones" );
        List<Milestone> milestones;
        if ( oMilestones==null ) {
            milestones = new ArrayList<Milestone>();
        }
        else {
            if ( oMilestones instanceof Collection ) {
                // Copies into a new list, then replaces plain-map entries with Milestone objects
                // bound to this lifecycle; entries that are neither stay as they are. Storing the
                // copy back means later calls find Milestone objects and skip conversion,
                // returning the same instances.
                milestones= new ArrayList<Milestone>( (Collection<Milestone>) oMilestones );
                for ( int i= 0; i < milestones.size(); i++ ) {
                    Object oMilestone= milestones.get( i );
                    if ( !(oMilestone instanceof Milestone) ) {
                        if ( oMilestone instanceof java.util.Map ) {
                            milestones.set( i, new Milestone((Map<String,Object>) oMilestone,this) );
                        }
                    }
                }
                setMilestones( milestones );
            }
            else {
                // A stored value of any other type is ignored: an empty list is returned and the
                // map is left unchanged.
                milestones = new ArrayList<Milestone>();
            }
        }
        return milestones;
    }

    public void setMilestones( List<Milestone> milestones ) {
        put( "milestones", milestones );
    }

    /**
     * Used to get/calculate the event life cycle definition ( from nature ).
     */
    public LifecycleDef getLifecycleDefinition() {
        if ( lifecycleDef==null ) {
            // Looks up by the recorded name and version rather than the event nature, so it finds
            // the version stored at build time. A null result is not cached, so the load is
            // retried on the next call.
            lifecycleDef= LifecycleLoader.loadForVariant( getLifecycleName(), getLifecycleVersion() );
        }
        return lifecycleDef;
    }

    public MilestoneDef getMilestoneDefinition( String milestoneName ) {
        MilestoneDef milestoneDef= null;
        LifecycleDef lifecycleDef= getLifecycleDefinition();
        if ( lifecycleDef!=null )
            milestoneDef= lifecycleDef.getMilestoneDef( milestoneName );
        return milestoneDef;
    }

    public Milestone getMilestone( String milestoneName ) {
        Milestone m= null;
        for ( Milestone milestone : getMilestones() ) {
            // Linear search in milestone order; returns the first milestone whose name equals the
            // argument, or null when none does.
            if ( milestone.getName().equals( milestoneName ) ) {
                m= milestone;
                break;
            }
        }
        return m;
    }

}
