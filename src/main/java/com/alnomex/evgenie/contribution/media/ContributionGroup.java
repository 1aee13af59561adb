/*
 * Holds a named list of MediaContribution items together with public sort and display order
 * values. It hands the list out through getChildItemList() and always answers false from isInitiallyExpanded().
 */
package com.alnomex.evgenie.contribution.media;

import com.alnomex.evgenie.model.MediaContribution;

import java.util.ArrayList;
import java.util.List;

/**
 *  The ContributionGroup class represents a named group of media contributions.
 */
public final class ContributionGroup implements com.bignerdranch.expandablerecyclerview.Model.ParentListItem {

    public int sortOrder;
    public int displayOrder;
    // The grouping name
    private String name;
    // The items (i.e. MediaContribution)
    private List<MediaContribution> items;
    
    public ContributionGroup(final String pName, final int pSortOrder, final int pDisplayOrder, final ArrayList<MediaContribution> pItems) {
        // Set
        this.name = pName;
        this.sortOrder = pSortOrder;
        this.displayOrder = pDisplayOrder;
        // The list is stored by reference, so getChildItemList() returns this same list and any change the caller
        // makes to it shows through.
        this.items = pItems;
    }

    // Getters
    public final String getName() {
        return name;
    }

    @Override
    public final boolean isInitiallyExpanded() {
        return false;
    }

    @Override
    public final List<MediaContribution> getChildItemList() {
        return this.items;
    }
}
