/*
 * Binds an expandable RecyclerView of contribution groups (header rows) and their media
 * contributions (card rows) for a moderator screen. ContributionViewBinder builds each card first;
 * this class then installs the tap handlers that open the detail screen, play the media or toggle
 * selection, and adds the moderator status, posted and draft markers. Selection state is shared
 * between all listeners through selectedItems (keyed by id and position), selectionActive and
 * selectionMode. Every toggle edits the map, recolours the card, swaps the avatar and calls
 * notifyDataSetChanged, so each later bind redraws the row from the map. The host activity reads
 * the selection with getSelectedContributions and resets it with clearSelection and
 * disableSelection.
 */
package com.alnomex.evgenie.contribution.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.contribution.media.ContributionGroup;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.utils.UiHelper;
import com.alnomex.evgenie.utils.avatar.AvatarLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Moderator adapter listing grouped contributions with selection support. */
public class ContributionModeratorAdapter extends com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter {

    /**
     * Shared by every catch block in the adapter; binding errors are logged and swallowed so one
     * faulty row does not abort binding of the list.
     */
    static final Logger logger = LoggerFactory.getLogger(ContributionModeratorAdapter.class);

    /**
     * Resolved once, at class initialisation, through the application context, so
     * EvgenieApplication.getAppContext() must already return a context when this class is first
     * loaded; getDimension yields the value in pixels.
     */
    private static final float cardMarginLeftRight= EvgenieApplication.getAppContext().getResources().getDimension(
            R.dimen.contribution_cardview_margin_leftright);

    /**
     * The same list handed to the library superclass, kept here as a direct reference.
     */
    private final List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> items;

    /**
     * Used as the Context for intents, resources and inflation, and called back through
     * enterSelectionMode on every selection toggle.
     */
    ContributionModeratorRecyclableActivity activity;
    private LayoutInflater inflater;

    private EvEvent event;

    /**
     * Seeded from the constructor argument, set to true by any selection toggle and reset only by
     * disableSelection; while true, thumbnail taps toggle selection and the play button has no
     * listener.
     */
    boolean selectionActive;

    /** Selected contributions, keyed by contribution id and position. */
    Map<String, SelectedItem> selectedItems;

    /** Selection mode shows the media layout and makes the image clickable to mark selection. */
    private boolean selectionMode;

    /**
     * The inflater comes from the activity's system service, and the selection map always starts
     * empty.
     */
    public ContributionModeratorAdapter(ContributionModeratorRecyclableActivity activity,
                                        EvEvent event,
                                        List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> items,
                                        boolean selectionEnabled) {
        super(items);
        this.items= items;

        this.activity= activity;
        this.event= event;
        this.inflater= (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectionActive= selectionEnabled;
        this.selectedItems= new HashMap<String, SelectedItem>();
    }

    @Override
    public void onBindChildViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder holder, final int position, Object itemObj) {
        final ContributionViewHolder hldr = (ContributionViewHolder) holder;
        final MediaContribution item = (MediaContribution) itemObj;

        try {
            // BEGIN ***** LAYOUT SETUP *****
            // Bind data and depending elements and visibility (dynamic) as per model.
            // It also sets up the proper OnClickListeners
            OnClickListener onCardClicked = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent cintent = new Intent(activity, ContributionDetailMaterialActivity.class);
                    cintent.putExtra("com.alnomex.evgenie.contribution.view.EXTRA_CONTRIBUTION_ID", item.getId());
                    cintent.putExtra("com.alnomex.evgenie.contribution.view.EXTRA_HIGHLIGHT_SELECTED_CONTRIB", true);
                    cintent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", item.getEventId());
                    cintent.putExtra("com.alnomex.evgenie.contribution.view.EXTRA_LOCK_CONTRIB_CREATION", true);
                    activity.startActivity(cintent);
                }
            };
            // The base card is bound first so that the listeners and visibility set afterwards
            // override whatever it installed.
            ContributionViewBinder.bindContributionCard(activity, event.getEventData(), item, hldr,
                    null, onCardClicked, null, false);

            // In selection mode, once selection is active a tap on the thumbnail toggles the selection;
            // otherwise a tap opens the details and a long tap toggles the selection.
            if (selectionMode && hldr.mediaImage != null) {
                // This branch is chosen at bind time: the first toggle sets selectionActive, and
                // the notifyDataSetChanged that follows rebinds the row so the next bind installs
                // the toggle listener instead of the detail-open one.
                if (selectionActive) {
                    // Behaviour for clicking on thumbnails while selecting: toggle selection state
                    hldr.mediaImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The activity is notified on every toggle, deselecting included.
                            activity.enterSelectionMode();
                            selectionActive= true;
                            // Toggle by key: for id "42" at position 3 the key is "42__3"; the
                            // first tap stores it, the second removes it.
                            if (isSelected(item, position)) {
                                selectedItems.remove(selectionKey(item, position));
                                applyCardColor(hldr, false, item.isNew());
                            } else {
                                selectedItems.put(selectionKey(item, position), new SelectedItem(item, position));
                                applyCardColor(hldr, true, item.isNew());
                            }
                            // Here the branches are written the other way round from the avatar
                            // listener: deselecting reloads the avatar, selecting animates in the
                            // check mark.
                            if (!isSelected(item, position)) {
                                // Avatar.
                                loadAvatar(hldr.avatarImage, item);
                            } else {
                                // Decoration status.
                                // BEGIN Animation
                                hldr.avatarImage.animate().setDuration(150).scaleX(0.0f).setListener(
                                        new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                // Nothing
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {
                                                // Nothing
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                hldr.avatarImage.setImageResource(
                                                        R.drawable.ic_check_circle_blue_800_36dp);
                                                // The listener is cleared because a
                                                // ViewPropertyAnimator keeps its listener across
                                                // animate() calls; without this, the end of the
                                                // grow-back would restart the shrink.
                                                hldr.avatarImage.animate().setDuration(150)
                                                        .scaleX(1.0f).setListener(null);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {
                                                // Nothing
                                            }
                                        });
                                // END Animation
                            }
                            // Rebinds every row, so colours, avatars and listeners are rebuilt
                            // from selectedItems and selectionActive.
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    // Behaviour for clicking on thumbnails while not selecting.
                    hldr.mediaImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent cintent = new Intent(activity, ContributionDetailMaterialActivity.class);
                            cintent.putExtra("com.alnomex.evgenie.contribution.view.EXTRA_CONTRIBUTION_ID", item.getId());
                            cintent.putExtra("com.alnomex.evgenie.contribution.view.EXTRA_HIGHLIGHT_SELECTED_CONTRIB", true);
                            cintent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", item.getEventId());
                            activity.startActivity(cintent);
                        }
                    });
                    // Returning true consumes the long press, so the plain click listener does not
                    // fire as well.
                    hldr.mediaImage.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            activity.enterSelectionMode();
                            selectionActive= true;
                            if (isSelected(item, position)) {
                                selectedItems.remove(selectionKey(item, position));
                                applyCardColor(hldr, false, item.isNew());
                            } else {
                                selectedItems.put(selectionKey(item, position), new SelectedItem(item, position));
                                applyCardColor(hldr, true, item.isNew());
                            }
                            if (!isSelected(item, position)) {
                                // Avatar.
                                loadAvatar(hldr.avatarImage, item);
                            } else {
                                // Decoration status.
                                // BEGIN Animation
                                hldr.avatarImage.animate().setDuration(150).scaleX(0.0f).setListener(
                                        new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                // Nothing
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {
                                                // Nothing
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                hldr.avatarImage.setImageResource(
                                                        R.drawable.ic_check_circle_blue_800_36dp);
                                                hldr.avatarImage.animate().setDuration(150).scaleX(1.0f).setListener(
                                                        null);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {
                                                // Nothing
                                            }
                                        });
                                // END Animation
                            }
                            notifyDataSetChanged();
                            return true;
                        }
                    });
                }
            }

            // While selection is active, the play button's listener is removed so a tap cannot
            // start playback; otherwise it opens the media, and any failure is only logged.
            if (selectionActive && hldr.playLayout != null) {
                // Behaviour for play button in selection mode: do not play anything
                hldr.playLayout.setOnClickListener(null);
            } else if (hldr.playLayout != null) {
                hldr.playLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Open media.
                        try {
                            UiHelper.openMedia(item.getMedia(), activity);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                });
            }

            // The state is recomputed from the map on each bind, so a recycled holder never keeps
            // another row's colour or check mark.
            boolean selectionFlag= isSelected(item, position);
            applyCardColor(hldr, selectionFlag, item.isNew());

            // Decoration.
            if (selectionFlag) {
                // The condition reduces to "no view Animation attached, or it has ended"; while
                // one is still running, the icon is left for the animation to set.
                if (hldr.avatarImage.getAnimation() == null ||
                        (hldr.avatarImage.getAnimation() != null && hldr.avatarImage.getAnimation().hasEnded()))
                    hldr.avatarImage.setImageResource(R.drawable.ic_check_circle_blue_800_36dp);
            } else {
                // Sets the thumbnail.
                loadAvatar(hldr.avatarImage, item);
            }
            // Installed whatever selectionMode and selectionActive are, so tapping the avatar
            // always toggles selection; here the selected case is tested first, unlike the
            // thumbnail listeners.
            hldr.avatarImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.enterSelectionMode();
                    selectionActive= true;
                    if (isSelected(item, position)) {
                        selectedItems.remove(selectionKey(item, position));
                        applyCardColor(hldr, false, item.isNew());
                    } else {
                        selectedItems.put(selectionKey(item, position), new SelectedItem(item, position));
                        applyCardColor(hldr, true, item.isNew());
                    }
                    if (isSelected(item, position)) {
                        hldr.avatarImage.animate().setDuration(150)
                                .scaleX(0.0f).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Nothing
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                                // Nothing
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                hldr.avatarImage.setImageResource(
                                        R.drawable.ic_check_circle_blue_800_36dp);
                                hldr.avatarImage.animate().setDuration(150)
                                        .scaleX(1.0f).setListener(null);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // Nothing
                            }
                        });
                    } else {
                        // Sets the thumbnail.
                        loadAvatar(hldr.avatarImage, item);
                    }
                    notifyDataSetChanged();
                }
            });

            // In selection mode the media layout is shown and the thumbnail and play button become
            // INVISIBLE, keeping their space. Otherwise the media layout is GONE and the thumbnail
            // shows. The play button is made visible only when media exists; with null media its
            // visibility is not changed here.
            if (selectionMode) {
                if (hldr.mediaLayout != null)
                    hldr.mediaLayout.setVisibility(View.VISIBLE);
                if (hldr.thumbnailImage != null)
                    hldr.thumbnailImage.setVisibility(View.INVISIBLE);
                if (hldr.playLayout != null)
                    hldr.playLayout.setVisibility(View.INVISIBLE);
            } else {
                if (hldr.mediaLayout != null)
                    hldr.mediaLayout.setVisibility(View.GONE);
                if (hldr.thumbnailImage != null)
                    hldr.thumbnailImage.setVisibility(View.VISIBLE);
                // set play visible if a media is present
                if (item.getMedia() != null) {
                    hldr.playLayout.setVisibility(View.VISIBLE);
                }
            }
            // END ***** LAYOUT SETUP *****
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // Runs outside any try block, so an exception from the counter binding is not caught in
        // this method.
        ContributionViewBinder.bindCounters(event.getEventData(), item, hldr, false);

        // BEGIN ***** MODERATOR SPECIFIC PART - BLOCK 1 *****
        // Show the share state label for handled contributions.
        try {
            if (hldr.statusLayout != null) {
                // Only handled contributions show the status layout and the share-state label.
                if (item.isHandled()) {
                    hldr.statusLayout.setVisibility(View.VISIBLE);

                    ConfigEventState partZone= null;
                    if (hldr.partageTimeText != null) {
                        hldr.partageTimeText.setVisibility(View.VISIBLE);

                        // Share state -1, and any value not listed, shows the "now" text in the
                        // accent colour. The values 100 to 800 look up the configured state by
                        // their string form, e.g. 300 uses getByValue("300").
                        switch (item.getShareState()) {
                            case -1:
                                hldr.partageTimeText.setText(R.string.now);
                                hldr.partageTimeText.setTextColor(activity.getResources().getColor(
                                        R.color.accent_material_dark));

                                break;
                            case 100:
                                partZone= EventConfigHolder.getInstance().getStates().getByValue("100");
                                break;
                            case 200:
                                partZone= EventConfigHolder.getInstance().getStates().getByValue("200");
                                break;
                            case 300:
                                partZone= EventConfigHolder.getInstance().getStates().getByValue("300");

                                break;
                            case 400:
                                partZone= EventConfigHolder.getInstance().getStates().getByValue("400");

                                break;
                            case 500:
                                partZone= EventConfigHolder.getInstance().getStates().getByValue("500");

                                break;
                            case 600:
                                partZone= EventConfigHolder.getInstance().getStates().getByValue("600");
                                break;

                            case 700:
                                partZone= EventConfigHolder.getInstance().getStates().getByValue("700");
                                break;
                            case 800:
                                partZone= EventConfigHolder.getInstance().getStates().getByValue("800");
                                break;

                            default:
                                hldr.partageTimeText.setText(R.string.now);
                                hldr.partageTimeText.setTextColor(activity.getResources().getColor(
                                        R.color.accent_material_dark));

                                break;
                        }
                        // A found state supplies its localised label and opaque colour; if the
                        // lookup returns null, the text and colour are left unchanged by this
                        // block.
                        if (partZone != null) {
                            hldr.partageTimeText.setText(ConfigItem.getLocalizedLabel(partZone));
                            hldr.partageTimeText.setTextColor(partZone.getOpaqueColor());
                        }
                    }
                } else {
                    // Unhandled contributions hide the status layout, and the time text becomes
                    // INVISIBLE rather than GONE.
                    hldr.statusLayout.setVisibility(View.GONE);
                    if (hldr.partageTimeText != null) {
                        hldr.partageTimeText.setVisibility(View.INVISIBLE);
                    }
                }
            }
            // The posted marker follows isPosted().
            if (hldr.postedImage != null) {
                if (item.isPosted()) {
                    hldr.postedImage.setVisibility(View.VISIBLE);
                } else {
                    hldr.postedImage.setVisibility(View.GONE);
                }
            }
            // The draft marker is shown only when getIs2BD() returns true.
            if (hldr.draftImage != null) {
                if (item.getIs2BD()) {
                    hldr.draftImage.setVisibility(View.VISIBLE);
                } else {
                    hldr.draftImage.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // END ***** MODERATOR SPECIFIC PART - BLOCK 1 *****
    }

    /**
     * Records the contribution and the position it was selected at; as an inner class, each
     * instance also refers to its adapter.
     */
    final class SelectedItem {
        public MediaContribution contribution;
        public int position;

        public SelectedItem(MediaContribution contribution, int position) {
            this.contribution = contribution;
            this.position = position;
        }
    }

    @Override
    public void onBindParentViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder holder, int parentPosition, final com.bignerdranch.expandablerecyclerview.Model.ParentListItem itemObj) {
        HeaderViewHolder hholder= (HeaderViewHolder) holder;
        ContributionGroup e= (ContributionGroup) itemObj;
        int alwaysExpanded= e.getChildItemList().size();
        String title= ((ContributionGroup) itemObj).getName();
        hholder.counter.setText("#" + String.valueOf(alwaysExpanded));
        hholder.title.setText(title);
    }

    @Override
    public com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder onCreateParentViewHolder(android.view.ViewGroup parentViewGroup) {
        // Inflated without a parent, so the layout root's XML layout params are not applied; the
        // holder is also stored as the view's tag.
        View view= inflater.inflate(R.layout.contribution_moderator_item_header, null);
        HeaderViewHolder holder= new HeaderViewHolder(view);
        view.setTag(holder);
        return holder;
    }

    @Override
    public com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder onCreateChildViewHolder(android.view.ViewGroup childViewGroup) {
        // Also inflated without a parent; unlike the header, no tag is set.
        View view= inflater.inflate(R.layout.contribution_card_view_item_moderator_medium_expand, null);
        ContributionViewHolder holder= new ContributionViewHolder(view);
        return holder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        if (viewHolder instanceof ContributionViewHolder) {
            ContributionViewBinder.recycleViews((ContributionViewHolder) viewHolder);
        }
    }

    /**
     * Holds the title, counter and expand arrow of a group row; the API level check runs once,
     * when the class initialises.
     */
    static final class HeaderViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder {
        public TextView title;
        public TextView counter;
        public ImageView expandArrow;
        private static final boolean rotationSupported;

        static {
            rotationSupported= Build.VERSION.SDK_INT >= 11;

        }

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title= (TextView) itemView.findViewById(R.id.titleTv);
            counter= (TextView) itemView.findViewById(R.id.counterTv);
            expandArrow= (ImageView) itemView.findViewById(R.id.expandArrow);
        }

        @Override @SuppressLint("NewApi")
        public void setExpanded(boolean isSticky) {
            super.setExpanded(isSticky);
            if (rotationSupported) {
                if (isSticky) expandArrow.setRotation(180f);
                else expandArrow.setRotation(0);
            }
        }

        @Override
        public void onExpansionToggled(boolean isStuck) {
            super.onExpansionToggled(isStuck);
            if (rotationSupported) {
                RotateAnimation arrowRotation= new RotateAnimation(180f, 0, Animation.RELATIVE_TO_SELF, .5f,
                        Animation.RELATIVE_TO_SELF, .5f);
                arrowRotation.setDuration(200L);
                arrowRotation.setFillAfter(true);
                expandArrow.startAnimation(arrowRotation);
            }
        }
    }

    /**
     * Colour priority is selected, then new, then the default transparent theme; nothing is done
     * when activity is null, and failures are logged without the stack trace.
     */
    private void applyCardColor(final ContributionViewHolder hldr, boolean selected, boolean isNew) {
        try {
            if (activity != null)
                if (selected) {
                    hldr.overlayLayout.setBackgroundColor(activity.getResources().getColor(R.color.primary_light_trans));
                } else if (isNew) {
                    hldr.overlayLayout.setBackgroundColor(
                            activity.getResources().getColor(R.color.partListTransOrange));
                } else {
                    hldr.overlayLayout.setBackgroundColor(
                            activity.getResources().getColor(R.color.appThemeTransparent));
                }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * A lookup under the key for this exact position; an entry stored under another position of
     * the same contribution does not count.
     */
    private boolean isSelected(MediaContribution item, int position) {
        // Selection is keyed by contribution id and list position.
        SelectedItem selected= selectedItems.get(selectionKey(item, position));
        return selected != null && selected.position == position;
    }

    /**
     * E.g. id "abc" at position 2 gives "abc__2", so the same contribution shown at two positions
     * gets two separate keys.
     */
    private static String selectionKey(MediaContribution contribution, int position) {
        return contribution.getId() + "__" + position;
    }

    /**
     * Only clears the flag: no rebind is triggered and the selected entries stay, so listeners
     * change on the next bind.
     */
    public void disableSelection() {
        this.selectionActive= false;
    }

    /**
     * Swaps in an empty map and rebinds all rows, so every card drops its selected colour and
     * check mark.
     */
    public void clearSelection() {
        this.selectedItems= new HashMap<String, SelectedItem>();
        notifyDataSetChanged();
    }

    /** Whether contribution selection is enabled (enables click-on-thumbnail-to-select). */
    public void setSelectionMode(boolean selectMode) {
        // Rebinds only when the value actually changes, avoiding a full refresh for a repeated
        // call.
        if (this.selectionMode != selectMode) {
            this.selectionMode= selectMode;
            notifyDataSetChanged();
        }
    }

    /**
     * Builds a new list in HashMap iteration order, not list order, with one entry per key, so a
     * contribution selected at two positions appears twice.
     */
    public ArrayList<MediaContribution> getSelectedContributions() {
        ArrayList<MediaContribution> selectedContribs= new ArrayList<MediaContribution>();
        for (SelectedItem selected : selectedItems.values()) {
            selectedContribs.add(selected.contribution);
        }
        return selectedContribs;
    }

    /**
     * With an email, the view is cleared and given the default avatar before AvatarLoader starts,
     * so a recycled view never shows an earlier image; without an email, only the default is set.
     */
    private static void loadAvatar(final ImageView view, final MediaContribution contribution) {
        String email= contribution.getCreatorMail();
        if (email != null) {
            // Clears the thumbnail to prevent recycling populated with another image.
            UiHelper.clearImage(view);
            // Sets default image if image loading fails.
            view.setImageResource(R.drawable.avatar_);
            // Loads the image if defined or leaves default.
            AvatarLoader.load(email, view);
        } else {
            view.setImageResource(R.drawable.avatar_);
        }
    }
}
