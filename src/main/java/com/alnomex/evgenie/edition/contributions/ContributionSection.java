/*
 * Groups media contributions under a title as one parent row for the expandable recycler view
 * library. The section starts collapsed and exposes its contributions as the child list.
 */
package com.alnomex.evgenie.edition.contributions;

import com.alnomex.evgenie.model.MediaContribution;

import java.util.List;

/** ContributionSection<br>
 *  class for grouping contributions under a title.
 */
public final class ContributionSection implements com.bignerdranch.expandablerecyclerview.Model.ParentListItem {

	  public int position;
	  private List<MediaContribution> contributions;
	  private String title;

	  /**
	   * The raw list is cast without a check and stored as given, so an element that is not a
	   * MediaContribution only fails when the children are read.
	   */
	  public ContributionSection(String title, int position, List contributions) {
	    this.title = title;
	    this.position = position;
	    this.contributions = (List<MediaContribution>) contributions;
	  }

	  public final String getTitle() {
	    return title;
	  }
	  
	@Override
	public final boolean isInitiallyExpanded() {
		return false;
	}
	@Override
	public final List<MediaContribution> getChildItemList() {
		return contributions;
	}
}
