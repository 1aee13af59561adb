package com.alnomex.evgenie.model;

import com.alnomex.evgenie.resources.ResourceFacade;

/** Models the authorized roles on an administration session
 *
 */
public enum EnumAdminRole
{
    creator, owner, coowner, moderator, organizer;


    @Override
    public final String toString()
    {
        // Display text comes from the resource key "role_" plus the constant name, so renaming a
        // constant needs a matching resource; use name() for a stable value.
        return ResourceFacade.getString("role_" + super.toString());
    }
}
