/*
 * Shows one contribution thread: the root of the opened contribution as the main card, with its
 * replies as cards below that expand into nested replies up to seven levels deep. onCreate reads
 * the intent extras and resolves the root. It records which ancestors of the opened contribution
 * must start expanded, then renders through populateChildren. That method rebuilds the whole tree
 * whenever a contribution is created or selected, or when the DatabaseManager observer reports a
 * change. Expanded items are remembered by their position path, and the main input bar gives way
 * whenever an item's own input bar opens.
 */
package com.alnomex.evgenie.contribution.view;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rey.material.widget.FloatingActionButton;
import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.animation.ActivityTransitions;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventPermissions;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.contribution.share.MediaShareHelper;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.ContributionAction;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.notification.NotificationRepository;
import com.alnomex.evgenie.observerevent.ContributionObserverEvent;
import com.alnomex.evgenie.task.BackgroundTask;
import com.alnomex.evgenie.utils.UiHelper;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContributionDetailMaterialActivity extends EvAppCompatActivity implements ContributionCallback, Observer {
   static final Logger LOG = LoggerFactory.getLogger(ContributionDetailMaterialActivity.class);
   /**
    * Resolved once from the application context when the class loads, so that context must exist
    * before this activity class is first used.
    */
   private static final int childMarginLeft = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.child_contribution_margin_left);
   private static final float cardMarginLeftRight = EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.contribution_cardview_margin_leftright);
   /**
    * Default state bar color passed when binding nested items; the main card is bound with null
    * instead.
    */
   private static final Integer stateBarDefaultColor = EvgenieApplication.getAppContext().getResources().getColor(R.color.contribution_state_bar_default_color);
   /**
    * Whether the main input bar was last shown; saved in onSaveInstanceState and reapplied at the
    * end of onCreate.
    */
   private boolean inputLayoutVisible;
   ContributionDetailsScrollView scrollView;
   private String contributionId;
   private String visitId;
   private MediaContribution contribution;
   private MediaContribution rootContribution;
   private ContributionAction action;
   private ContributionViewHolder viewHolder;
   private View layoutData;
   private JCVideoPlayerStandard videoPlayer;
   private ImageView mediaImage;
   private LinearLayout childContributionsLayout;
   private ActivityTransitions transitionHelper;
   private Handler handler;
   private boolean lockContribCreation;
   private boolean highlightSelected;
   private EvEvent event;
   private Boolean handleNewOrNot;
   /**
    * Notification ids keyed by contribution id: an id with an entry is drawn as new, one without
    * as viewed. Filled only when handleNewOrNot is set, otherwise empty so every lookup returns
    * null.
    */
   private Map<String, List<Long>> newContributionIds;
   /**
    * Used as a set (key equals value) of contribution ids rendered while handleNewOrNot is set;
    * finish dismisses the notifications stored for these ids.
    */
   private Map<String, String> pendingIds;

   /**
    * Input bars of expanded items that are currently shown; when a collapse empties it, the main
    * input bar slides back in.
    */
   List<View> expandedViews = new ArrayList<View>();
   FloatingActionButton floatButton;

   /**
    * Paths of items the user expanded; only key presence matters. Keys are positional, so after a
    * rebuild the same positions reopen whatever contribution now sits there.
    */
   private Map<ContributionPath, Boolean> visibleLevels = new HashMap<ContributionDetailMaterialActivity.ContributionPath, Boolean>();
   /**
    * Joins path indices in ContributionPath.toString, e.g. [2, 0, 3] becomes "2|0|3".
    */
   private String levelSeparator = "|";

   /**
    * Used as a set of ids whose replies are expanded on first render, so the opened contribution's
    * branch is shown; filled by buildParentChain.
    */
   private Map<String, String> childIds = new HashMap<String, String>();

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.contribution_detail_activity);
      transitionHelper = new ActivityTransitions();
      ActivityTransitions.slideInFromRight(this);

      handler = new Handler();

      pendingIds = new HashMap<String, String>();
      // getExtras() must be non-null here, since every value below is read from it.
      lockContribCreation = getIntent().getExtras().getBoolean("com.alnomex.evgenie.contribution.view.EXTRA_LOCK_CONTRIB_CREATION", false);
      contributionId = getIntent().getExtras().getString("com.alnomex.evgenie.contribution.view.EXTRA_CONTRIBUTION_ID");
      visitId = getIntent().getExtras().getString("com.alnomex.evgenie.EXTRA_VISIT_ID");
      handleNewOrNot = getIntent().getExtras().getBoolean("com.alnomex.evgenie.EXTRA_HANDLE_NEW_OR_NOT", false);
      highlightSelected = getIntent().getExtras().getBoolean("com.alnomex.evgenie.contribution.view.EXTRA_HIGHLIGHT_SELECTED_CONTRIB", false);
      if(handleNewOrNot)
         newContributionIds = NotificationRepository.getNotificationIdsByExtraData();
      else
         newContributionIds = new HashMap<String, List<Long>>();

      // The screen always shows the thread root; the opened contribution is only highlighted and
      // used to decide which branches open. If no root is found, the contribution itself is
      // treated as the root.
      contribution = ContributionFactory.findContribution(contributionId);
      rootContribution = ContributionFactory.findRootContribution(contribution);
      if(rootContribution == null) rootContribution = contribution;
      event = EventController2.findEvent(visitId);
      // Looks up the user's existing action record for the root. When none exists,
      // a new one is created for the root, marked seen and not liked, and saved at once.
      ContributionAction existing = DataAccess.getInstance().createContributionAction(rootContribution.getId(), AccountFacade.getActiveEmails());
      if(existing == null || existing.getId() == null)
      {
         action = ContributionAction.create(rootContribution);
         action.setLike(false);
         action.setSeen(true);
         DataAccess.getInstance().saveContributionAction(action);
      }
      else
         action = existing;

      // Must run before initChildViews, because rendering consults childIds to decide which
      // replies open.
      buildParentChain();

      floatButton = (FloatingActionButton)findViewById(R.id.float_button);
      // The button is offered only when creation is not locked and the event allows editing.
      // Tapping it collapses the input bars of expanded items and brings the main bar in.
      if(lockContribCreation == false && EventPermissions.canEditEvent(event))
      {
         floatButton.setVisibility(View.VISIBLE);
         floatButton.setOnClickListener(new View.OnClickListener()
         {

            @Override
            public void onClick(View v)
            {
               ContributionDetailMaterialActivity.this.hideExpandedViews();
               ContributionDetailMaterialActivity.this.animateInputLayout(true);
            }
         });
      }
      else
      {
         floatButton.setVisibility(View.GONE);
      }

      Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(mToolbar);
      ActionBar actionBar = getSupportActionBar();

      try
      {
         assert actionBar != null;
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.show();

         actionBar.setTitle(getResources().getString(R.string.contribution_details));
         actionBar.setSubtitle("");
      }
      catch(Exception e)
      {

      }
      // Tapping the toolbar title closes the screen the same way as the back button.
      TextView titleView = UiHelper.getToolbarTitleView(mToolbar);
      if(titleView != null)
      {
         titleView.setOnClickListener(new View.OnClickListener()
         {

            @Override
            public void onClick(View v)
            {
               closeWithTransition();
            }
         });
      }
      final View rootView = findViewById(R.id.rootView);

      //find the main contribution view
      layoutData = (View) findViewById(R.id.layoutData);
      mediaImage = (ImageView) layoutData.findViewById(R.id.mediaImg);
      videoPlayer = (JCVideoPlayerStandard) layoutData.findViewById(R.id.videoPlayer);

      viewHolder = new ContributionViewHolder(layoutData);
      viewHolder.inputLayout = rootView.findViewWithTag("inputLayout");

      // The main card is bound with the root, not the opened contribution, and with no state bar
      // color.
      ContributionViewBinder.bindContribution(this, (event != null) ? event.getEventData() : null, rootContribution, viewHolder, null, lockContribCreation, false);
      if(viewHolder.contentLayout != null)
      {
         // With new-item handling, the root gets the viewed border when no notification ids are
         // stored for it; without handling it always gets the new border.
         if(handleNewOrNot)
         {
            if(newContributionIds.get(rootContribution.getId()) == null)
               viewHolder.contentLayout.setBackgroundResource(R.drawable.contribution_item_viewed_border);
            else
               viewHolder.contentLayout.setBackgroundResource(R.drawable.contribution_item_new_border);
         }
         else
            viewHolder.contentLayout.setBackgroundResource(R.drawable.contribution_item_new_border);
      }

      // Also looks up scrollView, which the touch listener below depends on, so this call must
      // come before it.
      initChildViews();

      if(lockContribCreation)
         viewHolder.inputLayout.setVisibility(View.GONE);
      else
      {
         // Any contribution created from the main bar rebuilds the whole reply tree.
         ContributionViewBinder.bindInputBar(this, event, rootContribution, viewHolder, viewHolder.inputLayout, new ContributionViewBinder.ContributionCreatedListener()
         {
            @Override
            public void onContributionCreated(MediaContribution createdContribution)
            {
               populateChildren();
            }
         }, true);

         viewHolder.inputLayout.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               // On focus, scrolls so the input bar's top edge sits at the top of the scroll view,
               // but only once the bar has been laid out (top greater than zero).
               if(hasFocus && scrollView != null && scrollView.getChildCount() > 0 && rootView != null)
               {
                  if(viewHolder.inputLayout != null && viewHolder.inputLayout.getTop() > 0)
                     scrollView.scrollTo((int) rootView.getX(), (int) viewHolder.inputLayout.getTop());
               }

            }
         });
      }

      if(viewHolder.videoPlayer != null)
      {
         rootContribution.isVideo();
      }

      if(EventPermissions.canEditEvent(event))
      {
         // Each finished touch toggles the main input bar: it slides in when it is off screen and
         // out when it is on screen. The toggle is posted so it runs after the touch is handled,
         // and returning false leaves scrolling to the scroll view.
         scrollView.setOnTouchListener(new View.OnTouchListener()
         {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
               if(event.getAction() == MotionEvent.ACTION_UP)
                  handler.post(new Runnable()
                  {

                     @Override
                     public void run()
                     {
                        if(viewHolder.inputLayout != null)
                        {
                           if(!isViewVisible(viewHolder.inputLayout))
                              ContributionDetailMaterialActivity.this.animateInputLayout(true);
                           else
                              ContributionDetailMaterialActivity.this.animateInputLayout(false);
                        }

                     }
                  });

               return false;
            }
         });

         // Posted so it runs after the current message. If the first shown expanded item bar is
         // off screen, the main bar is brought in. Only that first shown view is checked.
         handler.post(new Runnable()
         {

            @Override
            public void run()
            {
               int size = ContributionDetailMaterialActivity.this.expandedViews.size();
               for(int i = 0; i < size; i++)
               {
                  View view = ContributionDetailMaterialActivity.this.expandedViews.get(i);
                  if(view.getVisibility() == View.VISIBLE)
                  {
                     if(ContributionDetailMaterialActivity.this.isViewVisible(view) == false) ContributionDetailMaterialActivity.this.animateInputLayout(true);
                     break;

                  }
               }

            }


         });
      }

      rootContribution.getId().equals(contribution.getId());


      // Registers for database change events; onDestroy removes the registration.
      DatabaseManager.getInstance().addObserver(this);


      // On recreation, the saved value overrides whatever populateChildren set, and the bar is
      // slid in again if it was visible.
      if(savedInstanceState != null) inputLayoutVisible = savedInstanceState.getBoolean("com.alnomex.evgenie.KEY_INPUT_LAYOUT_VISIBLE", false);

      if(inputLayoutVisible) animateInputLayout(true);
   }

   /**
    * Walks parent ids from the opened contribution up to the root, adding each ancestor (but not
    * the opened contribution itself) to childIds. The walk also stops on a missing parent id or
    * after eleven steps. The node where it stopped is then added, along with every contribution in
    * the map that ContributionFactory.mapContributions returns for that node and the root. Any
    * exception is logged and leaves childIds partly filled.
    */
   private void buildParentChain()
   {
      try
      {
         childIds.clear();
         // Opening the root itself needs no branch opened.
         if(rootContribution.getId().equals(contribution.getId())) return;
         MediaContribution child = contribution;
         int count = 0;
         while(child != null && !child.getId().equals(rootContribution.getId()))
         {
            if(!child.getId().equals(contribution.getId())) childIds.put(child.getId(), child.getId());

            String parentId = child.getParentId();
            if(parentId == null) break;
            child = ContributionFactory.findContribution(parentId);
            // count is tested before it increments, so the loop breaks on its eleventh pass, when
            // count is 10.
            if(count++ > 9) break;
         }

         childIds.put(child.getId(), child.getId());

         Map<String, MediaContribution> contributions = ContributionFactory.mapContributions(child, rootContribution);
         for(MediaContribution cContrib : contributions.values())
         {
            childIds.put(cContrib.getId(), cContrib.getId());
         }
      }
      catch(Exception e)
      {
         LOG.error(e.getMessage(), e);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.menu_contribution_detail, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // The up arrow (android.R.id.home) closes with the same transition as back; all other items
      // go to the superclass.
      boolean result = false;
      int id = item.getItemId();

      switch(id)
      {
         case android.R.id.home:
            closeWithTransition();
            result = true;
            break;
         default:
            result = super.onOptionsItemSelected(item);
            break;
      }

      return result;
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      outState.putBoolean("com.alnomex.evgenie.KEY_INPUT_LAYOUT_VISIBLE", inputLayoutVisible);
      super.onSaveInstanceState(outState);
   }

   @Override
   public void finish()
   {
      // The activity finishes first; the notification dismissal then runs on a BackgroundTask
      // rather than on the calling thread.
      super.finish();

      final List<String> keys = new ArrayList<String>(pendingIds.keySet());
      pendingIds.clear();
      new BackgroundTask()
      {
         @Override
         public void run()
         {
            try
            {
               // For each rendered contribution id, every notification id stored for it is
               // dismissed; ids without stored notifications are skipped. The ids are copied and
               // pendingIds is cleared before the task starts, so a second pass dismisses nothing.
               Iterator<String> itr = keys.iterator();
               while(itr.hasNext())
               {
                  String key = itr.next();
                  List<Long> ids = newContributionIds.get(key);
                  if(ids != null)
                  {
                     int size = ids.size();
                     for(int i = 0; i < size; i++) DataAccess.getInstance().dismissEventNotification(ids.get(i));
                  }
               }
            }
            catch(Exception e)
            {
               LOG.error(e.getMessage(), e);
            }

         }
      }.execute();
   }

   /**
    * Slides the main input bar in (translationY 0) or down by its own height, and swaps it with
    * the floating button. The button hides at once on show and reappears only when the hide
    * animation ends, at which point the bar becomes GONE. Does nothing when creation is locked, so
    * inputLayoutVisible then keeps its old value.
    */
   private void animateInputLayout(final boolean show)
   {
      if(lockContribCreation == false)
      {

         inputLayoutVisible = show;
         if(show)
         {
            floatButton.setLineMorphingState(1, true);
            viewHolder.inputLayout.setVisibility(View.VISIBLE);
            // animate() returns the same animator the hide path uses, so its listener is reset
            // here. Otherwise the hide listener would set the bar GONE when this show animation
            // ends.
            viewHolder.inputLayout.animate().translationY(0).setInterpolator(new AccelerateInterpolator(2)).setListener(null);
            floatButton.setVisibility(View.GONE);
         }
         else
         {
            floatButton.setLineMorphingState(0, true);
            viewHolder.inputLayout.animate().translationY(viewHolder.inputLayout.getHeight()).setInterpolator(new AccelerateInterpolator(2)).setListener(new Animator.AnimatorListener()
            {
               @Override
               public void onAnimationStart(Animator animation)
               {

               }

               @Override
               public void onAnimationEnd(Animator animation)
               {
                  viewHolder.inputLayout.setVisibility(View.GONE);
                  floatButton.setVisibility(View.VISIBLE);
               }

               @Override
               public void onAnimationCancel(Animator animation)
               {

               }

               @Override
               public void onAnimationRepeat(Animator animation)
               {

               }
            });
         }
      }

   }

   /**
    * Reports whether any part of the view is currently drawn on screen, using getLocalVisibleRect.
    * Any exception is logged and counts as not visible.
    */
   final boolean isViewVisible(View view)
   {
      boolean result = false;
      try
      {
         Rect scrollBounds = new Rect();
         scrollView.getHitRect(scrollBounds);
         result = view.getLocalVisibleRect(scrollBounds);
      }
      catch(Exception e)
      {
         LOG.error(e.getMessage(), e);
      }
      return result;
   }

   // Hides the input layouts of expanded child items and forgets them
   private void hideExpandedViews()
   {
      // Only the item input bars are hidden; their expanded reply lists and the entries in
      // visibleLevels stay as they are.
      synchronized(expandedViews)
      {
         for(View view : expandedViews)
         {
            view.setVisibility(View.GONE);
         }
         expandedViews.clear();
      }
   }

   private void initChildViews()
   {
      // Views are looked up once and kept, so repeated calls, such as from onActivityResult, only
      // repopulate.
      if(childContributionsLayout == null) childContributionsLayout = (LinearLayout) findViewById(R.id.childContributionsLayout);
      if(scrollView == null) scrollView = (ContributionDetailsScrollView) findViewById(R.id.scrollView);

      populateChildren();
   }

   /**
    * Rebuilds the reply tree from scratch. It clears the list and renders each direct reply of the
    * root as a card at positions 0, 1, 2 in set iteration order, reopening branches from childIds
    * and visibleLevels. It ends with a fixed-height empty view. It also slides the main input bar
    * in whenever the event is editable, so every rebuild returns to the main bar.
    */
   final void populateChildren()
   {
      if(viewHolder.inputLayout != null)
      {
         if(EventPermissions.canEditEvent(event))
            animateInputLayout(true);
      }

      childContributionsLayout.removeAllViews();
      Set<MediaContribution> children = DataAccess.getInstance().getMediaContributionsFor(rootContribution);

      int count = 0;

      // Only logs the remembered expanded paths; rendering reads them through isLevelVisible.
      Iterator<ContributionPath> itr = visibleLevels.keySet().iterator();
      while(itr.hasNext())
      {
         ContributionPath path = itr.next();
         LOG.error("#################visible level:" + path);
      }
      for(MediaContribution child : children)
      {
         addTopLevelContribution(count++, child);
      }
      // Empty spacer view at the bottom of the list
      int height = (int) getResources().getDimension(R.dimen.contribution_empty_height);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
         LinearLayout.LayoutParams.MATCH_PARENT,
         height);
      View emptyView = new View(this);
      childContributionsLayout.addView(emptyView, layoutParams);
   }

   /**
    * A path counts as open when it was expanded itself or any descendant was. For "2|1", the keys
    * "2|1" and "2|1|3" match, but "2|10" does not, because the separator is appended before the
    * prefix test.
    */
   private boolean isLevelVisible(ContributionPath path)
   {
      boolean result = false;
      String levelPath = path.toString();
      Iterator<ContributionPath> iterator = visibleLevels.keySet().iterator();
      while(iterator.hasNext())
      {
         ContributionPath vPath = iterator.next();
         String visiblePath = vPath.toString();
         if(visiblePath.equals(levelPath) || visiblePath.startsWith(levelPath + levelSeparator))
         {
            result = true;
            break;
         }

      }

      return result;
   }

   /**
    * Renders one direct reply of the root inside a card at path [count] and colors the card. When
    * the reply lies on the opened branch or an open path, it also renders the reply's own replies
    * at paths [count, 0], [count, 1], and so on.
    */
   private void addTopLevelContribution(int count, MediaContribution contribution)
   {
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      ContributionPath path = new ContributionPath(new Integer[]{count});
      View itemView = createItemView(contribution, path);
      itemView.setTag(path);
      LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      CardView wrapperCard = (CardView) inflater.inflate(R.layout.contribution_child_card_layout, null);
      if(handleNewOrNot) pendingIds.put(contribution.getId(), contribution.getId());

      // The selected contribution's color wins when highlighting is on. Otherwise, with new-item
      // handling, the card is viewed-colored when no notification ids are stored for it and white
      // when some are. With neither, the layout's own color stays.
      if(highlightSelected && this.contribution != null && contribution.getId().equals(this.contribution.getId()))
         wrapperCard.setCardBackgroundColor(getResources().getColor(R.color.contribution_selected_color));
      else if(handleNewOrNot)
      {
         if(newContributionIds.get(contribution.getId()) == null)
            wrapperCard.setCardBackgroundColor(getResources().getColor(R.color.contribution_background_viewed));
         else
            wrapperCard.setCardBackgroundColor(getResources().getColor(R.color.white));
      }
      LinearLayout wrappedLayout = (LinearLayout) wrapperCard.findViewById(R.id.layoutContent);
      wrappedLayout.addView(itemView, itemLayoutParams);
      LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      cardLayoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.contribution_detail_item_bottom_margin);
      childContributionsLayout.addView(wrapperCard, cardLayoutParams);

      // Children are added here without a depth check, since paths at this level are only two
      // indices long.
      if(childIds.get(contribution.getId()) != null || isLevelVisible(path))
      {
         Set<MediaContribution> children = DataAccess.getInstance().getMediaContributionsFor(contribution);

         LinearLayout childLayout = (LinearLayout) itemView.findViewById(R.id.layoutChildren);
         childLayout.setVisibility(View.VISIBLE);

         int count1 = 0;
         for(MediaContribution child : children)
         {
            addNestedContribution(new ContributionPath(new Integer[]{count, count1++}), child, childLayout);
         }
      }
   }

   /**
    * Adds one reply at the given path to parent and colors its data area like a top-level card.
    * While the branch is open, it recurses into the reply's own replies. Paths longer than seven
    * indices are not rendered, which ends the recursion.
    */
   private void addNestedContribution(ContributionPath path, MediaContribution contribution, LinearLayout parent)
   {
      // For example, [1, 0, 2, 0, 0, 0, 0] (seven indices) is drawn, while any eighth level is
      // dropped.
      if(path.getLevelPath().length > 7) return;
      // Making the parent visible here is what opens a reply list as soon as its first child is
      // added.
      parent.setVisibility(View.VISIBLE);

      View itemView = createItemView(contribution, path);
      itemView.setTag(path);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      parent.addView(itemView, params);

      View layoutData = itemView.findViewById(R.id.layoutData);
      if(layoutData != null)
      {
         if(highlightSelected && this.contribution != null && contribution.getId().equals(this.contribution.getId()))
            layoutData.setBackgroundColor(getResources().getColor(R.color.contribution_selected_color));
         else
         {
            if(handleNewOrNot)
            {
               if(newContributionIds.get(contribution.getId()) == null)
                  layoutData.setBackgroundResource(R.color.contribution_background_viewed);
               else
                  layoutData.setBackgroundResource(R.color.white);
            }
         }
      }

      if(childIds.get(contribution.getId()) != null || isLevelVisible(path))
      {


         LinearLayout childLayout = (LinearLayout) itemView.findViewById(R.id.layoutChildren);
         Set<MediaContribution> children = DataAccess.getInstance().getMediaContributionsFor(contribution);
         int childCount = 0;
         for(MediaContribution child : children)
         {
            // Child path is this path plus the child's position: [1, 0] with its second child
            // gives [1, 0, 1].
            Integer[] values = new Integer[path.getLevelPath().length + 1];
            System.arraycopy(path.getLevelPath(), 0, values, 0, path.getLevelPath().length);
            values[path.getLevelPath().length] = childCount++;

            addNestedContribution(new ContributionPath(values), child, childLayout);
         }

         // An exactly matching expanded path also forces this item's list visible when it has
         // replies.
         if(visibleLevels.get(path) != null && children.size() > 0)
         {
            parent.setVisibility(View.VISIBLE);
            childLayout.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Inflates and binds one reply item, records it for notification dismissal, and wires its reply
    * toggle and its own input bar. Items at depth seven or more get an invisible toggle, which
    * matches the depth limit in addNestedContribution.
    */
   private View createItemView(final MediaContribution contribution, final ContributionPath path)
   {
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View itemView = inflater.inflate(R.layout.contribution_sub_item_expand, null);


      final ContributionViewHolder holder = new ContributionViewHolder(itemView);
      ContributionViewBinder.bindContribution(this, (event != null) ? event.getEventData() : null, contribution, holder, stateBarDefaultColor, lockContribCreation, false);
      if(handleNewOrNot) pendingIds.put(contribution.getId(), contribution.getId());
      View layoutReplay = itemView.findViewById(R.id.layoutReplay);

      if(layoutReplay != null)
      {
         if(path.getLevelPath().length >= 7)
            layoutReplay.setVisibility(View.INVISIBLE);
         else
         {
            layoutReplay.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  // The toggle checks the reply list's visibility at click time: visible means
                  // collapse, otherwise expand.
                  if(holder.childrenLayout != null)
                  {
                     if(holder.childrenLayout.getVisibility() == View.VISIBLE)
                     {
                        // The path is read from the tag at click time, because callers set it on
                        // the item view only after createItemView returns.
                        Object tag = holder.rootView.getTag();
                        if(tag instanceof ContributionPath)
                        {
                           ContributionPath path = (ContributionPath) tag;
                           synchronized(visibleLevels)
                           {
                              try
                              {
                                 // Removes this path and every descendant path, e.g. collapsing
                                 // "1|0" also forgets "1|0|2", so reopening starts with the
                                 // subtree closed. The keys are copied first, because removing
                                 // entries while iterating the live key set would throw
                                 // ConcurrentModificationException.
                                 visibleLevels.remove(path);
                                 String selected = path.toString();

                                 List<ContributionPath> paths = new ArrayList<ContributionPath>(visibleLevels.keySet());
                                 Iterator<ContributionPath> iterator = paths.iterator();
                                 while(iterator.hasNext())
                                 {
                                    ContributionPath vPath = iterator.next();
                                    String visiblePath = vPath.toString();
                                    if(visiblePath.equals(selected) || visiblePath.startsWith(selected + levelSeparator)) visibleLevels.remove(vPath);
                                 }
                              }
                              catch(Exception e)
                              {
                                 LOG.error(e.getMessage(), e);
                              }
                           }
                        }
                        LOG.error("#########Show children of level " + tag.toString());
                        holder.childrenLayout.setVisibility(View.GONE);
                        if(holder.inputLayout != null)
                        {
                           holder.inputLayout.setVisibility(View.GONE);
                           expandedViews.remove(holder.inputLayout);
                        }
                        // When the last expanded item bar closes and the event is editable, the
                        // main input bar comes back.
                        if(EventPermissions.canEditEvent(event))
                        {
                           if(expandedViews.size() == 0)
                           {
                              if(viewHolder.inputLayout != null)
                              {
                                 ContributionDetailMaterialActivity.this.animateInputLayout(true);
                              }
                           }
                        }
                     }
                     else
                     {
                        Object tag = holder.rootView.getTag();
                        if(tag instanceof ContributionPath)
                        {
                           // Expanding reloads the replies from DataAccess each time, then
                           // remembers the path so later full rebuilds reopen it.
                           holder.childrenLayout.removeAllViews();
                           Set<MediaContribution> children = DataAccess.getInstance().getMediaContributionsFor(contribution);

                           int childCount = 0;
                           for(MediaContribution child : children)
                           {
                              Integer[] values = new Integer[((ContributionPath) tag).getLevelPath().length + 1];
                              System.arraycopy(((ContributionPath) tag).getLevelPath(), 0, values, 0, ((ContributionPath) tag).getLevelPath().length);
                              values[((ContributionPath) tag).getLevelPath().length] = childCount++;
                              addNestedContribution(new ContributionPath(values), child, holder.childrenLayout);
                           }

                           visibleLevels.put((ContributionPath) tag, true);
                        }


                        holder.childrenLayout.setVisibility(View.VISIBLE);
                        // Opening an item with creation allowed shows its own input bar, tracks it
                        // in expandedViews, and slides the main bar away.
                        if(lockContribCreation == false)
                        {
                           if(EventPermissions.canEditEvent(event))
                           {
                              if(holder.inputLayout != null)
                              {
                                 holder.inputLayout.setVisibility(View.VISIBLE);
                                 expandedViews.add(holder.inputLayout);
                              }
                              if(viewHolder.inputLayout != null)
                              {
                                 ContributionDetailMaterialActivity.this.animateInputLayout(false);
                              }
                           }
                        }
                     }
                  }
               }
            });
         }
      }

      if(holder.inputLayout != null)
      {
         // A contribution created from an item's bar rebuilds the whole tree; expanded branches
         // reopen through visibleLevels.
         ContributionViewBinder.bindInputBar(this, event, contribution, holder, holder.inputLayout, new ContributionViewBinder.ContributionCreatedListener()
         {
            @Override
            public void onContributionCreated(MediaContribution createdContribution)
            {
               populateChildren();
            }
         }, true);
      }
      return itemView;
   }

   @Override
   public void onBackPressed()
   {
      closeWithTransition();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Errors from the player call are logged so the pause still completes.
      try
      {
         JCVideoPlayer.releaseAllVideos();
      }
      catch(Exception e)
      {
         LOG.error(e.getMessage(), e);
      }
   }

   /**
    * Finishes first, then applies the left slide transition and clears the images held by the main
    * card. Failures are logged, but the activity is finished regardless, since finish() runs
    * before the try.
    */
   final void closeWithTransition()
   {
      finish();

      try
      {
         if(transitionHelper != null)
         {
            ActivityTransitions.slideInFromLeft(this);

         }

         UiHelper.clearImage(mediaImage);
         if(videoPlayer != null) UiHelper.clearImage(videoPlayer.thumbImageView);
      }
      catch(Exception e)
      {
         LOG.error("ContributionDetailMaterialActivity.animateTransition(): " + e.getMessage(), e);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Request code 1500 flushes share storage; request code 30 rebuilds the tree and rebinds the
      // root's counters.
      if(requestCode == 1500) MediaShareHelper.flushStorage();

      if(requestCode == 30)
      {
         initChildViews();
         ContributionViewBinder.bindCounters((event != null) ? event.getEventData() : null, rootContribution, viewHolder, false);
      }
      super.onActivityResult(requestCode, resultCode, data);
   }


   @Override
   protected void onStop()
   {
      super.onStop();
   }

   /**
    * Called by the DatabaseManager observable. Only events for the root's event id trigger a
    * rebuild. The rebuild is posted to the handler created in onCreate, so populateChildren runs
    * on the UI thread.
    */
   @Override
   public void update(Observable observable, Object data)
   {
      if(data instanceof ContributionObserverEvent)
      {
         ContributionObserverEvent cObEvent = (ContributionObserverEvent) data;
         if(rootContribution.getEventId().equals(cObEvent.getEventId()))
            handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  populateChildren();
               }
            });
      }
   }

   /**
    * Unregisters from DatabaseManager so the activity stops receiving updates. super.onDestroy
    * sits in finally, so it runs even when cleanup throws.
    */
   @Override
   public void onDestroy()
   {
      try
      {
         DatabaseManager.getInstance().deleteObserver(this);
         try
         {
            MediaShareHelper.flushStorage();
         }
         catch(Exception e)
         {
            LOG.error(e.getMessage(), e);
         }
         System.gc();
      }
      catch(Exception e)
      {
         LOG.error(e.getMessage());
      }
      finally
      {
         super.onDestroy();
      }
   }

   /**
    * Selecting the contribution this screen was opened for closes it; any other selection rebuilds
    * the tree.
    */
   @Override
   public void onContributionSelected(MediaContribution contribution)
   {
      try
      {
         if(contribution.getId().equals(contributionId))
            closeWithTransition();
         else
            populateChildren();

      }
      catch(Exception e)
      {
         LOG.error(e.getMessage(), e);
      }
   }

   /**
    * Identifies an item by its position indices from the top level, e.g. [2, 0, 3] is the fourth
    * reply of the first reply of the third top-level reply. As an inner class, it reads
    * levelSeparator from the enclosing activity.
    */
   final class ContributionPath
   {
      private Integer[] levelPath;

      public ContributionPath(Integer[] path)
      {
         levelPath = path;
      }

      /**
       * Equal when the lengths match and each index is equal. hashCode uses toString, which is
       * identical for equal arrays, so equals and hashCode agree as HashMap keys require.
       */
      @Override
      public final boolean equals(Object another)
      {
         boolean result = false;
         if(another != null && another instanceof ContributionPath)
         {
            ContributionPath dummy = (ContributionPath) another;
            if(levelPath.length == dummy.levelPath.length)
            {
               result = true;
               for(int i = 0; i < levelPath.length; i++)
               {
                  if(!levelPath[i].equals(dummy.levelPath[i]))
                  {
                     result = false;
                     break;
                  }
               }
            }
         }
         return result;
      }

      @Override
      public final int hashCode()
      {
         return toString().hashCode();
      }

      /**
       * Returns the array itself; callers copy it into a new array before adding an index, so
       * stored paths are left unchanged.
       */
      public final Integer[] getLevelPath()
      {
         return levelPath;
      }

      @Override
      public final String toString()
      {
         StringBuilder sb = new StringBuilder();
         for(int i = 0; i < levelPath.length; i++)
         {
            if(i > 0)
               sb.append(levelSeparator);
            sb.append(levelPath[i]);
         }
         return sb.toString();
      }
   }
}
