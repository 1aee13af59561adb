/*
 * Shows one group of event notifications, picked by a group name in the launching intent, in a
 * RecyclerView fed by NotificationAdapter. A background task pulls that group from
 * NotificationRepository, fills in event titles and sorts everything into a TreeSet whose
 * comparator reads sortOrder. That set is kept in notifications as the master list, and the sort
 * dialog and the filter-by-event dialog rebuild new sets from it. The adapter calls select,
 * deselect and isSelected, which share the selected map; its size decides whether the main menu or
 * the selection menu is inflated.
 */
package com.alnomex.evgenie.notification;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.ProgressView;
import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.animation.ActivityTransitions;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.EnumNotificationGridType;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventNotification;
import com.alnomex.evgenie.utils.UiHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationDetailListActivity extends EvAppCompatActivity {
	
	static final Logger log = LoggerFactory.getLogger(NotificationDetailListActivity.class);

	/**
	 * Whether the adapter hides read notifications; toggled from the menu and mirrored by the
	 * filter icon in onPrepareOptionsMenu.
	 */
	private boolean                                filterActive;
	/**
	 * Set in onCreate and cleared by the first onResume, so the adapter is created once and every
	 * later resume only refreshes it.
	 */
	private boolean                                needsInitialLoad;
	private TextView                               emptyView;
	private EnumNotificationGridType               gridType;
	private ProgressView                           progressView;
	private RecyclerView                           recyclerView;
	private RecyclerView.LayoutManager             layoutManager;
	/**
	 * Selected notifications keyed by notification id, so selecting the same notification twice
	 * keeps a single entry; a non-empty map switches the options menu to the selection menu.
	 */
	private Map<Long,EvEventNotification>          selected = new HashMap<Long,EvEventNotification>();

	
	NotificationAdapter       adapter;
	/**
	 * Master list from the last load, empty until the first load ends; filterByEvent and the sort
	 * dialog always derive from this set and never from what the adapter currently shows.
	 */
	Set<EvEventNotification>  notifications = new TreeSet<EvEventNotification>();
	/**
	 * Read on every comparison, so changing it reorders only sets built afterwards; an existing
	 * TreeSet keeps the order it had at insertion.
	 */
	int                       sortOrder = SortOrder.DATE_DESCENDING;
	/**
	 * The event currently filtered on, or null for all; kept so that a new sort order can be
	 * reapplied to the same filtered view.
	 */
	EventKey                  eventFilter = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications_list_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		try {
			assert actionBar != null;
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
			actionBar.setTitle(getResources().getString(R.string.tab_news_lowercase));
			actionBar.setSubtitle("");
		} catch (Exception ex) {}
		
		TextView view = UiHelper.getToolbarTitleView(toolbar);
		if ( view != null ) {
			view.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View aView) {
					finishWithTransition();
				}
			});
		}
		
		
		// valueOf throws for a missing or unknown group name, and the catch then falls back to
		// ALL.
		String group = getIntent().getStringExtra("com.alnomex.evgenie.EXTRA_NOTIFICATION_GROUP");
		try {
			this.gridType = EnumNotificationGridType.valueOf(group);
		} catch (Exception ex) {
			log.error(ex.getMessage());
			this.gridType = EnumNotificationGridType.ALL;
		}
		this.needsInitialLoad = true;
		this.emptyView        = (TextView) findViewById(R.id.emptyListTv);
		this.recyclerView     = (RecyclerView) findViewById(R.id.recyclerView);
		this.layoutManager    = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		this.progressView     = (ProgressView) findViewById(R.id.progress_linear_colors);
		
	}
	
	
	
	@Override
	protected void onPause() {
		try {
			Fragment dialog = getSupportFragmentManager().findFragmentByTag("SORT_DIALOG");
			if ( dialog != null ) {
				// Removes any open sort or filter dialog while pausing; the menu handlers look
				// these tags up and open a new dialog only when none is found.
				getSupportFragmentManager().beginTransaction().remove(dialog).commit();
			}
			dialog = getSupportFragmentManager().findFragmentByTag("FILTER_DIALOG");
			if ( dialog != null ) {
				getSupportFragmentManager().beginTransaction().remove(dialog).commit();
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		} finally {
			super.onPause();
		}
	}

	
	
	/**
	 * Rebuilds the master set off the main thread; pass true only for the first load, because
	 * false hands the result to an adapter that must already exist.
	 */
	private void loadNotifications(final boolean createAdapter) {
		new AsyncTask<Void, Void, TreeSet<EvEventNotification>>() {
			
			private TreeSet<EvEventNotification> buildNotificationSet() {
				TreeSet<EvEventNotification> set = null;
				try {
					set = new TreeSet<EvEventNotification>(notificationComparator());
					List<EvEventNotification> list;
					// ALL and every unlisted type read the pending notifications.
					switch ( gridType ) {
					case INVITATIONS:
						list = NotificationRepository.getInstance().getHandledInvitationNotifications();
						break;
					case UPDATES:
						list = NotificationRepository.getInstance().getHandledUpdateNotifications();
						break;
					case REMINDER:
						list = NotificationRepository.getInstance().getHandledNotifications();
						break;
					case WARNINGS:
						list = NotificationRepository.getInstance().getHandledReminderNotifications();
						break;
					case CONTRIBUTION:
						list = NotificationRepository.getInstance().getHandledContributionNotifications();
						break;
					case ALL:
						list = NotificationRepository.getInstance().getPendingNotifications();
						break;
					default:
						list = NotificationRepository.getInstance().getPendingNotifications();
						break;
					}
					if ( list != null ) {
						// Titles must be set before the notifications go into the TreeSet, because
						// the comparator sorts and breaks ties by title and an element's position
						// is fixed when it is added.
						for ( EvEventNotification notification : list ) {
							if ( notification.getEventId() != null ) {
								EvEvent event = EventController2.findEvent(notification.getEventId());
								if ( event != null ) {
									notification.setEventTitle(event.getTitle());
								}
							}
						}
					}
					set.addAll(new ArrayList<EvEventNotification>(list));
					// The master set is assigned here on the background thread, before
					// onPostExecute runs.
					notifications = set;
				} catch (Exception ex) {
					log.error(ex.getMessage(), ex);
					// On failure null is returned and the field keeps whatever the last assignment
					// left in it.
					set = null;
				}
				return set;
			}

			@Override
			protected final TreeSet<EvEventNotification> doInBackground(Void... params) {
				return buildNotificationSet();
			}

			@Override
			protected final void onPostExecute(TreeSet<EvEventNotification> result) {
				TreeSet<EvEventNotification> notifications = result;
				try {
					super.onPostExecute(notifications);
					if ( progressView != null ) {
						progressView.stop();
					}
					// Creates and attaches the adapter on the first load; later loads reuse it so
					// the list's state is kept.
					if (createAdapter) {
						adapter = new NotificationAdapter(NotificationDetailListActivity.this, notifications);
						recyclerView.setAdapter(adapter);
					} else {
						adapter.updateNotifications(notifications);
					}
					// The empty-list text is shown only when the loaded set has no entries.
					if (notifications.size() > 0) {
						emptyView.setVisibility(View.INVISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}
				} catch (Exception ex) {
					log.error(ex.getMessage(), ex);
				}
			}

			@Override
			protected final void onPreExecute() {
				super.onPreExecute();
				progressView.start();
			}

		}.execute();
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Returns a fresh comparator each time, but all of them read the current sortOrder rather than
	 * capturing it.
	 */
	final Comparator<EvEventNotification> notificationComparator() {
		return new Comparator<EvEventNotification>() {
			@Override
			public final int compare(EvEventNotification object1, EvEventNotification object2) {
				return compareNotifications(object1, object2);
			}
			
			private int compareNotifications(EvEventNotification t1, EvEventNotification t2) {
				int compare = 0;
				try {
					// Missing notifications count as date 0 and missing titles as the empty
					// string, so the keys below never need null checks.
					Long date1 = t1 == null ? 0 : t1.getDate();
					Long date2 = t2 == null ? 0 : t2.getDate();
					String title1 = t1 == null ? "" : t1.getEventTitle();
					if ( title1 == null ) {
						title1 = "";
					}
					String title2 = t2 == null ? "" : t2.getEventTitle();
					if ( title2 == null ) {
						title2 = "";
					}
					// ties fall through to the following criteria
					switch (sortOrder) {
					case SortOrder.DATE_ASCENDING:
						compare = date1.compareTo(date2);
						if ( compare != 0 ) { return compare; }
					case SortOrder.DATE_DESCENDING:
						compare = date2.compareTo(date1);
						if ( compare != 0 ) { return compare; }
					case SortOrder.TITLE_ASCENDING:
						compare = title1.compareTo(title2);
						if ( compare != 0 ) { return compare; }
					case SortOrder.TITLE_DESCENDING:
						compare = title2.compareTo(title1);
						if ( compare != 0 ) { return compare; }
						break;
					}
					
					// The last tie-break on hashCode keeps two distinct notifications with the
					// same date and title both in the TreeSet; a pair that still compares 0 is
					// treated as one element and the second is not added.
					compare = ((Integer) t1.hashCode()).compareTo(t2.hashCode());
					return compare;
				} catch (Exception ex) {
					log.error(ex.getMessage(), ex);
					// Any exception makes the pair compare as equal, so a TreeSet keeps only the
					// first of the two.
					return 0;
				}
			}
		};
	}

	
	

	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first resume follows onCreate and builds the adapter; a later resume, such as coming
		// back from another screen, reloads into the existing adapter.
		if ( this.needsInitialLoad ) {
			// use async task
			this.needsInitialLoad = false;
			loadNotifications(true);
		} else {
			loadNotifications(false);
		}
	}
	
	
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menuItemFilter);
		if ( item != null ) {
			if ( this.filterActive ) {
				item.setIcon(getResources().getDrawable(R.drawable.ic_visibility_off_white_18dp));
			} else {
				item.setIcon(getResources().getDrawable(R.drawable.ic_visibility_white_18dp));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// select and deselect invalidate the menu when the map goes between empty and non-empty,
		// which brings the inflation here back to the right menu.
		if ( selected.size() == 0 ) {
			// main menu
			getMenuInflater().inflate(R.menu.menu_notifications_list, menu);
		} else {
			// select menu
			getMenuInflater().inflate(R.menu.menu_notifications_list_selected, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finishWithTransition();
			break;

		case R.id.menuItemDelete:
			try {
				// Deletes every selected notification, clears the selection so the main menu comes
				// back, and then reloads the list from the repository.
				DataAccess.getInstance().deleteEventNotifications(this.selected.values());
				this.selected.clear();
				invalidateOptionsMenu();
				loadNotifications(false);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			break;

		case R.id.menuItemFilter:
			filterActive = !filterActive;
			invalidateOptionsMenu();
			// The adapter rebuilds its list with the new unread filter, without a new load.
			adapter.setFilterUnread(filterActive);
			adapter.rebuildList();
			break;

		case R.id.menuItemRefresh:
			loadNotifications(false);
			break;

		case R.id.menuItemSort:
			try {
				FragmentManager fm = getSupportFragmentManager();
				Fragment dialog = fm.findFragmentByTag("SORT_DIALOG");
				if (dialog == null) {
					new SortDialog().show(fm, "SORT_DIALOG");
				}
			} catch (Exception ex) {
				log.error(ex.getMessage());
			}
			break;

		case R.id.menuItemFilterByEvent:
			try {
				FragmentManager fm = getSupportFragmentManager();
				Fragment dialog = fm.findFragmentByTag("FILTER_DIALOG");
				if ( dialog == null ) {
					new FilterDialog().show(fm, "FILTER_DIALOG");
				}
			} catch (Exception ex) {
				log.error(ex.getMessage());
			}
			break;

		case R.id.menuItemSelectAll:
			try {
				// The selection covers only what the adapter currently shows, so notifications
				// hidden by a filter are left out.
				ArrayList<EvEventNotification> list = adapter.getNotifications();
				if ( list.size() > 0 ) {
					this.selected.clear();
					for ( EvEventNotification notification : list ) {
						this.selected.put(notification.getId(), notification);
					}
					adapter.rebuildList();
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			break;

		case R.id.menuItemDeselect:
			try {
				this.selected.clear();
				invalidateOptionsMenu();
				adapter.rebuildList();
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;

		}
		return handled;
	}
	
	/**
	 * The sort and filter dialogs are public static fragments (the fragment manager refuses
	 * anonymous ones); each builds its dialog here, on the activity that shows it.
	 */
	public static class SortDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return ((NotificationDetailListActivity) getActivity()).createSortDialog(this);
		}
	}

	public static class FilterDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return ((NotificationDetailListActivity) getActivity()).createFilterDialog(this);
		}
	}

	final Dialog createSortDialog(final DialogFragment fragment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int checkedItem;
		CharSequence[] items = {
			getResources().getString(R.string.date_ascendant),
			getResources().getString(R.string.date_descendant),
			getResources().getString(R.string.title_ascendant),
			getResources().getString(R.string.title_descendant)
		};
		
		// Turns sortOrder into an index into items; the click handler below
		// turns the index back, so both mappings and the items order must
		// change together.
		switch ( sortOrder ) {
		case SortOrder.DATE_DESCENDING:
			checkedItem = 1;
			break;
		case SortOrder.TITLE_ASCENDING:
			checkedItem = 2;
			break;
		case SortOrder.TITLE_DESCENDING:
			checkedItem = 3;
			break;
		case SortOrder.DATE_ASCENDING:
			checkedItem = 0;
			break;
		default:
			checkedItem = -1;
			break;
		}
		builder.setTitle(getResources().getString(R.string.dialog_notifications_sort_options))
		.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch ( which ) {
				case 0:
					sortOrder = SortOrder.DATE_ASCENDING;
					break;
				case 1:
					sortOrder = SortOrder.DATE_DESCENDING;
					break;
				case 2:
					sortOrder = SortOrder.TITLE_ASCENDING;
					break;
				case 3:
					sortOrder = SortOrder.TITLE_DESCENDING;
					break;
				}
				fragment.dismiss();
				try {
					// A TreeSet never reorders what it holds, so a new set is
					// built with a comparator that sees the new sortOrder, and
					// the current event filter is applied to it again.
					TreeSet<EvEventNotification> set = new TreeSet<EvEventNotification>(notificationComparator());
					set.addAll(notifications);
					notifications = set;
					if ( eventFilter == null ) {
						adapter.updateNotifications(notifications);
					} else {
						filterByEvent(eventFilter);
					}
				} catch (Exception ex) {
					log.error(ex.getMessage(), ex);
				}
			}
		})
		.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	final Dialog createFilterDialog(final DialogFragment fragment) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// build list of event IDs
		TreeSet<EventKey> set = new TreeSet<EventKey>();
		// EventKey treats equal event ids as one, so each event shows up once
		// however many notifications it has.
		for ( EvEventNotification notification : notifications ) {
			if ( notification.getEventId() != null ) {
				set.add(new EventKey(notification.getEventId(), notification.getEventTitle()));
			}
		}
		
		// A choice is offered only when there are at least two distinct
		// events; otherwise a message with a single OK button is shown.
		if ( set.size() > 1 ) {
			// order list
			final List<EventKey> list = new ArrayList<EventKey>(set);
			
			// populate array
			final CharSequence[] items = new CharSequence[list.size() + 1];
			// Entry 0 removes the filter, so entry n stands for list.get(n -
			// 1). For example, with three events items has length 4, and
			// tapping entry 2 filters on list.get(1).
			items[0] = getResources().getString(R.string.no_filter);
			int count = 1;
			for ( EventKey key : list ) {
				items[count] = key.eventTitle;
				count++;
			}
			
			builder.setTitle(getResources().getString(R.string.dialog_notifications_filter_dialog_title))
			.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					fragment.dismiss();
					if (which == 0) {
						filterByEvent(null);
					} else {
						filterByEvent(list.get(which - 1));
					}
				}
			})
			.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
		} else {
			builder.setTitle(getResources().getString(R.string.dialog_notifications_no_filter))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * Take the master list, filter by event ID and give a new list to the adapter.
	 */
	private void filterByEvent(EventKey key) {
		// The key is stored before building so a later sort change can reapply it; null shows
		// every notification in the master set.
		this.eventFilter = key;
		try {
			TreeSet<EvEventNotification> set = new TreeSet<EvEventNotification>(notificationComparator());
			if ( key != null ) {
				for ( EvEventNotification notification : notifications ) {
					// Notifications without an event id never match a key.
					if ( key.eventId.equals(notification.getEventId()) ) {
						set.add(notification);
					}
				}
			} else {
				set.addAll(notifications);
			}
			adapter.updateNotifications(set);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	@Override
	public void onBackPressed() {
		finishWithTransition();
	}
	
	/**
	 * The activity is finished first and then the slide transition is applied; a failure in the
	 * animation is only logged.
	 */
	final void finishWithTransition() {
		finish();
		try {
			(new ActivityTransitions()).slideInFromLeft(this);
		} catch (Exception ex) {
			log.error( "animateTransition(): " + ex.getMessage(), ex);
		}
	}
	
	
	
	static final class SortOrder {
		public static final int DATE_ASCENDING   = 1;
		public static final int DATE_DESCENDING  = 2;
		public static final int TITLE_ASCENDING  = 3;
		public static final int TITLE_DESCENDING = 4;
		
		private static final int[] VALUES = new int[] {
			DATE_ASCENDING,
			DATE_DESCENDING,
			TITLE_ASCENDING,
			TITLE_DESCENDING
		};

		public static int[] values() {
			// A copy is returned so that callers cannot change the shared array.
			return VALUES.clone();
		}
	};
	
	
	/**
	 * Key for the filter dialog's list: equal event ids compare as 0 so a TreeSet keeps one per
	 * event, and otherwise keys order by title.
	 */
	final class EventKey implements Comparable {
		String eventId;
		String eventTitle;
		
		public EventKey(String eventId, String eventTitle) {
			this.eventId = eventId;
			this.eventTitle = eventTitle;
		}
		
		@Override
		public final int compareTo(Object o) {
			int retVal = 0;
			try {
				retVal = this.eventId.compareTo(((EventKey) o).eventId);
				if ( retVal == 0 ) {
					return 0;
				} else {
					// Distinct ids are ordered by locale-aware comparison of the lowercased
					// titles, using id order only when the titles collate equal. For example, ids
					// "a" and "b" titled "Zoo" and "apple" order "apple" first.
					int titleCompare = Collator.getInstance().compare(this.eventTitle.toLowerCase(), ((EventKey) o).eventTitle.toLowerCase());
					if ( titleCompare != 0 ) {
						retVal = titleCompare;
					}
				}
			} catch (Exception ex) {
				log.error(ex.getMessage());
				// Any exception, such as a null title, makes the keys compare equal, so the second
				// of the two is left out of the set.
				retVal = 0;
			}
			return retVal;
		}
	}

	public static void start(Activity activity, Bundle extras) {
		// Opens the list only while DeviceManager reports the device active; otherwise it shows a
		// long toast and starts nothing.
		if (DeviceManager.isActive()) {
			Intent intent = new Intent(activity, NotificationDetailListActivity.class);
			intent.putExtras(extras);
			activity.startActivity(intent);
		} else {
			try {
				Toast.makeText(
						activity,
						activity.getResources().getString(R.string.device_suspended),
						Toast.LENGTH_LONG).show();
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}
	}
	
	
	
	
	
    
    public final void select(EvEventNotification aNotification) {
    	final int size = selected.size();
    	// A notification is identified by its id, so putting it again only replaces the entry; the
    	// menu is invalidated only when the selection goes from empty to non-empty.
    	selected.put(aNotification.getId(), aNotification);
    	if ( size == 0 ) {
    		invalidateOptionsMenu();
    	}
	}
	
	public final void deselect(EvEventNotification aNotification) {
		selected.remove(aNotification.getId());
		// The main menu is restored only once the last selected notification has been removed.
		if ( selected.size() == 0 ) {
			invalidateOptionsMenu();
		}
	}
	
	public final boolean isSelected(EvEventNotification aNotification) {
		boolean retVal = false;
		try {
			// Matches by id, not by object, so a notification reloaded from the repository keeps
			// its selected state; any exception reports it as not selected.
			if ( this.selected.get(aNotification.getId()) != null ) {
				retVal = true;
			}
		} catch (Exception ex) {
	    	log.error(ex.getMessage(), ex);
	    }
		return retVal;
	}
	
}
