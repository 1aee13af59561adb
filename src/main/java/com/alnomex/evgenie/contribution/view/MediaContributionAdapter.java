/*
 * Feeds an expandable RecyclerView of media contributions: each ContributionTreeItem becomes a
 * parent row, and its next-level child contributions become child rows beneath it. getItemViewType
 * and onCreateViewHolder share a split at 100, with media view types for parents and 100 for
 * children. The bind methods fill cards through ContributionViewBinder, attach click handlers that
 * open ContributionDetailMaterialActivity, and highlight rows that have notifications.
 * Notification ids are read once at construction. Ids of rows shown as new collect in
 * pendingReadIds, and per-parent results of the child scan are cached.
 */
package com.alnomex.evgenie.contribution.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.notification.NotificationRepository;
import com.alnomex.evgenie.utils.UiHelper;
import com.alnomex.evgenie.utils.avatar.AvatarLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expects every parent item to be a ContributionTreeItem; the casts in getItemViewType and
 * onBindParentViewHolder fail for any other ParentListItem.
 */
public class MediaContributionAdapter extends com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter {

	static final Logger logger = LoggerFactory.getLogger(MediaContributionAdapter.class);

	private final List<ContributionTreeItem> items;

	private static final float cardMarginLeftRight = EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.contribution_cardview_margin_leftright);

	/**
	 * Selects how child rows are laid out in onBindChildViewHolder. True gives a detail-opening
	 * click on the media image, a visible media layout, and a hidden thumbnail and play button;
	 * false removes the media layout and shows the thumbnail.
	 */
	private boolean isRootLevel = true;

	private LayoutInflater inflater;
	Activity activity;

	/**
	 * Ids of contributions rendered with the new-item highlight, stored as both key and value so
	 * repeated binds of the same row keep a single entry.
	 */
	Map<String, String> pendingReadIds;
	/**
	 * Notification ids grouped by contribution id, loaded once in the constructor; a contribution
	 * counts as new whenever its id has a non-null entry here.
	 */
	Map<String, List<Long>> notificationIdsByContribution;
	/**
	 * Memoized result of hasNewChildren per parent id; entries are only ever added, so a parent
	 * keeps its first computed answer for the adapter's lifetime.
	 */
	private Map<String, Boolean> hasNewChildrenCache;

	public MediaContributionAdapter(Activity activity, List<ContributionTreeItem> items) {
		super(items);

		this.items = items;
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.pendingReadIds = new HashMap<>();
		this.notificationIdsByContribution = NotificationRepository.getNotificationIdsByExtraData();
		this.hasNewChildrenCache = new HashMap<>();
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder result;

		// Parent view types come from ContributionViewBinder.getMediaViewType and must stay below
		// 100, the value getItemViewType gives every child row. For example, 100 yields a child
		// holder, while a parent's media type is passed on to choose its compact layout.
		if (viewType < 100) {
			result = createGroupViewHolder(viewType);

		} else if (viewType >= 100) {
			result = createChildViewHolder();

		} else {
			throw new IllegalStateException("Incorrect ViewType found");
		}

		return result;
	}

	@Override
	public final int getItemViewType(int position) {
		int result;
		// Parent rows arrive wrapped in a ParentWrapper; any other non-null entry is treated as a
		// child row.
		Object object = getListItem(position);

		if (object instanceof com.bignerdranch.expandablerecyclerview.Model.ParentWrapper) {
			ContributionTreeItem group = (ContributionTreeItem) ((com.bignerdranch.expandablerecyclerview.Model.ParentWrapper) object).getParentListItem();
			MediaContribution contribution = group.contribution;
			result = ContributionViewBinder.getMediaViewType(contribution);

		} else if (null != object) {
			result = 100;

		} else {
			throw new IllegalStateException("Null object added");
		}

		return result;
	}

	private GroupViewHolder createGroupViewHolder(int viewType) {
		// The view type picks the compact layout for that kind of media.
		View v = inflater.inflate(ContributionViewBinder.getCompactLayout(viewType), null);

		// Tags the root view so code holding only the View can tell parent rows (true) from child
		// rows (false).
		v.setTag(R.id.tag_parent, true);
		return new GroupViewHolder(v);
	}

	private ContributionViewHolder createChildViewHolder() {
		View v = inflater.inflate(R.layout.contribution_sub_item_for_feed_expand, null);

		v.setTag(R.id.tag_parent, false);
		return new ContributionViewHolder(v);
	}

	@Override
	public final void onBindChildViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder holder, int position, Object object) {
		// Child rows carry MediaContribution objects directly, as produced by
		// ContributionTreeItem.getChildItemList.
		final ContributionViewHolder h = (ContributionViewHolder) holder;
		final MediaContribution contribution = (MediaContribution) object;

		// Failures in card binding, listeners or avatar setup are logged and swallowed, so the
		// counters and new-state highlight after the catch are still bound.
		try {
			// Passes the same 4095 value that onBindParentViewHolder gives bindContribution.
			ContributionViewBinder.bindContributionCard(activity, null, contribution, h, null, null, 4095, false);

			if (this.isRootLevel) {
				if (h.mediaImage != null) {
					h.mediaImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Opens the detail screen with the contribution id, its event id as
							// the visit id, and the handle-new flag set; the replay buttons of
							// both row kinds send the same three extras.
							Intent intent = new Intent(activity, ContributionDetailMaterialActivity.class);
							intent.putExtra("com.alnomex.evgenie.contribution.view.EXTRA_CONTRIBUTION_ID", contribution.getId());
							intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", contribution.getEventId());
							intent.putExtra("com.alnomex.evgenie.EXTRA_HANDLE_NEW_OR_NOT", true);
							activity.startActivity(intent);
						}
					});
				}
			}

			// Play media action
			if (h.playLayout != null) {
				h.playLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// An error opening the media is only logged, so a failed open leaves
							// the row unchanged.
							UiHelper.openMedia(contribution.getMedia(), activity);
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}
					}
				});
			}

			// Avatar
			ImageView avatarImage = h.avatarImage;
			String creatorMail = contribution.getCreatorMail();
			// The image is cleared and reset to the placeholder before loading because a recycled
			// holder may still show the previous row's avatar; rows without a creator mail keep
			// the placeholder.
			if (creatorMail != null) {
				UiHelper.clearImage(avatarImage);
				avatarImage.setImageResource(R.drawable.avatar_);
				AvatarLoader.loadAvatar(creatorMail, avatarImage);

			} else {
				avatarImage.setImageResource(R.drawable.avatar_);
			}

			h.avatarImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});

			// Media visibility
			if (this.isRootLevel) {
				// At root level the media layout is shown, while the thumbnail and play button are
				// hidden with INVISIBLE, so they keep their space.
				if (h.mediaLayout != null) {
					h.mediaLayout.setVisibility(View.VISIBLE);
				}
				if (h.thumbnailImage != null) {
					h.thumbnailImage.setVisibility(View.INVISIBLE);
				}
				if (h.playLayout != null) {
					h.playLayout.setVisibility(View.INVISIBLE);
				}

			} else {
				// At nested level the media layout is removed with GONE and the thumbnail shown;
				// the play button appears only when the contribution has media.
				if (h.mediaLayout != null) {
					h.mediaLayout.setVisibility(View.GONE);
				}
				if (h.thumbnailImage != null) {
					h.thumbnailImage.setVisibility(View.VISIBLE);
				}
				if (contribution.getMedia() != null) {
					h.playLayout.setVisibility(View.VISIBLE);
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		ContributionViewBinder.bindCounters(null, contribution, h, false);

		if (h.contentLayout != null) {
			// A child row is highlighted when it has its own notification or when any contribution
			// mapped by hasNewChildren has one, whereas parent rows check only their own
			// notification.
			if (hasNotification(contribution) || hasNewChildren(contribution)) {
				h.contentLayout.setBackgroundResource(R.drawable.contribution_comment_new_border);
				h.stateIndicator.setVisibility(View.VISIBLE);
				h.stateIndicator.setBackgroundResource(R.color.new_contribution_bar_color);

				// Recorded as pending read each time a highlighted row is bound.
				pendingReadIds.put(contribution.getId(), contribution.getId());

			} else {
				h.stateIndicator.setVisibility(View.INVISIBLE);
				h.contentLayout.setBackgroundResource(R.drawable.contribution_comment_viewed_border);
			}
		}


		// Open the contribution detail
		if (h.replayLayout != null) {
			h.replayLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(activity, ContributionDetailMaterialActivity.class);
					intent.putExtra("com.alnomex.evgenie.contribution.view.EXTRA_CONTRIBUTION_ID", contribution.getId());
					intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", contribution.getEventId());
					intent.putExtra("com.alnomex.evgenie.EXTRA_HANDLE_NEW_OR_NOT", true);
					activity.startActivity(intent);
				}
			});
		}
	}

	@Override
	public final void onBindParentViewHolder(final com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder holder, int parentPosition, com.bignerdranch.expandablerecyclerview.Model.ParentListItem group) {
		final GroupViewHolder viewHolder = (GroupViewHolder) holder;
		final MediaContribution contribution = ((ContributionTreeItem) group).contribution;

		final ContributionTreeItem treeItem = (ContributionTreeItem) group;

		// Parent rows bind through bindContribution into the card wrapper held by GroupViewHolder.
		ContributionViewBinder.bindContribution(activity, null, contribution, viewHolder.card, 4095, false, true);

		if (viewHolder.card.contentLayout != null) {
			if (hasNotification(contribution)) {
				viewHolder.card.contentLayout.setBackgroundResource(R.drawable.contribution_item_new_border);
				viewHolder.card.stateIndicator.setVisibility(View.VISIBLE);
				viewHolder.card.stateIndicator.setBackgroundResource(R.color.new_contribution_bar_color);

				pendingReadIds.put(contribution.getId(), contribution.getId());

			} else {
				viewHolder.card.stateIndicator.setVisibility(View.INVISIBLE);
				viewHolder.card.contentLayout.setBackgroundResource(R.drawable.contribution_item_viewed_border);
			}
		}

		if (viewHolder.card.expandCollapseImage != null) {
			// The expand control appears only when the contribution has next-level children.
			// Otherwise it is hidden and its listener cleared, so a recycled holder cannot keep a
			// previous row's toggle.
			if (treeItem.getChildItemList().size() > 0) {

				viewHolder.card.expandCollapseImage.setVisibility(View.VISIBLE);
				// The icon follows the item's own expanded flag: the remove icon when expanded,
				// the add icon when collapsed.
				viewHolder.card.expandCollapseImage.setImageResource(treeItem.isExpanded() ? R.drawable.ic_remove_circle_outline_grey_600_24dp : R.drawable.ic_add_circle_outline_grey_600_24dp);
				viewHolder.card.expandCollapseImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The library call changes the displayed rows first; the item's flag and
						// icon are then updated to match, so the next click takes the opposite
						// branch.
						if (treeItem.isExpanded()) {
							collapseParent(treeItem);
							treeItem.setExpanded(false);
							viewHolder.card.expandCollapseImage.setImageResource(R.drawable.ic_add_circle_outline_grey_600_24dp);

						} else {
							expandParent(treeItem);
							treeItem.setExpanded(true);
							viewHolder.card.expandCollapseImage.setImageResource(R.drawable.ic_remove_circle_outline_grey_600_24dp);
						}
					}
				});

			} else {
				viewHolder.card.expandCollapseImage.setVisibility(View.GONE);
				viewHolder.card.expandCollapseImage.setOnClickListener(null);
			}
		}

		if (viewHolder.card.replayLayout != null) {
			viewHolder.card.replayLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(activity, ContributionDetailMaterialActivity.class);
					intent.putExtra("com.alnomex.evgenie.contribution.view.EXTRA_CONTRIBUTION_ID", contribution.getId());
					intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", contribution.getEventId());
					intent.putExtra("com.alnomex.evgenie.EXTRA_HANDLE_NEW_OR_NOT", true);
					activity.startActivity(intent);
				}
			});
		}
	}

	private boolean hasNotification(MediaContribution contribution) {
		// A contribution is new when its id maps to a non-null notification id list.
		return notificationIdsByContribution.get(contribution.getId()) != null;
	}

	private boolean hasNewChildren(MediaContribution parent) {
		// A cached answer is returned directly, so the contribution map is built at most once per
		// parent id.
		Boolean result = hasNewChildrenCache.get(parent.getId());

		if (result == null) {
			// With a root id, the map is built from this contribution and the root found by
			// findContribution. Without one, null goes first and the contribution itself second.
			Map<String, MediaContribution> contributions = parent.getRootContributionId() != null
					? ContributionFactory.mapContributions(parent, ContributionFactory.findContribution(parent.getRootContributionId()))
					: ContributionFactory.mapContributions((MediaContribution) null, parent);

			result = false;
			// Stops at the first mapped contribution with a notification; an empty map yields
			// false.
			for (MediaContribution contribution : contributions.values()) {
				if (hasNotification(contribution)) {
					result = true;
					break;
				}
			}

			hasNewChildrenCache.put(parent.getId(), result);
		}
		return result;
	}

	@Override
	public final void onViewRecycled(RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);

		// Only ContributionViewHolder instances are handed to recycleViews, so the card inside a
		// GroupViewHolder is not passed.
		if (holder instanceof ContributionViewHolder) {
			ContributionViewBinder.recycleViews((ContributionViewHolder) holder);
		}
	}

	@Override
	public final com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder onCreateParentViewHolder(android.view.ViewGroup parentViewGroup) {
		// Always uses view type 0, so the layout chosen here does not depend on the contribution's
		// media.
		return createGroupViewHolder(0);
	}

	@Override
	public final com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder onCreateChildViewHolder(android.view.ViewGroup childViewGroup) {
		return createChildViewHolder();
	}

	/**
	 * Wraps one contribution as a parent row whose children are its next-level child
	 * contributions.
	 */
	static final class ContributionTreeItem implements com.bignerdranch.expandablerecyclerview.Model.ParentListItem {

		private final MediaContribution contribution;
		/**
		 * Starts true to match isInitiallyExpanded, so the toggle icon and the library's initial
		 * state agree.
		 */
		private boolean expanded = true;

		public ContributionTreeItem(MediaContribution contribution) {
			this.contribution = contribution;
		}

		public boolean isExpanded() {
			return expanded;
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}

		@Override
		public List<MediaContribution> getChildItemList() {
			// Returns a new copy on every call, so changes to the returned list do not reach the
			// contribution's own children, and each call pays for the copy.
			return new ArrayList<MediaContribution>(this.contribution.getNextLevelChildren());
		}

		@Override
		public boolean isInitiallyExpanded() {
			return true;
		}
	}

	/**
	 * Wraps the same row view in a ContributionViewHolder, so parent rows expose the same card
	 * fields that child rows use.
	 */
	final class GroupViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder {

		public ContributionViewHolder card;

		public GroupViewHolder(View itemView) {
			super(itemView);

			this.card = new ContributionViewHolder(itemView);
		}
	}

}
