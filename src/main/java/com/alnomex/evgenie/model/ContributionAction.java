/*
 * Records one user's actions on a media contribution, such as seen and like flags. create fills in
 * the contribution id, its event id and share state, the creator, and a creation date from the
 * estimated server time, with both flags false. docType is set only in create, so the Map
 * constructor keeps whatever docType the data holds.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.sync.ServerTimeFacade;

import java.util.Date;
import java.util.Map;

/**
 * This class defines the action taken on a Media Contribution, such as "seen",
 * on a user basis.
 *
 */
public class ContributionAction extends ContributionBase {

	public static final String DOC_TYPE = "ContributionAction";
	public static final String KEY_CONTRIBUTION_ID = "contributionId";

	private ContributionAction() {
		super();
	}
	
	public ContributionAction(Map<String, Object> data) {
		super(data);
	}
	
	public static ContributionAction create(MediaContribution contribution) {
		Date now = new Date(ServerTimeFacade.estimateServerTime());
		String eventId = contribution.getEventId();
		
		ContributionAction contributionAction = new ContributionAction();
		contributionAction.setDocType (DOC_TYPE);
		contributionAction.setContributionId(contribution.getId());
		contributionAction.setEventId(eventId);
		contributionAction.setCreatorData();
		contributionAction.setCreationDate(now);
		contributionAction.setSeen(false);
		contributionAction.setLike(false);
		contributionAction.setShareState(contribution.getShareState());
		
		return contributionAction;
	}
	
	public String getContributionId() {
		return (String)get(KEY_CONTRIBUTION_ID);
	}

	public void setContributionId(String id) {
		put(KEY_CONTRIBUTION_ID, id);
	}

	public boolean getLike() {
		Object data = get("like");
		// A missing flag reads as false; a present value is cast to Boolean. getSeen follows the
		// same rule.
		return data == null ? false : ((Boolean)data).booleanValue();
	}

	public void setLike(boolean like) {
		put("like", like);
	}

	public boolean getSeen() {
		Object data = get("seen");
		return data == null ? false : ((Boolean)data).booleanValue();
	}

	public void setSeen(boolean seen) {
		put("seen", seen);
	}
	
	public Date getCreationDate() {
		// getDateValue accepts a Date, a number of milliseconds or a numeric string, and stores
		// the converted Date back under the key.
		return getDateValue("creationDate");
	}

	/**
	 * Private, so only create can set the creation date.
	 */
	private void setCreationDate(Date creationDate) {
		put("creationDate", creationDate);
	}
}
