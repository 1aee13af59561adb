/*
 * Feeds a RecyclerView with contribution cards plus one blank footer after them, and picks a card
 * layout from a display mode given at construction. The caller's full list is kept as is, while a
 * filtered copy drives positions, counts and binding; applyFilter rebuilds that copy and refreshes
 * every item. Binding hands card content to ContributionViewBinder, then sets click listeners, the
 * selection highlight, the posted and draft icons and a share-state label. A long click switches
 * into selection mode, where clicks toggle entries in a map keyed by contribution id instead of
 * opening the detail screen; clearSelection empties that map and endSelectionMode clears the flag.
 */
package com.alnomex.evgenie.contribution.view;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContributionAdapter extends RecyclerView.Adapter {

    private static final Logger logger = LoggerFactory.getLogger(ContributionAdapter.class);

    /**
     * Filtering happens only when filterEnabled is true and filterType is nonzero. The setters for
     * both leave the list as it is, so applyFilter must be called after them.
     */
    private boolean filterEnabled = false;
    private int filterType = 0;

    /**
     * Filter codes accepted by setFilterType. 0, the default, and any other unknown code show
     * every contribution.
     */
    public static final class ContributionFilter 
    {
        public static final int UNSENT = 1;
        public static final int DRAFT = 2;
        public static final int SENT = 3;

        protected ContributionFilter(){}
    }

    // A menu item view type.
    private static final int MENU_ITEM_VIEW_TYPE = 1;

    // The footer view type.
    private static final int FOOTER_VIEW_TYPE = 100;

    /**
     * Used to start the detail screen and to read colours and dimensions.
     */
    EvAppCompatActivity activity;
    /**
     * allContributions is the caller's own list, so addContribution also grows it.
     * visibleContributions is always a fresh list built from it, and every adapter position
     * indexes into it.
     */
    private List<MediaContribution> allContributions;
    List<MediaContribution> visibleContributions;

    private EvgenieEventData eventData;
    /**
     * Display mode chosen at construction. It selects the layout inflated in onCreateViewHolder
     * and, when 2, makes getItemViewType ask the binder for a type per media item.
     */
    private int viewType;
    /**
     * While selectionMode is true, card clicks toggle selection. selectedPositions maps a
     * contribution id to the position it had when selected, and the presence of the key is what
     * marks a card as selected.
     */
    boolean selectionMode;
    Map<String,Integer> selectedPositions;
    private final boolean hasHeader;
    /**
     * Passed unchanged to bindContributionCard on every bind.
     */
    private final boolean compactMode;

/**
 * Builds either the footer holder or a card holder. The switch reads the display-mode field. The
 * viewType parameter shadows that field; it holds the value from getItemViewType and only picks
 * the expanded layout in mode 2.
 */
@Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            ContributionViewHolder holder;

            if (viewType == FOOTER_VIEW_TYPE) {

                // The footer is a bare View whose height comes from a dimension resource. It is
                // wrapped as a placeholder holder, so none of the card's child views are looked
                // up.
                int adHeight = (int) activity.getResources().getDimension(R.dimen.contribution_empty_height_plus);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, adHeight);
                View bannerLayoutView = new View(activity);
                bannerLayoutView.setLayoutParams(layoutParams);
                return new ContributionViewHolder(bannerLayoutView,true);

            } else {

                View anItem;

                // 0: small, 1: medium, 2: expanded (layout depends on media type), 3: moderator
                switch (this.viewType) {

                    case 0:
                        anItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contribution_card_view_item_small, viewGroup, false);
                        break;
                    case 1:
                        anItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contribution_card_view_item_medium, viewGroup, false);
                        break;
                    case 2:
                        anItem = LayoutInflater.from(viewGroup.getContext()).inflate(ContributionViewBinder.getExpandedLayout(viewType), viewGroup, false);
                        break;
                    case 3:
                        anItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contribution_card_view_item_moderator, viewGroup, false);
                        break;
                    default:
                        anItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contribution_card_view_item_small, viewGroup, false);
                        break;
                }

                holder = new ContributionViewHolder(anItem);
            }

            return holder;
        }

    /**
     * Lets the binder release what it attached to the card's views. Any exception is logged rather
     * than thrown back to the RecyclerView.
     */
    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        ContributionViewHolder vh = (ContributionViewHolder) holder;
        try {
            super.onViewRecycled(vh);
            if (holder instanceof ContributionViewHolder) {
                ContributionViewBinder.recycleViews(vh);
            }
        }
        catch(Exception ee) {
            logger.error(ee.getMessage(),ee);
        }
    }

    /**
     * Binds the card at a list position and skips the footer. Card content and listeners are set
     * inside a try, so a failure there is logged, and the counters and status icons are still
     * bound afterwards from the same contribution.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        final ContributionViewHolder holder = (ContributionViewHolder)viewHolder;

        // Example: with three visible contributions getItemCount is 4, so positions 0 to 2 are
        // bound and position 3, the footer, is left untouched.
        if(holder != null && position != getItemCount()-1) {

            // first, clear image
            UiHelper.clearImage(holder.mediaImage);

            try {

                final MediaContribution contribution = visibleContributions.get(position);

                View.OnClickListener mediaClickListener;

                // The media click listener is only created when the layout has a media image;
                // otherwise null is passed to the binder.
                if(holder.mediaImage!=null) {
                    mediaClickListener = new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            Intent myIntent = new Intent(activity,ContributionDetailMaterialActivity.class);
                            myIntent.putExtra("com.alnomex.evgenie.contribution.view.EXTRA_CONTRIBUTION_ID",contribution.getId());
                            myIntent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", contribution.getEventId());
                            activity.startActivity(myIntent);
                        }
                    };
                }
                else {
                    mediaClickListener = null;
                }

                // The media and root listeners both open the detail screen, with the contribution
                // id and its event id as extras.
                View.OnClickListener rootViewClickListener = new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                            Intent myIntent = new Intent(activity,ContributionDetailMaterialActivity.class);
                            myIntent.putExtra("com.alnomex.evgenie.contribution.view.EXTRA_CONTRIBUTION_ID",contribution.getId());
                            myIntent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", contribution.getEventId());
                            activity.startActivity(myIntent);
                    }
                };

                ContributionViewBinder.bindContributionCard(activity, eventData, contribution, holder, mediaClickListener, rootViewClickListener, null,this.compactMode);

                // The highlight is set on every bind, to one colour or the other, from the map, so
                // a reused holder never keeps another card's selection colour.
                setOverlayHighlight(holder, selectedPositions.get(contribution.getId()) != null);

                if(selectionMode) {

                    // In selection mode, a click and a long click both toggle the card. An id
                    // already in the map is removed and unhighlighted; otherwise it is added with
                    // this position and highlighted. The contribution is read again from
                    // visibleContributions at the captured position when the click happens.
                    holder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            MediaContribution contribution = visibleContributions.get(position);
                            if (selectedPositions.get(contribution.getId()) != null) {
                                selectedPositions.remove(contribution.getId());
                                setOverlayHighlight(holder, false);
                            } else {
                                selectedPositions.put(contribution.getId(), position);
                                setOverlayHighlight(holder, true);
                            }
                        }
                    });

                    holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public final boolean onLongClick(View v) {
                            MediaContribution contribution = visibleContributions.get(position);
                            if (selectedPositions.get(contribution.getId()) != null) {
                                selectedPositions.remove(contribution.getId());
                                setOverlayHighlight(holder, false);
                            } else {
                                selectedPositions.put(contribution.getId(), position);
                                setOverlayHighlight(holder, true);
                            }
                            return true;
                        }
                    });

                    // The counter areas are disabled so taps on them do nothing while selecting.
                    // These lookups have no null checks, so the layout in use must contain
                    // likeText, commentText, seenText and bottomDataLayout; if one is absent, the
                    // catch below logs the exception.
                    View likeView = ((View) holder.likeText.getParent());
                    likeView.setEnabled(false);

                    View commentView = ((View) holder.commentText.getParent());
                    commentView.setEnabled(false);

                    View seenView = ((View) holder.seenText.getParent());
                    seenView.setEnabled(false);

                    holder.bottomDataLayout.setEnabled(false);
                    holder.bottomDataLayout.setClickable(false);
                }
                else {
                    // Outside selection mode, a click opens the detail screen for this
                    // contribution.
                    holder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            Intent myIntent = new Intent(activity, ContributionDetailMaterialActivity.class);
                            myIntent.putExtra("com.alnomex.evgenie.contribution.view.EXTRA_CONTRIBUTION_ID", contribution.getId());
                            myIntent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", contribution.getEventId());
                            activity.startActivity(myIntent);
                        }
                    });

                    // A long click enters selection mode and toggles this card. It then refreshes
                    // every item, so all cards rebind with the selection listeners and disabled
                    // counters.
                    holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public final boolean onLongClick(View v) {
                            // enter selection mode
                            selectionMode = true;
                            MediaContribution contribution = visibleContributions.get(position);
                            if (selectedPositions.get(contribution.getId()) != null) {
                                selectedPositions.remove(contribution.getId());
                                setOverlayHighlight(holder, false);
                            } else {
                                selectedPositions.put(contribution.getId(), position);
                                setOverlayHighlight(holder, true);
                            }
                            notifyDataSetChanged();
                            return true;
                        }
                    });

                    // Re-enables the areas that a selection-mode bind may have disabled on this
                    // reused holder. Each one is null-checked because not every layout has it.
                    if(holder.likeText!=null) {
                        ((View) holder.likeText.getParent()).setEnabled(true);
                    }

                    if(holder.commentText!=null) {
                        ((View) holder.commentText.getParent()).setEnabled(true);
                    }

                    if(holder.seenText!=null) {
                        ((View) holder.seenText.getParent()).setEnabled(true);
                    }
                    if(holder.bottomDataLayout!=null) {
                        holder.bottomDataLayout.setEnabled(true);
                    }
                    if(holder.bottomDataLayout!=null) {
                        holder.bottomDataLayout.setClickable(true);
                    }
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

            // Counters are bound outside the try, so they are applied even when card binding
            // failed. An exception here is not caught.
            MediaContribution contribution = visibleContributions.get(position);
            ContributionViewBinder.bindCounters(eventData, contribution, holder, false);

            final MediaContribution pContributionData = this.visibleContributions.get(position);

            // The posted and draft icons follow the contribution's flags. They are hidden, not
            // left as they were, when a flag is false, which matters for reused holders.
            if(holder.postedImage!=null) {
                if (pContributionData.isPosted()) {
                    holder.postedImage.setVisibility(View.VISIBLE);
                }
                else {
                    holder.postedImage.setVisibility(View.GONE);
                }
            }
            if(holder.draftImage!=null) {
                // isDraftImg
                if (pContributionData.getIs2BD()) {
                    holder.draftImage.setVisibility(View.VISIBLE);
                }
                else {
                    holder.draftImage.setVisibility(View.GONE);
                }
            }
            if(holder.partageTimeText!=null) {
                int state = pContributionData.getShareState();
                ConfigEventState stateData = null;
                // Share states -1 and any unlisted value show the "now" label in the accent
                // colour. The known codes map to configured states that supply the label and
                // colour.
                switch(state) {
                    case -1:
                        holder.partageTimeText.setText(R.string.now);
                        holder.partageTimeText.setTextColor(activity.getResources().getColor(R.color.accent_material_dark));
                        break;
                    case 100:
                        stateData = EventConfigHolder.getInstance().getStates().getByValue("100");
                        break;
                    case 200:
                        stateData = EventConfigHolder.getInstance().getStates().getByValue("200");
                        break;
                    case 300:
                        stateData = EventConfigHolder.getInstance().getStates().getByValue("300");
                        break;
                    case 400:
                        stateData = EventConfigHolder.getInstance().getStates().getByValue("400");
                        break;
                    case 500:
                        stateData = EventConfigHolder.getInstance().getStates().getByValue("500");
                        break;
                    case 600:
                        stateData = EventConfigHolder.getInstance().getStates().getByValue("600");
                        break;
                    case 700:
                        stateData = EventConfigHolder.getInstance().getStates().getByValue("700");
                        break;
                    case 800:
                        stateData = EventConfigHolder.getInstance().getStates().getByValue("800");
                        break;
                    default:
                        holder.partageTimeText.setText(R.string.now);
                        holder.partageTimeText.setTextColor(activity.getResources().getColor(R.color.accent_material_dark));
                        break;
                }

                // stateData is also null when the configuration has no entry for the code. The
                // text then falls back to the "now" label in the accent colour.
                if(stateData!=null) {
                    holder.partageTimeText.setText(ConfigItem.getLocalizedLabel(stateData));
                    holder.partageTimeText.setTextColor(stateData.getOpaqueColor());
                }
                else {
                    holder.partageTimeText.setText(R.string.now);
                    holder.partageTimeText.setTextColor(activity.getResources().getColor(R.color.accent_material_dark));
                }

            }
        }
    }

    /**
     * Copies the given list into the visible list without filtering. No filter applies until it is
     * enabled, a type is set and applyFilter is called.
     */
    public ContributionAdapter(EvAppCompatActivity activity, List<MediaContribution> allContributions, EvgenieEventData eventData, int viewType, boolean compactMode)
    {
        this.activity = activity;
        this.allContributions = allContributions;
        this.visibleContributions = new ArrayList<>(this.allContributions);
        this.eventData = eventData;
        this.viewType = viewType;
        this.selectionMode = false;
        this.selectedPositions = new HashMap<>();
        this.hasHeader = false;
        this.compactMode = compactMode;
    }

    /**
     * Appends to the caller's list and rebuilds the visible list. A new contribution that fails
     * the current filter is stored but not shown.
     */
    public final void addContribution(MediaContribution contribution) {
        this.allContributions.add(contribution);
        applyFilter();
    }

    /**
     * Drops every selection by replacing the map and rebinds all items to clear their highlights.
     * selectionMode itself is left as it is.
     */
    public final void clearSelection() {
        this.selectedPositions = new HashMap<String, Integer>();
        notifyDataSetChanged();
    }

    /**
     * One item more than the visible contributions, for the trailing footer.
     */
    @Override
    public final int getItemCount() {
        int size = this.visibleContributions.size();
        return 1 + size /* Footer */;
    }

    /**
     * The footer gets 100. In expanded mode each card's type comes from its media; otherwise all
     * cards share type 1. Any exception, such as an index outside the visible list, falls back to
     * 1.
     */
    @Override
    public final int getItemViewType(int position) {
        int intViewType = 0;
        try {
            if( position == getItemCount() - 1) {
                intViewType = FOOTER_VIEW_TYPE;
            }
            else {
                if (viewType == 2) {
                    intViewType = ContributionViewBinder.getMediaViewType(this.visibleContributions.get(position));
                } else {
                    intViewType = MENU_ITEM_VIEW_TYPE;
                }
            }
        }
        catch(Exception ee) {
            logger.error(ee.getMessage(),ee);
            intViewType = MENU_ITEM_VIEW_TYPE;
        }

        return intViewType;
    }

    /**
     * Only clears the flag and refreshes nothing. Existing cards keep their selection-mode
     * listeners until they are bound again, for example through clearSelection or applyFilter.
     */
    public final void endSelectionMode() {
        this.selectionMode = false;
    }

    /**
     * Tints the overlay with a translucent colour when selected and with the transparent theme
     * colour otherwise. Holders without an overlay layout, and a missing activity, leave it
     * unchanged.
     */
    private void setOverlayHighlight(ContributionViewHolder holder, boolean select) {
        try {
            if(activity!=null && holder.overlayLayout!=null) {
                if(select) {
                    holder.overlayLayout.setBackgroundColor(activity.getResources().getColor(R.color.primary_light_trans));
                }
                else {
                    holder.overlayLayout.setBackgroundColor(activity.getResources().getColor(R.color.appThemeTransparent));
                }
            }
        }
        catch(Exception e) {
            logger.error("" + e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the visible list from the full list and refreshes all items. Example: a
     * contribution with the draft flag on and posted on shows only under DRAFT, because UNSENT and
     * SENT both require the draft flag off. One with the draft flag off and handled on shows only
     * under SENT.
     */
    public final void applyFilter() {

        // filter type 0 shows every contribution
        if(filterEnabled && filterType!=0) {
            this.visibleContributions = new ArrayList<MediaContribution>();
            for(int ii=0;ii<allContributions.size();ii++) {
                MediaContribution acontribution = allContributions.get(ii);
                switch(filterType) {
                    case ContributionFilter.UNSENT:
                        if(!acontribution.getIs2BD() && !acontribution.isPosted() && !acontribution.isHandled()) {
                            this.visibleContributions.add(acontribution);
                        }
                        break;
                    case ContributionFilter.DRAFT:
                        if(acontribution.getIs2BD()) {
                            this.visibleContributions.add(acontribution);
                        }
                        break;
                    case ContributionFilter.SENT:
                        if(!acontribution.getIs2BD() && (acontribution.isPosted() || acontribution.isHandled())) {
                            this.visibleContributions.add(acontribution);
                        }
                        break;
                    default:
                        this.visibleContributions.add(acontribution);
                        break;
                }
            }
        }
        else {
            this.visibleContributions = new ArrayList<MediaContribution>(this.allContributions);
        }
        notifyDataSetChanged();
    }

    /**
     * A change here takes effect at the next applyFilter call.
     */
    public final void setFilterEnabled(boolean toggle) {
        this.filterEnabled = toggle;
    }
    public final boolean isFilterEnabled() {
        return this.filterEnabled;
    }
    public final void setFilterType(int filterType) {
        this.filterType = filterType;
    }
}
