/*
 * Shows one event's media contributions in a RecyclerView, choosing which contributions to load
 * from a filter type carried in the launch intent. The static start methods build that intent
 * through launch, onCreate reads it back, and loadContributions turns the filter type and relative
 * state into the list that createAdapter wraps in a fresh ContributionAdapter. The activity
 * observes DatabaseManager, and a change to contributions of this event reloads the list and
 * rebuilds the adapter on the UI thread through refreshList. Users who can view the event get an
 * input bar, toggled by the floating button, whose new contributions are appended to the list and
 * scrolled into view.
 */
package com.alnomex.evgenie.contribution.view;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.FloatingActionButton;
import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventPermissions;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.contribution.share.MediaShareHelper;
import com.alnomex.evgenie.contribution.media.ThumbnailCache;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.observerevent.ContributionObserverEvent;
import com.alnomex.evgenie.sync.ServerTimeFacade;
import com.alnomex.evgenie.task.BackgroundTask;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.UiHelper;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the media contributions of an event, optionally filtered by share state
 * or restricted to the posted ones, and lets the user add new contributions.
 */
public class ContributionsListMaterialActivity extends EvAppCompatActivity implements ContributionCallback, Observer {
	
	private static final Logger logger = LoggerFactory.getLogger(ContributionsListMaterialActivity.class);
	
	/**
	 * Request code for the moderation screen; when its result arrives the list is reloaded and a
	 * new adapter built.
	 */
	private static final int REQUEST_CODE_MODERATION = 10;
	/**
	 * A result with this request code only flushes the MediaShareHelper storage.
	 */
	private static final int REQUEST_CODE_SHARE_MULTIPLE = 1500;
	
	/**
	 * Intent extra key for the filter type; launch always writes it and onCreate falls back to 1,
	 * FILTER_TYPE_STATE, when it is absent.
	 */
	private static final String EXTRA_FILTER = "com.alnomex.evgenie.EXTRA_FILTER";
	
	/**
	 * Id of the shown event, used to find the event, to query its contributions and to match
	 * incoming observer events.
	 */
	private String visitId;

	private EvEvent event;
	/**
	 * Replaced, never edited in place, on each reload, so a new adapter has to be created before
	 * the list shows the new data.
	 */
	private List<MediaContribution> contributions;
	private View rootView;
	/**
	 * Written by animateInputLayout and saved in the instance state so a recreated activity
	 * reopens the bar.
	 */
	private boolean inputLayoutVisible;
	
	ContributionAdapter adapter;
	RecyclerView recyclerView;
	
	private ViewGroup outcomeLayout;
	private TextView outcomeDateView;
	private TextView outcomeTitleView;
	
	// filter chosen in the filter dialog, applied on OK
	int pendingFilter;
	private Handler handler;
    /**
     * Reset to 0 by refreshList on every reload.
     */
    private int pageIndex = 0;
	
	/** Share state that the relative filters compare against */
	private int relativeState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contribution_activity_material_layout);
		
		// The intent must carry extras; launch always puts the event id and the filter type into
		// them.
		visitId = getIntent().getExtras().getString("com.alnomex.evgenie.EXTRA_VISIT_ID");	
		filterType = getIntent().getExtras().getInt(EXTRA_FILTER, 1);
		// Defaults to 0 when absent, and only the two relative filter types read it.
		relativeState = getIntent().getExtras().getInt("com.alnomex.evgenie.EXTRA_RELATIVE_STATE");

		event = EventController2.findEvent(visitId);
		// An unknown event ends the activity before any view is bound, so the rest of onCreate can
		// rely on event being non-null.
		if (event == null) {
			finish();
			return;
		}
		
		// A recreated activity restores list layout and input bar state from the bundle; a fresh
		// one starts with list type 2, the expanded layout, and opens the bar when the user may
		// view the event.
		if(savedInstanceState != null){
			listType = savedInstanceState.getInt("com.alnomex.evgenie.KEY_LIST_TYPE");
			inputLayoutVisible = savedInstanceState.getBoolean("com.alnomex.evgenie.KEY_INPUT_LAYOUT_VISIBLE", false);
		}
		else{
			listType = 2;
			inputLayoutVisible = EventPermissions.canViewEvent(event);
		}
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
   		ActionBar actionBar = getSupportActionBar();
		
   		// Any exception while setting the titles is swallowed, so onCreate goes on without them.
   		try{
   			assert actionBar != null;
	   		actionBar.setDisplayHomeAsUpEnabled(true);
	   		actionBar.show();
	   		
	   		switch(filterType){
   				case(FILTER_TYPE_SHARED):
   					actionBar.setTitle(R.string.shared_contributions);
   					break;
	   			case(FILTER_TYPE_RELATIVE_OTHER):
					// States are looked up by the id as a string; for an unknown state the title
					// is formatted with a null label.
					ConfigEventState relativeState = EventConfigHolder.getInstance().getStates().getByValue(this.relativeState+"");
		   			actionBar.setTitle(getResources().getString(R.string.contribution_activity_title_relative_to_state, relativeState != null ? relativeState.getLabel() : null));
	   				break;
	   			default:
					actionBar.setTitle(R.string.contributions);
					break;
		   	}
	   		
			actionBar.setSubtitle(event.getTitle());
		} catch(Exception e){}
		
		// Tapping the toolbar title closes the screen the same way as the home button.
		TextView sb = UiHelper.getToolbarTitleView(toolbar);
		
		if(sb != null){
   			sb.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					discardAndClose();
				}});
		}
		
		outcomeLayout = (ViewGroup) findViewById(R.id.layoutOutcome);
		outcomeTitleView = (TextView) outcomeLayout.findViewById(R.id.textViewTitle);
		outcomeDateView = (TextView) outcomeLayout.findViewById(R.id.dateTv); 
		// Runs after visitId, event and filterType are set, since updateOutcome reads all three.
		updateOutcome();

		rootView = findViewById(R.id.rootView);
		
		recyclerView = (RecyclerView) findViewById(R.id.contributions_recycler_view);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(llm);
		
		// Must precede createAdapter, which hands this field to the adapter.
		contributions = loadContributions();
		
		createAdapter();
		
		floatingButton = (FloatingActionButton) findViewById(R.id.float_button);
		// Without view permission the button stays hidden, so the input bar can only come back
		// through a saved visible state.
		if (EventPermissions.canViewEvent(event)) {
			floatingButton.setVisibility(View.VISIBLE);
			floatingButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (floatingButton.getLineMorphingState() == 0){
						animateInputLayout(true);
					}
					else{
						animateInputLayout(false);
					}
				}});
		} else {
			floatingButton.setVisibility(View.GONE);
		}
		
		inputLayout = findViewById(R.id.inputLayout);
		// Each contribution created in the input bar is appended to the current adapter and the
		// list scrolls to it.
		ContributionViewBinder.bindInputBar(this, event, null, null, inputLayout, new ContributionViewBinder.ContributionCreatedListener(){
			@Override
			public void onContributionCreated(MediaContribution contribution){
				adapter.addContribution(contribution);
				
				LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
				// After the append the last position, getItemCount() - 1, is the new contribution.
				llm.scrollToPosition(adapter.getItemCount() - 1);
			}
		}, false);
		
		refreshView = (TextView) findViewById(R.id.textViewRefresh);
		// The refresh text hides itself before reloading, so it stays gone until something shows
		// it again.
		refreshView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				refreshView.setVisibility(View.GONE);
				refreshList();
			}
		});
		
		// restore the input layout if it was visible
		if(inputLayoutVisible)
			animateInputLayout(true);

		// Registers for database changes; update() decides which ones reload the list and
		// onDestroy unregisters.
		DatabaseManager.getInstance().addObserver(this);
		
		// if the notification id is present in the startup intent then the activity
		// was opened from a notification
		try{ 
			// -1 marks a launch that did not come from a notification, so nothing is dismissed.
			long notificationId = getIntent().getExtras().getLong("com.alnomex.evgenie.EXTRA_NOTIFICATION_ID", -1);
			if(notificationId != -1){
				DataAccess.getInstance();
				DataAccess.dismissEventNotification(notificationId);
			}
		}
		catch(Exception e){ logger.error(e.getMessage(), e); }

		handler = new Handler();
		// After 300 ms the list scrolls to its last item, the newest contribution.
		handler.postDelayed(new Runnable(){@Override public void run(){
				((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPosition(adapter.getItemCount() - 1);
			}}, 300);
	}
	
	FloatingActionButton floatingButton;
	private View inputLayout;
	private TextView refreshView;

	/** Shows the outcome bar when the event is posted and has posted contributions. */
	private void updateOutcome(){
		// Any failure is only logged and leaves the outcome bar as it was.
		try{
			// the outcome bar is hidden in the shared view and for events not yet posted
			if(
				FILTER_TYPE_SHARED == filterType ||
				!event.getEventData().isPosted()
			){
				outcomeLayout.setVisibility(View.GONE);
				return;
			}
			
			// The child contributions are copied into a new list before only the posted ones are
			// kept.
			ArrayList<MediaContribution> posted = new ArrayList<MediaContribution>(ContributionFactory.findChildContributions(visitId));
			List<MediaContribution> filteredPosted = filterPosted(posted);
			if(filteredPosted.size() == 0){
				outcomeLayout.setVisibility(View.GONE);
				return;
			}
			else{
				outcomeLayout.setVisibility(View.VISIBLE);
			}
			
			final Date outcomeDate = event.getEventData().getOutcomeDate();
			outcomeTitleView.setText(getResources().getString(R.string.outcomes_of_event_title, event.getTitle()));
			if(outcomeDate == null){
				outcomeDateView.setVisibility(View.GONE);
			}
			else{
				String formattedDateString = null;
				// Outcome dates more than six days from the estimated server time get the long
				// date format; closer ones are shown as relative time.
				if(GeneralUtils.isMoreThanSixDaysApart(outcomeDate, new Date(ServerTimeFacade.estimateServerTime()))){
					formattedDateString = DateFormats.formatLongDate(outcomeDate, true);
				}
				else{
					formattedDateString = AppUtils.formatRelativeTime(outcomeDate);
				}
				
				outcomeDateView.setVisibility(View.VISIBLE);
				outcomeDateView.setText(formattedDateString);
			}
			
			// opens the shared contributions of this event
			outcomeLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startShared(ContributionsListMaterialActivity.this, visitId);
				}
			});
		}
		catch(Exception e){ logger.error(e.getMessage(), e); }
	}
	
	private int listType;
	
	/**
	 * Every call builds a new adapter from the current list and list type; the icon tip is only
	 * turned on in the shared view.
	 */
	private void createAdapter(){
		boolean showIconTip = filterType == FILTER_TYPE_SHARED;
		adapter = new ContributionAdapter(this, contributions, event.getEventData(), listType, showIconTip);
		recyclerView.setAdapter(adapter);
	}
	
	
	
	/**
	 * Opening shows the bar, slides it to translationY 0 and hides the button at once; closing
	 * slides the bar down by its own height and only when the animation ends hides it and shows
	 * the button again.
	 */
	private void animateInputLayout(boolean visible) {
		inputLayoutVisible = visible;
		
		if (visible) {
			floatingButton.setLineMorphingState(1, true);
			inputLayout.setVisibility(View.VISIBLE);
			
			inputLayout.animate().
			translationY(0).setInterpolator(new AccelerateInterpolator(2))
			.setListener(null);
			
			floatingButton.setVisibility(View.GONE);
		} else {
			floatingButton.setLineMorphingState(0, true);
			
			inputLayout.animate().
			translationY(inputLayout.getHeight()).setInterpolator(new AccelerateInterpolator(2))
			.setListener(new Animator.AnimatorListener() {
				
				@Override public void onAnimationStart(Animator animation) {}
				@Override public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					inputLayout.setVisibility(View.GONE);
					floatingButton.setVisibility(View.VISIBLE);
				}
				
				@Override public void onAnimationCancel(Animator animation) {}
			});
		}
	}
	
	/**
	 * STATE lists every contribution of the event; the other three types filter the event's child
	 * contributions by share state or posted flag.
	 */
	private static final int FILTER_TYPE_STATE = 1;
	private static final int FILTER_TYPE_RELATIVE = 2;
	private static final int FILTER_TYPE_RELATIVE_OTHER = 3;
	private static final int FILTER_TYPE_SHARED = 4;
	
	
	
	private int filterType;
	
	/**
	 * Any filter type outside the four known values yields an empty list.
	 */
	private List<MediaContribution> loadContributions(){
		List<MediaContribution> loaded = null;
	
		if(filterType == FILTER_TYPE_STATE){
			loaded = new ArrayList<MediaContribution>(ContributionFactory.findContributionsByEvent(visitId));
		}
		else if(filterType == FILTER_TYPE_RELATIVE){
			loaded = filterBelowShareState(new ArrayList<MediaContribution>(ContributionFactory.findChildContributions(visitId)), relativeState);
		}
		else if(filterType == FILTER_TYPE_RELATIVE_OTHER){
			loaded = filterByShareState(new ArrayList<MediaContribution>(ContributionFactory.findChildContributions(visitId)), relativeState);
		}
		else if(filterType == FILTER_TYPE_SHARED){
			loaded = filterPosted(new ArrayList<MediaContribution>(ContributionFactory.findChildContributions(visitId)));
		}
		else{
			loaded = new ArrayList<MediaContribution>();
		}
		
		return(loaded);
	}
	
	// relative
	private static List<MediaContribution> filterByShareState(ArrayList<MediaContribution> source, int shareState){
		// Keeps exact matches only: with shareState 2, contributions in states 1 and 3 are
		// dropped.
		List<MediaContribution> filtered = new ArrayList<MediaContribution>();
		for(MediaContribution contribution : source){
			if(contribution.getShareState() == shareState)
				filtered.add(contribution);
		}	
		
		return(filtered);
	}
	
	// shared
	private static List<MediaContribution> filterPosted(ArrayList<MediaContribution> source){
		List<MediaContribution> filtered = new ArrayList<MediaContribution>();
		for(MediaContribution contribution : source){
			// Keeps the contributions whose posted flag is set, in source order.
			if(contribution.isPosted())
				filtered.add(contribution);
		}	
		
		return(filtered);
	}
	
	// relative
	private static List<MediaContribution> filterBelowShareState(ArrayList<MediaContribution> source, int shareState){
		List<MediaContribution> filtered = new ArrayList<MediaContribution>();
		for(MediaContribution contribution : source){
			int cste = contribution.getShareState();
			// Keeps states strictly between 0 and shareState: with shareState 3, states 1 and 2
			// pass while 0 and 3 are dropped, and a shareState of 1 or less keeps nothing.
			if(cste > 0 && cste < shareState)
				filtered.add(contribution);
		}	
		
		return(filtered);
	}
	
	/**
	 * Opens the plain list of all contributions of the event, FILTER_TYPE_STATE.
	 */
	public static void start(EvAppCompatActivity tda, String eventId){
		launch(tda, eventId, null, null, false);
	}

	/** Shows the contributions whose share state lies between 0 and the given state. */
	public static void startRelativeTo(EvAppCompatActivity tda, String eventId, Integer stateId){
		launch(tda, eventId, stateId, null, false);
	}
	
	/** Shows the contributions whose share state equals the given state. */
	public static void startRelativeToOther(EvAppCompatActivity tda, String eventId, Integer stateId){
		launch(tda, eventId, null, stateId, false);
	}
	
	/** Lists the posted contributions of the event. */
	public static void startShared(EvAppCompatActivity tda, String eventId){
		launch(tda, eventId, null, null, true);
	}

	/**
	 * The filter extra is first set to STATE and then overwritten by each later check, so shared
	 * wins over otherStateId, which wins over stateId; when the device is not active only a toast
	 * is shown.
	 */
	private static void launch(EvAppCompatActivity tda, String eventId, Integer stateId, Integer otherStateId, boolean shared){
		if (DeviceManager.isActive()){
			Intent intent = new Intent(tda, ContributionsListMaterialActivity.class);
			
			intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", eventId);
			intent.putExtra(EXTRA_FILTER, FILTER_TYPE_STATE);
			
			if (stateId != null){
				intent.putExtra(EXTRA_FILTER, FILTER_TYPE_RELATIVE);
				// Unboxes the state id, so a null could never reach this line since it is checked
				// above.
				intent.putExtra("com.alnomex.evgenie.EXTRA_RELATIVE_STATE", (int) stateId);
			}
			
			if(otherStateId != null){
				intent.putExtra(EXTRA_FILTER, FILTER_TYPE_RELATIVE_OTHER);
				intent.putExtra("com.alnomex.evgenie.EXTRA_RELATIVE_STATE", (int) otherStateId);
			}
			
			if(shared){
				intent.putExtra(EXTRA_FILTER, FILTER_TYPE_SHARED);
			}

			tda.startActivity(intent);
			AppUtils.initActivityHelper(tda);
		}
		else {
			try {
				Toast.makeText(tda, tda.getResources().getString(R.string.device_suspended), Toast.LENGTH_LONG).show();
			} catch (Exception e) { logger.error(e.getMessage(), e); }
		}
	}
	
	@Override
	public void onDestroy(){
		// Each step may throw; the flush has its own catch so the later steps still run, the outer
		// catch only logs, and super.onDestroy always runs in finally.
		try {
			DatabaseManager.getInstance().deleteObserver(this);	
			
			try{ MediaShareHelper.flushStorage(); }
			catch(Exception e){ logger.error(e.getMessage(), e); }
			
			System.gc();
			releaseRecyclerView(recyclerView);
		} 
		catch (Exception e) { logger.error(e.getMessage()); } 
		finally { super.onDestroy(); }
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Refreshes the adapter each time the screen comes back to the foreground.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		// Only list type and input bar state are saved; the filter type and event come again from
		// the intent.
		outState.putInt("com.alnomex.evgenie.KEY_LIST_TYPE", listType);
		outState.putBoolean("com.alnomex.evgenie.KEY_INPUT_LAYOUT_VISIBLE", inputLayoutVisible);
		super.onSaveInstanceState(outState);
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_contributions, menu);
		
		// The moderation item is only made visible for users who may moderate and only while the
		// event is not archived.
		if(EventPermissions.canCurrentUserModerate(event) && !event.isArchived()){
			MenuItem menuItem = menu.findItem(R.id.action_moderation);
			if(menuItem != null)
				menuItem.setVisible(true);
		}
		
		return(super.onCreateOptionsMenu(menu));
	}
        
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean ret = true;
		
		switch(item.getItemId()){
			case(android.R.id.home):
				discardAndClose();
				break;

			case R.id.action_filter:
				// new, TODO, shared
				final String[] options = new String[]{
					getResources().getString(R.string.new_only),
					getResources().getString(R.string.todo_only),
					getResources().getString(R.string.shared_only),
					getResources().getString(R.string.disable_filter)
				};
				
				// Reset so that confirming without picking anything applies no filter.
				pendingFilter = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.filter_contributions_title);
				// -1 opens the dialog with no item checked; picking an item only records it,
				// except "disable", which turns off an active filter at once.
				builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case(0): pendingFilter = ContributionAdapter.ContributionFilter.UNSENT; break;
							case(1): pendingFilter = ContributionAdapter.ContributionFilter.DRAFT; break;
							case(2): pendingFilter = ContributionAdapter.ContributionFilter.SENT; break;
							case(3): pendingFilter = 0;
								if(adapter.isFilterEnabled()){
									adapter.setFilterEnabled(false);
									adapter.applyFilter();
								}
								break;
						}						
					}});

				// applies the chosen filter
				builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 0 means nothing was picked or "disable" was picked, so OK then changes
						// nothing.
						if(pendingFilter != 0){
							adapter.setFilterType(pendingFilter);
							adapter.setFilterEnabled(true);
							adapter.applyFilter();
						}
					}});
				
				builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}});

				builder.show();
				ret = super.onOptionsItemSelected(item);
				break;
				
			case R.id.action_moderation:
				// Opened for a result so that returning from moderation reloads the list.
				Intent moderationIntent = new Intent(this, ContributionModeratorRecyclableActivity.class);
				Bundle moderationBundle = new Bundle();
				moderationBundle.putString("com.alnomex.evgenie.EXTRA_VISIT_ID", visitId);
				moderationIntent.putExtras(moderationBundle);
				startActivityForResult(moderationIntent, REQUEST_CODE_MODERATION);
				break;

			// list type
			case(R.id.action_small):
				Toast.makeText(this, R.string.small_list, Toast.LENGTH_SHORT).show();
				
				// Choosing the layout already in use only shows the toast, without reloading.
				if(listType != 0){
					listType = 0;
					refreshList();
				}
				break;
				
			case(R.id.action_medium):
				Toast.makeText(this, R.string.medium_list, Toast.LENGTH_SHORT).show();
				
				if(listType != 1){
					listType = 1;
					refreshList();
				}
				break;	
				
			case(R.id.action_expand):
				Toast.makeText(this, R.string.expanded_list, Toast.LENGTH_SHORT).show();
				
				if(listType != 2){
					listType = 2;
					refreshList();
				}
				break;		
				
			// leaves selection mode
			case(R.id.action_close):
				// Leaves selection mode, clearing the adapter's selection and rebuilding the menu.
				invalidateOptionsMenu();
				supportInvalidateOptionsMenu();
				adapter.endSelectionMode();
				adapter.clearSelection();
				ret = super.onOptionsItemSelected(item);
				break;
				
			default:
				ret = super.onOptionsItemSelected(item);
				break;	
		}
		
		return(ret);
	}
	
	/**
	 * The activity finishes first; the thumbnail cache, the list and the adapter reference are
	 * then cleared in a background task whose errors are only logged.
	 */
	final void discardAndClose() {
		handler.removeCallbacksAndMessages(null);
		finish();
		new BackgroundTask() {
			@Override
			public void run() {
				try {
					ThumbnailCache.getInstance().clear();
					contributions.clear();
					adapter = null;
				} catch (Exception e) { logger.error(e.getMessage(), e); }
			}
		}.execute();

		supportFinishAfterTransition();
	}
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Moderation results reload the list and rebuild the adapter; share results only flush the
    	// share storage, and other codes are passed to super untouched.
    	switch(requestCode){
    		case(REQUEST_CODE_MODERATION):
    			contributions = loadContributions();
    			createAdapter();
    			break;
    		case(REQUEST_CODE_SHARE_MULTIPLE):
    			try{ MediaShareHelper.flushStorage(); }
    			catch(Exception e){
    				logger.error(e.getMessage(), e);
    			}
    			break;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		supportFinishAfterTransition();
	}
	
	@Override
	public void update(Observable observable, Object changedEvent) {
		// The MediaContribution class itself as argument reloads for any contribution change, a
		// ContributionObserverEvent reloads only when it names this event, and all other
		// notifications are ignored.
		if(MediaContribution.class.equals(changedEvent))
			refreshList();
		else if(changedEvent instanceof ContributionObserverEvent){
			ContributionObserverEvent e = (ContributionObserverEvent)changedEvent;
			if (visitId.equals(e.getEventId())){
				refreshList();
			}
		}
	}
	
	/** Reloads the contributions and rebuilds the list on the UI thread. */
	final void refreshList(){
		// Contributions are loaded on the calling thread, which may be the observer's, while the
		// outcome bar and adapter are rebuilt on the UI thread.
		contributions = loadContributions();
        pageIndex = 0;
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try{
					updateOutcome();
					createAdapter();
					adapter.notifyDataSetChanged();
				}
				catch(Exception e){ logger.error(e.getMessage(), e); }
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		try {
			// Failures of the video player call made on pause are only logged.
			JCVideoPlayer.releaseAllVideos();
		} catch (Exception e) { logger.error(e.getMessage(), e); }
	}
	
	@Override
	public final void onContributionSelected(MediaContribution contribution) {
		// Selecting a contribution reloads the whole list.
		try{ refreshList(); }
		catch(Exception e){ logger.error(e.getMessage(), e); }
	}
	
}
