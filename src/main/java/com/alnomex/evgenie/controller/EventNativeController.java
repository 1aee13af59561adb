/*
 * Creates, updates, reschedules, deletes and purges calendar events, and sets or cancels their
 * reminder alarms with AlarmManager. Saving goes through persistEvent, which validates, stores
 * through DataAccess, schedules reminders and syncs invitations; a recurring event is expanded on
 * an AsyncTask into one stored event per occurrence. Deletion is a decision tree over ownership,
 * closure, invitations and licence rules, and ends in deleteEventWithCallback
 * (EventController.deleteEvent) or deleteEventById (local purge plus a remote PURGE_EVENT
 * command). Every alarm is set and cancelled with a PendingIntent from buildReminderIntent, so
 * both sides must use the same event id and trigger. A single lazily created instance is shared
 * through getInstance.
 */
package com.alnomex.evgenie.controller;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.ReminderBroadcastReceiver;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.authorization.EventPermissions;
import com.alnomex.evgenie.backend.BackendClient;
import com.alnomex.evgenie.couchbase.ContributionStore;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.couchbase.DocumentUtils;
import com.alnomex.evgenie.couchbase.EventInvitationStore;
import com.alnomex.evgenie.couchbase.EventStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.device.DeviceParticipationActivity;
import com.alnomex.evgenie.edition.ListRefreshListener;
import com.alnomex.evgenie.edition.Refreshable;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.lifecycle.action.MilestoneHelper;
import com.alnomex.evgenie.lifecycle.model.EventLifecycle;
import com.alnomex.evgenie.lifecycle.model.Milestone;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.EvgenieEventAdminData;
import com.alnomex.evgenie.model.EvgenieEventUserData;
import com.alnomex.evgenie.model.Recurrence;
import com.alnomex.evgenie.model.RemoteCommand;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventNativeController implements EventControllerApi {

	static final Logger logger = LoggerFactory.getLogger(EventNativeController.class);
	
    /**
     * Called after a deletion has run and the change notification has been sent; a deletion that
     * throws is only logged, so the callback is not called then.
     */
    public static interface CompletionCallback {
        void onComplete();
    }
	  
	/**
	 * Shared instance, created on the first call to getInstance and reused afterwards.
	 */
	private static EventNativeController instance;

	/**
	 * Package-visible static entry point that forwards to the private instance method of the given
	 * controller.
	 */
	static void deleteEventWithCallback(EventNativeController controller, String eventId, Context context, CompletionCallback callback) {
		controller.deleteEventWithCallback(eventId, context, callback);
	}

	/**
	 * Switches the device ringer to silent through the audio system service.
	 */
	static void setRingerSilent(Context context) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}
	
	public static EventNativeController getInstance() {
        if (instance == null ){
                  instance = new EventNativeController();
        }
        return instance;
	}

	/**
	 * A recurrent event is not deleted here: the deletion runs later in the dialog's click
	 * handler, after this method has returned, and only if the user picks an option. A
	 * non-recurrent event is deleted at once. If the lookup yields no event, the resulting
	 * exception is logged and nothing is deleted.
	 */
	private void deleteEventWithCallback(final String eventId, final Context ctx, final CompletionCallback callback) {
		try {
			final EvEvent event = EventController2.findEvent(eventId);
			if (event.isRecurrent()) {
				showRecurrenceChoiceDialog(ctx, event, new RecurrenceChoiceListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The superclass sets includeFuture and includePast from the chosen index,
						// so it must run before these flags are read below.
						super.onClick(dialog, which);
						try {
							DataAccess.getInstance();
							List<EvEvent> events;
							// Option 0 deletes only this event. Option 1 calls
							// getRecurrences(event, true). Option 2 calls getRecurrences(event,
							// false). Every event in the list is deleted in turn.
							if(this.getIncludeFuture()) {
								events = DataAccess.getRecurrences(event, this.getIncludePast());
							} else {
								events = new ArrayList<EvEvent>();
								events.add(event);
							}
							
							for (EvEvent next : events) {
								EventController.deleteEvent(next, true);
							}
							// One change notification is sent after all deletions rather than one
							// per event.
							DatabaseManager.getInstance().notifyChanged(EvEvent.class);
							if (callback != null) {
								callback.onComplete();
							}
						} catch (final Exception ex) {
							logger.error(ex.getMessage(), ex);							
						}
					}
				});
			} else {
				EventController.deleteEvent(event, true);
				DatabaseManager.getInstance().notifyChanged(EvEvent.class);
				if (callback != null) {
					callback.onComplete();
				}
			}
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Shows a single-choice list with no item selected (-1) and no buttons. Tapping an item passes
	 * its index to the listener, then dismisses the dialog. A dialog closed any other way never
	 * calls the listener, so no action follows. The title always uses the delete_event string,
	 * including when deleteEventById opens this dialog.
	 */
	private void showRecurrenceChoiceDialog(final Context ctx, final EvEvent event, final OnClickListener listener) {
		try {
			String[] items = ctx.getResources().getStringArray(R.array.recurrence_action_options_array);

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(ctx.getResources().getString(R.string.delete_event, event.getTitle()));
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onClick(dialog, which);
					dialog.dismiss();					
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (final Exception e) {
			logger.error(""+e.getMessage(), e);
		}
	}

	/**
	 * Only cancels the alarm of each reminder in the user data; nothing is written to storage
	 * here. A null alarm list does nothing.
	 */
	@Override
	public final void saveUserData(EvgenieEventUserData data) {
		if (data.getAlarms()!=null) {
			for (EvEventReminder evEventReminder : data.getAlarms()) {
				// Rebuilding the intent with the same event id and trigger gives the same action,
				// and that is what lets cancel find the alarm set earlier.
				PendingIntent intent = buildReminderIntent(data.getEventId(), evEventReminder, EvgenieApplication.getAppContext());
				AlarmManager alarmMgr = (AlarmManager) EvgenieApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
				alarmMgr.cancel(intent);
			}
		}
	}	
	
	/**
	 * Start and end move by the same amount, so the duration stays the same; a negative count
	 * moves the event earlier. Example: 10:00–11:00 shifted by 30 becomes 10:30–11:30. The change
	 * is then saved at once on the calling thread.
	 */
	public final void shiftEventTimes(Context context, EvEvent event, int numberOfMinutes) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(event.getStart());
		cal.add(Calendar.MINUTE, numberOfMinutes);
		event.setStart(cal.getTime());
		cal.setTime(event.getEnd());
		cal.add(Calendar.MINUTE, numberOfMinutes);
		event.setEnd(cal.getTime());
		updateEventSync(context, event);
	}

	/**
	 * A null numberOfMinutes keeps the current length; otherwise it becomes the new length.
	 * Example: a 09:00–10:30 event moved to 14:00 with null becomes 14:00–15:30; with 45 it
	 * becomes 14:00–14:45; with 0 the end equals the start and the move is refused.
	 */
	public final void rescheduleEvent(Fragment fragment, EvEvent event, Date toDate, Integer numberOfMinutes) {

		final long delta;

		if (numberOfMinutes == null) {
			delta = event.getEnd().getTime() - event.getStart().getTime();
		} else {
			delta = numberOfMinutes * 60 * 1000;
		}

		// The event object is changed before the check below, so it keeps the new times in memory
		// even when the move is refused and nothing is saved.
		event.setStart(toDate);
		event.setEnd(new Date(delta + toDate.getTime()));

		if (event.getEnd().getTime() > event.getStart().getTime()) {
			// No Refreshable is passed, so updateEventAsync runs the update on the calling thread;
			// showDialog is true, so the send-notification dialog can appear.
			updateEventFromFragment(fragment, null, event, true, false, false);
		} else {
			Toast.makeText(fragment.getActivity(), fragment.getActivity().getResources().getString(R.string.toast_rescheduling_canceled),
					Toast.LENGTH_SHORT).show();
		}

	}

	private static void scheduleEventReminders(EvEvent event) {

		if (event != null && event.getAlarms() != null) {
			for (EvEventReminder reminder : event.getAlarms()) {
				setOrCancelReminder(event, reminder, false);
			}
		}
	}

	
	/**
	 * When reverse is true the matching alarm is cancelled. Otherwise an alarm is set at the date
	 * from computeReminderDate, but only if that date exists and lies in the future; a null or
	 * past date sets nothing. The event id is taken from the event's user data.
	 */
	private static void setOrCancelReminder(EvEvent event, EvEventReminder reminder, boolean reverse) {

		if (event != null) {
			
			PendingIntent intent = buildReminderIntent(
					event.getUserData().getEventId(),
					reminder, EvgenieApplication.getAppContext());
	
			AlarmManager alarmMgr = (AlarmManager) EvgenieApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
			
			if (reverse) {
				alarmMgr.cancel(intent);
			} else {
				Date alarmDate = EventController.getInstance().computeReminderDate(event, reminder);
				if (alarmDate != null) {
					Date now = new Date();
					if (alarmDate.after(now)) {
						// RTC_WAKEUP fires at wall-clock time even while the device sleeps.
						// Setting an alarm with a matching PendingIntent replaces the earlier
						// alarm for it.
						alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmDate.getTime(), intent);
					}
				}
			}
		}
	}
	
	
	/**
	 * Builds the broadcast to ReminderBroadcastReceiver that carries the event id, trigger,
	 * baseline, description and milestone. Set and cancel both rely on this method producing
	 * matching intents.
	 */
	private static PendingIntent buildReminderIntent(String eventId, EvEventReminder reminder, Context context) {

		int triggerId = reminder.getTrigger();
		
		Intent intent = new Intent(context, ReminderBroadcastReceiver.class);
		// Add data into intent
		Bundle bundle = new Bundle();
		bundle.putString("com.alnomex.evgenie.EXTRA_VISIT_ID", eventId);
		bundle.putInt("com.alnomex.evgenie.EXTRA_REMINDER_TRIGGER", triggerId); 
		  
		// The reminder must have a baseline, since name() is called on it directly.
		bundle.putString("com.alnomex.evgenie.EXTRA_REMINDER_BASELINE", reminder.getBaseline().name());
		bundle.putString("com.alnomex.evgenie.EXTRA_REMINDER_DESCRIPTION", reminder.getDescription());
		bundle.putString("com.alnomex.evgenie.EXTRA_REMINDER_MILESTONE", reminder.getMilestone());
		  
		intent.putExtras(bundle);
		
		// A distinct action per event and trigger keeps the pending intents apart
		intent.setAction("actionVisitAlarm_" + eventId + "_" + triggerId);
		// Extras are not part of PendingIntent matching, and with flags 0 an existing matching
		// PendingIntent is returned unchanged. If one already exists for this event and trigger,
		// it keeps the extras it was first created with.
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	/**
	 * The first start is saved before the first reschedule overwrites it. Each event keeps its own
	 * length. Example: A at 09:00–10:00 and B at 14:00–16:00 become A at 14:00–15:00 and B at
	 * 09:00–11:00. The two events are saved separately, so a refusal of one does not undo the
	 * other.
	 */
	public final void swapEventDates(Fragment fragment, EvEvent event1, EvEvent event2) {

		Date d1 = event1.getStart();
		rescheduleEvent(fragment, event1, event2.getStart(), null);// null
																	// means
																	// "keep current length"
		rescheduleEvent(fragment, event2, d1, null);// null means "keep current
													// length"

	}

	/**
	 * Returns null, with a toast when a context is given, if the end is not after the start or the
	 * title is blank. In every other case it returns the same object that was passed in, usually
	 * before anything has been stored. Recurring events are always expanded in the background. A
	 * single event is saved on the calling thread when there is no listener, and in the background
	 * with a licence limit when there is one.
	 */
	public final EvEvent createOrUpdateEvent(final Context ctx, final ListRefreshListener listener, final EvEvent event) {
		
		final EvEvent recurring;
		
		if (event.getEnd().getTime() <= event.getStart().getTime()) {
			if (ctx != null) {
				Toast.makeText(ctx, ctx.getResources().getString(R.string.toast_update_canceled),
						Toast.LENGTH_SHORT).show();
			}
		} else if (event.getTitle() == null || event.getTitle().trim().equals("")) {
			if (ctx != null) {
				Toast.makeText(ctx, ctx.getResources().getString(R.string.edit_visit__toast_msg__no_event_title),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			
			// A non-empty recurrence string is read as JSON by Recurrence.fromJSon on the worker
			// thread.
			if (event.getRecurrence() != null && !"".equals(event.getRecurrence())) {
				
				try {
					
					recurring = event;
					
					/*
					 * 
					 * A recurrent event: create a series of "real" 
					 * events in separated thread in order not to block the main UI thread
					 * 
					 */
					
					new AsyncTask<Void, Void, Void>() {

						// Written on the worker thread and read in onPostExecute; AsyncTask makes
						// the background writes visible to onPostExecute.
						private boolean failed;

						@Override
						protected Void doInBackground(Void... params) {
							try {
								
								Recurrence rec = Recurrence.fromJSon(recurring.getRecurrence());
								ArrayList<Date> allOccurrences = rec.getAllOccurrences(recurring.getStart());
								
								// The first occurrence is stored as the root of the series. Its
								// stored id is kept as recurrenceId on the same object that the
								// loop below reuses for every later occurrence, and the first date
								// is then removed so it is not stored twice.
								if (allOccurrences.size() > 0) {
									Date first = allOccurrences.get(0);
									recurring.setStartAndKeepDuration(first);
									EvEvent storedEvent = persistEvent(ctx, recurring);
									if (storedEvent!=null) {
										recurring.setRecurrenceId(storedEvent.getId());
										DataAccess.getInstance().saveEventUserData(recurring);
										allOccurrences.remove(0);
									} else {
										failed = true;
									}
								}

								/*
								 * For every successive occurrence the user data should be
								 * recreated in order to generate a different event Id
								 */

								int repeatCount = 1;
								// Capped at 55 stored events: repeatCount starts at 1 and goes up
								// after each store, so it reaches 55 after the 54th loop
								// occurrence. Counting the root, that is 55. A failed occurrence
								// sets failed but the loop keeps going.
								for (Date occurrenceDate : allOccurrences) {
									recurring.clearEventIds();
									recurring.setStartAndKeepDuration(occurrenceDate);
									if (persistEvent(ctx, recurring) == null)
										failed = true;
									repeatCount++;
									// caps the number of occurrences that are created
									if (repeatCount >= 55)
									{
										break;
									}
								}

								
								// Count the use of the saved location
								DataAccess.getInstance().insertUserLocation(recurring.getLocation());

								
								
							} catch (final Exception ex) {
								logger.error(ex.getMessage(), ex);
								failed = true;
							}
							
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							DatabaseManager.getInstance().notifyChanged(EvEvent.class);
							notifyVisitChanged(ctx);
			                if (listener != null) {
			                	listener.onRefresh(!failed);
			                }
						}

					}.execute();
					
				} catch (final Exception ex) {
					logger.error(ex.getMessage(), ex);
				}

				// Returns while the task may still be changing this same object's start and ids,
				// so callers should not rely on its fields until the listener reports.
				return event;

			} else {

				// With no listener the save runs on the calling thread with no licence check and
				// no result reported. The location and the broadcast are still handled even if
				// persistEvent returned null.
				if (listener == null) {
					persistEvent(ctx, event);
					DataAccess.getInstance().insertUserLocation(event.getLocation());
					notifyVisitChanged(ctx);
				} else {
					
					recurring = event;
					
					new AsyncTask<Void, Void, Boolean>() {

						// The location is counted only when the event was actually stored.
						boolean persistEventInBackground() {
							EvEvent storedEvent = persistEvent(ctx, recurring);
							if (storedEvent!=null) {
								DataAccess.getInstance().insertUserLocation(recurring.getLocation());
								return true;
							} else {
								return false;
							}
						}

						@Override
						protected Boolean doInBackground(Void... params) {
							Boolean result;
							// A licence rule decides whether the number of owned events is limited
							// at all.
							boolean unlimitedForUserId = ActionLicenceRules.isAllowed(EvgenieApplication.getAppContext().getResources().getString(R.string.action_id__simultaneous_event_owner___number_of_event_creation_unlimited));
							if (unlimitedForUserId) {
								result = persistEventInBackground();
							} else {
								// Without the unlimited rule, creation is refused once the user
								// owns 20 or more events counted by countOwnedRecentEvents.
								// Example: 19 allows the save, 20 refuses it. On refusal the
								// listener is told twice: onRefresh() here on the worker thread,
								// then onRefresh(false) from onPostExecute.
								int eventNumber = EventController.countOwnedRecentEvents();
								if (eventNumber >= 20) {
				                    if (listener != null) {
				                    	listener.onRefresh();
				                    }
									result = false;
								} else {
									result = persistEventInBackground();
								}
							}
							return result;
						}
						
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
			                if (listener != null) {
			                	listener.onRefresh(result);
			                }
							notifyVisitChanged(ctx);
						}
						
					}.execute();
					
				}

				return event;
				
			}

		}
		
		// Reached only when validation failed.
		return null;
		
	}

	/**
	 * Used both on the UI thread and from worker threads, so it repeats the validation without
	 * showing toasts. It returns the saved event, or null if validation failed or saving threw.
	 * Failures in reminder scheduling or folder creation are logged but still count as success. A
	 * failure in saveEvent or in invitation syncing runs the delete path and returns null.
	 */
	private EvEvent persistEvent(Context ctx, EvEvent event) {
		
		EvEvent result = null;
		
		try {
			if (event.getEnd().getTime() <= event.getStart().getTime()) {
				// Invalid period: nothing is stored
			} else if (event.getTitle() == null || event.getTitle().trim().equals("")) {
				// Missing title: nothing is stored
			} else {
				// A state of 0 is replaced by 100, so an event is never saved with state 0.
				if (event.getState() == 0) {
					event.setState(100);
				}
				DataAccess.getInstance().saveEvent(event);
				try {
					
					// The result is set before reminders and folder creation, so errors in those
					// steps do not turn the save into a failure.
					result = event;
					
					// Schedule the reminders of the event.
					scheduleReminders(event, false);
					AppUtils.createCapturedFolder();
				} catch (final Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
				// Only events of nature Instant or Simple have their invitations synced; any other
				// nature skips this step.
				if ("Instant".equals(event.getNature()) || "Simple".equals(event.getNature())) {
					EventInvitations.syncInvitations(event);
				}
			}
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
			if (event != null) {
				// After a failure, the delete path runs for the event's id to remove whatever was
				// stored. For a recurrent event this opens the choice dialog.
				deleteEventWithCallback(event.getId(), ctx, null);
			}
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Sends an implicit broadcast with the VISIT_CHANGED action; receivers registered for it
	 * refresh their views. ctx must not be null.
	 */
	private static void notifyVisitChanged(Context ctx) {
		// Notify data change:
		Intent intentMsg = new Intent("com.alnomex.evgenie.VISIT_CHANGED");
		ctx.sendBroadcast(intentMsg);
	}
	
	/*
	 * 
	 * Events that are updated from fragment need their data to be saved and
	 * refreshed in the background.
	 */
	public final boolean updateEventFromFragment(final Fragment fragment, final Refreshable refreshable, final EvEvent event,
			final boolean showDialog, final boolean currentUserActivity,
			final boolean forceNotification) {
		
		// A null fragment gives a null activity, which suppresses the validation toasts and the
		// state-change prompt in updateEventAsync.
		final Activity activity = fragment != null ? fragment.getActivity() : null;
		
		return updateEventAsync(activity, refreshable, event, showDialog, currentUserActivity, forceNotification);
	}

	/**
	 * Returns false on failed validation or on an exception. Without a Refreshable it returns
	 * EventController.updateEvent's own result, computed on the calling thread. With one, the
	 * update runs in an AsyncTask and true only means the task was started; refresh() follows
	 * afterwards, and only when an activity is present.
	 */
	private boolean updateEventAsync(final Activity activity, final Refreshable refreshable, final EvEvent event,
			final boolean showDialog, final boolean currentUserActivity,
			final boolean forceNotification) {
		
		try {
			
			if (event.getEnd().getTime() <= event.getStart().getTime()) {
				if (activity != null) {
					Toast.makeText(activity, activity.getResources().getString(R.string.toast_update_canceled),
							Toast.LENGTH_SHORT).show();
				}
				return false;
			} else if (event.getTitle() == null || event.getTitle().trim().equals("")) {
				if (activity != null) {
					Toast.makeText(activity, activity.getResources().getString(R.string.edit_visit__toast_msg__no_event_title),
							Toast.LENGTH_SHORT).show();
				}
				return false;
			} else {

				final EventController.EventChangeListener listener = new EventController.EventChangeListener() {

					@Override
					public void onEventConfirmed(final EvEvent event) {
						// updateEvent may call back from the AsyncTask thread, so the UI work is
						// posted to the main looper.
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (activity != null)
								{
									onEventStateChanged(event, activity);
								}
							}
						});
					}
					
					@Override
					public void onEventChanged(final EvEvent event, 
							                       final boolean broadcastEventIsSet,
							                       final boolean participantIsSet) {
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// The send-notification dialog appears only when the caller asked
								// for it, and only if UiHelper returns a dialog.
								if (showDialog) {
									Dialog dialog = UiHelper.createSendNotificationDialog(activity, event.getId(),
											broadcastEventIsSet,
											participantIsSet);
									if (dialog != null) {
										dialog.show();
									}
								}
							}
						});
					}
				};

				if (refreshable == null) {
					
					boolean result = EventController.getInstance().updateEvent(listener,
							event, currentUserActivity, forceNotification);
					return result;
					
				} else {
					
					new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {
							return EventController.getInstance().updateEvent(listener,
									event, currentUserActivity, forceNotification);
						}

						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							if (activity != null && refreshable != null) {
								refreshable.refresh();
							}
						}

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}
					}.execute();
					
					return true;
					
				}
					
			}
			
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);

		}
		
		return false;
		
	}

	/**
	 * Used by shiftEventTimes. It checks only the period, not the title, and runs the update on
	 * the calling thread. State-change callbacks run directly and only when the context is an
	 * Activity. onEventChanged is empty, so no notification dialog is offered. It returns
	 * updateEvent's result, or false on refusal or an exception.
	 */
	private boolean updateEventSync(final Context context, final EvEvent event) {

		boolean result = false;
		
		try {
			if (event.getEnd().getTime() <= event.getStart().getTime()) {
				Toast.makeText(context, context.getResources().getString(R.string.toast_update_canceled),
						Toast.LENGTH_SHORT).show();
			} else {
				EventController.EventChangeListener listener = new EventController.EventChangeListener() {

					@Override
					public void onEventConfirmed(final EvEvent event) {
						if (context != null && context instanceof Activity) {
							onEventStateChanged(event, (Activity)context);
						}
					}
					
					@Override
					public void onEventChanged(final EvEvent event, 
							                       final boolean broadcastEventIsSet,
							                       final boolean participantIsSet) {
					}
				};

				result = EventController.getInstance().updateEvent(listener, event, false, false);
			}
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return result;
	}

	/**
	 * Returns false only for a null event, an event refused by isEventAllowed, or an exception.
	 * Otherwise it returns true even when only a dialog was shown or the deletion was deferred
	 * until invitees confirm, so true means the request was handled, not that the event is gone.
	 * Non-owners remove the event only from this device.
	 */
	public final boolean deleteEvent(final EvEvent event, final Activity activity,
			final CompletionCallback callback) {
		boolean result = false;
		try {
			if (event == null) {
				return false;
			} else {
				// Archived events: ask whether to delete from this device only or from the cloud
				if (event.isArchived()) {
					try {
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
								activity);
						builder.setTitle(activity.getResources().getString(
								R.string.delete_event, event.getTitle()));
						builder.setMessage(
								activity.getResources().getString(
										R.string.delete_event_from_device_only_or_from_cloud))
								.setNegativeButton(R.string.lang_no, new DeleteArchivedEventFromDeviceClickListener(this, event));
						builder.setPositiveButton(R.string.lang_yes, new DeleteArchivedEventFromCloudClickListener(this, event));
						android.support.v7.app.AlertDialog dialog = builder.create();
						dialog.show();
					} catch (final Exception e) {
						logger.error("" + e.getMessage(), e);
					}
				} else {
					// Events that isEventAllowed rejects cannot be deleted from here; the user
					// gets the hidden-event toast.
					if (!EventLifeCache.isEventAllowed(event)) {
						Toast.makeText(activity, activity.getResources().getString(R.string.message_event_hidden),
								Toast.LENGTH_LONG).show();
						return false;
					} else {
						// Owner branch: for a closed event, the licence decides whether the owner
						// may also delete it from participants. For an open event with
						// invitations, the deletion may first need the invitees' confirmation.
						if (EventPermissions.isCurrentUserOwner(event.getEventData())) {
								if (EventController.getInstance().isClosed(event)) {
									if (EventController.getInstance().hasInvitations(event)) {
										// Without this licence option, or without invitations, a
										// closed event is deleted directly.
										boolean deletionFromParticipantsAllowed = ActionLicenceRules.isAllowed(EvgenieApplication.getAppContext().getResources().getString(
												R.string.action_id__delete_event_when_terminated__owner__options_from_my_evegneie_all_participant));
										if (deletionFromParticipantsAllowed) {
											try {
												android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
														activity);
												builder.setTitle(activity.getResources().getString(R.string.delete_event, event.getTitle()));
												builder.setMessage(activity.getResources().getString(R.string.delete_event_keep_on_participants))
													.setNegativeButton(R.string.lang_no, new DeleteEventForOwnerOnlyClickListener(this, event, activity, callback));
												builder.setPositiveButton(R.string.lang_yes, new DeleteEventForParticipantsTooClickListener(this, activity, event));
												android.support.v7.app.AlertDialog dialog = builder.create();                                    
												dialog.show();
											} catch (final Exception e) {
												logger.error("" + e.getMessage(), e);
											}
										} else {
											deleteEventWithCallback(event.getId(), activity, callback);
										}
									} else {
										deleteEventWithCallback(event.getId(), activity, callback);
									}
								} else {
									if (EventController.getInstance().hasInvitations(event)) {
										if (event.isDeletionInProgress()) {
											// A deletion already requested is carried out once
											// isDeletionComplete reports it done. Otherwise the
											// owner sees the invitees still pending and may delete
											// anyway.
											boolean done = EventController.isDeletionComplete(event);
											if (done) {
												deleteEventWithCallback(event.getId(), activity, callback);
											} else {
												confirmDeleteWithInvitees(event, activity, callback);
											}
										} else {
											// When this licence rule applies, the event is only
											// marked for deletion and the owner is told that
											// invitees must confirm; nothing is deleted now. A
											// later call to deleteEvent then takes the
											// isDeletionInProgress branch above.
											boolean approvalNeeded = ActionLicenceRules.isAllowed(EvgenieApplication.getAppContext().getResources().getString(
									        	R.string.action_id__delete_planned_event_by_owner_before_active__notification_warning_read_confirmation));
											if (approvalNeeded) {
												try {
													// Ask from invitee's confirmation:
													EventController.markDeletionInProgress(event);
													try {
														android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
																activity);
														builder.setTitle(activity.getResources().getString(R.string.delete_event, event.getTitle()));
														builder.setMessage(activity.getResources().getString(R.string.invitees_must_confirm_event_deletion, event.getTitle()))
														.setPositiveButton(R.string.ok, null);
														android.support.v7.app.AlertDialog dialog = builder.create();                                    
														dialog.show();
													} catch (final Exception e) {
														logger.error("" + e.getMessage(), e);
													}
												} catch (final Exception e) {
													logger.error(e.getMessage(), e);
												}					
											} else {
												deleteEventWithCallback(event.getId(), activity, callback);
											}
										}
									} else {
										deleteEventWithCallback(event.getId(), activity, callback);
									}
								}
						} else {
							// Not the owner: confirm a pending deletion or decline the
							// invitation, then remove the event from this device
							if (event.isDeletionInProgress()) {
								// Confirms the owner's pending deletion request; otherwise the
								// invitation, if any, is answered with NO_PARTICIPATION before the
								// local copy is removed.
								EventController.confirmDeletion(event);
							} else {
								EventInvitation invite = EventInvitations.getEventInvitation(event);
								if (invite != null) {
									DataAccess.updateInvitationResponse(invite, EnumInvitationResponse.NO_PARTICIPATION);							
								}
							}
							// Purges the local documents and writes a remote purge command; a
							// recurrent event first asks which occurrences to remove.
							deleteEventById(activity, event.getId());
						}
					}
				}
				result = true;
			}
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Lists the pending invitees' names, separated by commas, in the message. For entries X, Y and
	 * Z the text is "X, Y, Z"; an empty collection gives an empty list. Only the positive button
	 * deletes, through the same path as a direct delete.
	 */
	private void confirmDeleteWithInvitees(final EvEvent event, final Activity activity,
			final CompletionCallback callback) {
		try {
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
			builder.setTitle(activity.getResources().getString(R.string.delete_event, event.getTitle()));
			Collection<AddressBookPersonEntry> pendingInvitees = EventController.getPendingDeletionInvitees(event);
			String pendingInviteeNames = "";
			for (AddressBookPersonEntry next : pendingInvitees) 
			{
				pendingInviteeNames += (pendingInviteeNames.isEmpty() ? "" : ", ") + next.getNonEmptyName();
			}
			builder.setMessage(activity.getResources().getString(R.string.these_invitees_didnt_confirm_event_deletion, pendingInviteeNames)).setNegativeButton(R.string.lang_no, null);
			builder.setPositiveButton(R.string.lang_yes, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteEventWithCallback(event.getId(), activity, callback);
					dialog.dismiss();
				}});
			android.support.v7.app.AlertDialog dialog = builder.create();                                    
			dialog.show();
			
		} catch (final Exception e) {
			logger.error("" + e.getMessage(), e);
		}					
	}


	/**
	 * Returns true only when the event is allowed, the current user's invitee entry has a manager
	 * role and MilestoneHelper allows the move to the new state. Without a manager entry the user
	 * gets a toast. A manager whose transition is refused gets a dialog. A null invitee list
	 * counts as having no entry.
	 */
	public final boolean changeEventState(final Activity activity, final EvEvent event, final int state) 
	{
		if (EventLifeCache.isEventAllowed(event)) 
		{
			boolean transitionAllowed = MilestoneHelper.hasMilestoneTransition(event, state);

			AddressBookPersonEntry currentUserEntry = null;
			if (event.getInvitees() != null) {
				currentUserEntry = EventController.findCurrentUserEntry(event);
			}
			
			if (currentUserEntry != null && currentUserEntry.getParticipantRole().isManager()) {
				if (transitionAllowed) {
					// The old state is captured before setState overwrites it, so
					// handleStateChange receives the old state as an argument and the new one on
					// the event.
					final int eventState = event.getState();
					EventController.getInstance().transitionState(event.getId(), state);
					event.setState(state);
					EventController.EventChangeListener listener = new  EventController.EventChangeListener() {
						
						@Override
						public void onEventConfirmed(final EvEvent event) {
							onEventStateChanged(event, activity);
						}
						
						@Override
						public void onEventChanged(final EvEvent event, 
								                       final boolean broadcastEventIsSet,
								                       final boolean participantIsSet) {
						}
					};
					EventController.handleStateChange(listener, event, eventState);
					return true;
				}
				if (activity != null) {
					String title = activity.getResources().getString(R.string.activation_not_allowed_title);
					String message = activity.getResources().getString(R.string.activation_not_allowed_msg);
					try {
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
						builder.setTitle(title);
						builder.setMessage(message);
						builder.setPositiveButton(R.string.dialog_ok, new DismissActivationNotAllowedClickListener(this));
						android.support.v7.app.AlertDialog dialog = builder.create();
						dialog.show();
					} catch (final Exception e) {
						logger.error(e.getMessage());
					}
				}
				return false;
			}
			if (activity != null) 
			{
				Toast.makeText(activity, R.string.need_manager_role, Toast.LENGTH_LONG).show();
			}
		} else {
			if (activity != null) {
				Toast.makeText(activity, activity.getResources().getString(R.string.message_event_hidden),
						Toast.LENGTH_LONG).show();
			}
		}
		return false;

	}

	/**
	 * Unlike setOrCancelReminder, this uses a date the caller has already computed, together with
	 * the given context. alarmDate must not be null, and a date that is not in the future sets
	 * nothing.
	 */
	public static void scheduleReminder(EvEvent event, Date alarmDate, EvEventReminder reminder, Context ctx) {

		if (event != null) {
			PendingIntent intent = buildReminderIntent(
					event.getUserData().getEventId(),
					reminder, ctx);
	
			AlarmManager alarmMgr = (AlarmManager) ctx
					.getSystemService(Context.ALARM_SERVICE);

			Date now = new Date();
			if (alarmDate.after(now)) {
				alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmDate.getTime(), intent);
			}
		}
		
	}

	
	/**
	 * Acts only when the new state is 400 and an activity is present. RINGER_MODE_SILENT is the
	 * lowest ringer mode, so silentMode here is true when the ringer is in vibrate or normal mode.
	 * With state 400, startDueState is true, so a ringer that is not silent gives the prompt with
	 * the silent-mode choice, and one already silent gives the prompt without it.
	 */
	public final void onEventStateChanged(final EvEvent event, final Activity activity) {
		try {
			if (activity != null) {
				if (event.getState() == 400) {
					if (activity != null) {
						boolean silentMode = false;
						AudioManager audioMgr = (AudioManager) activity
								.getSystemService(Context.AUDIO_SERVICE);
						int ringerMode = audioMgr.getRingerMode();
						if (ringerMode > AudioManager.RINGER_MODE_SILENT) {
							silentMode = true;
						}
						boolean startDueState = event.getState() == 400 || event.getState() == 200 || (event.getState() == 300);
						if (silentMode || startDueState) {
							if (silentMode && !startDueState) {
								AlertDialog alertDialog = new AlertDialog.Builder(
										activity)
										.setTitle(
												activity.getResources()
														.getString(
																R.string.dialog_title_switch_mode))
										.setPositiveButton(
												activity.getResources()
														.getString(
																R.string.dialog_yes),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														AudioManager audioMgr = (AudioManager) activity
																.getSystemService(Context.AUDIO_SERVICE);
														audioMgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
														dialog.dismiss();
													}
												})
										.setNegativeButton(
												activity.getResources()
														.getString(
																R.string.dialog_no),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).create();

								alertDialog.show();
							} else if (startDueState && !silentMode) {
								showParticipationPrompt(event, false, activity);
							} else {
								showParticipationPrompt(event, true, activity);
							}
						}
					}
				}
			}
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		
	}

	/**
	 * The dialog cannot be dismissed without a button. Both buttons apply the silent-mode radio
	 * choice when it is offered, but only Yes opens DeviceParticipationActivity with the event.
	 * When silent mode is not offered, the ring-mode section is hidden and the radio button is
	 * never read.
	 */
	private void showParticipationPrompt(final EvEvent event, final boolean useSilentMode, final Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final ViewGroup dialogView = (ViewGroup) inflater.inflate(
				R.layout.change_device_participation_prompt_dialog, null);
		if (!useSilentMode) {
			View layoutRingMode = dialogView
					.findViewById(R.id.layoutRingMode);
			layoutRingMode.setVisibility(View.GONE);
		}
	
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
	
		// set dialog message
		alertDialogBuilder
				.setMessage(
						activity.getResources().getString(
								R.string.dialog_title_change_participant))
				.setView(dialogView)
				.setCancelable(false)
				.setPositiveButton(
						activity.getResources().getString(R.string.dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
								if (useSilentMode) {
									RadioButton radioButtonSilent = (RadioButton) dialogView
											.findViewById(R.id.radioButtonSilent);
									if (radioButtonSilent.isChecked()) {
										AudioManager audioMgr = (AudioManager) activity
												.getSystemService(Context.AUDIO_SERVICE);
										audioMgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
									}
								}
	
								Intent participantIntent = new Intent(activity,
										DeviceParticipationActivity.class);
	
								// If DeviceParticipationActivity is already in the task, the
								// activities above it are closed and it is brought forward instead
								// of being stacked again.
								participantIntent
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
								event.clearCache();
	
								participantIntent.putExtra(
										"com.alnomex.evgenie.EXTRA_VISIT",
										event);
	
								// The participation form saves the changes it makes
								participantIntent.putExtra("EXTRA_SAVE_CHANGES",
										true);
	
								activity.startActivity(participantIntent);
							}
						})
				.setNegativeButton(
						activity.getResources().getString(R.string.dialog_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
								if (useSilentMode) {
									RadioButton radioButtonSilent = (RadioButton) dialogView
											.findViewById(R.id.radioButtonSilent);
									if (radioButtonSilent.isChecked()) {
										AudioManager audioMgr = (AudioManager) activity
												.getSystemService(Context.AUDIO_SERVICE);
										audioMgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
									}
								}
							}
						});
	
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
	
		// show it
		alertDialog.show();
	}


	/**
	 * Does nothing when no event is found. A recurrent event asks which occurrences to purge.
	 * Otherwise the event is purged with propagate true, so a remote purge command is written, and
	 * a change notification is sent.
	 */
	public final void deleteEventById(Context context, String eventId) {
		try {
			EvEvent event = EventController2.findEvent(eventId);
			if (event != null) {
				if (event.isRecurrent()) {
					showRecurrenceChoiceDialog(context, event, new PurgeEventRecurrenceChoiceListener(this, event));
				} else {
					purgeEvent(event, true);
					DatabaseManager.getInstance().notifyChanged(EvEvent.class);
				}
			}
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Maps the chosen index to two flags: 0 gives neither flag, 1 gives both, and 2 gives only
	 * includeFuture. Before any click, and for any other index, the flags stay as they were (false
	 * at first). The indexes follow the order of recurrence_action_options_array, and subclasses
	 * must call super.onClick before reading the flags.
	 */
	public abstract static class RecurrenceChoiceListener implements OnClickListener {
		private boolean includeFuture;
		private boolean includePast;

		public final boolean getIncludeFuture() {
			return this.includeFuture;
		}
		
		public final boolean getIncludePast() {
			return this.includePast;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				// Current event
				this.includeFuture = false;
				this.includePast = false;
				break;
			case 1:
				// This and the future events: the series is read from this event's start
				this.includeFuture = true; 
				this.includePast = true;
				break;
			case 2:
				// All events of the series
				this.includeFuture = true; 
				this.includePast = false;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Schedules every milestone reminder of the lifecycle against the visit. A reminder whose
	 * computed date is past or null is skipped. The lifecycle's milestone list must not be null.
	 */
	@Override
	public final void updateLifecycleForEvent(EventLifecycle lifecycleData, EvEvent visit) {
		for (Milestone m : lifecycleData.getMilestones()) {
			if (m.getReminders() != null) {
				for (EvEventReminder r : m.getReminders()) {
					setOrCancelReminder(visit, r, false);
				}
			}
		}
	}

	/**
	 * Alarms are matched by lifecycleData.getEventId(), so they are cancelled only if that id
	 * equals the user-data event id used when they were scheduled. A null lifecycle does nothing.
	 */
	@Override
	public final void cancelLifecycleReminders(EventLifecycle lifecycleData) {
		if (lifecycleData != null) {
			for (Milestone m : lifecycleData.getMilestones()) {
				if (m.getReminders()!= null) {
					for (EvEventReminder r : m.getReminders()) {
						PendingIntent intent = buildReminderIntent(
								lifecycleData.getEventId(),
								r, EvgenieApplication.getAppContext());
						AlarmManager alarmMgr = (AlarmManager) EvgenieApplication
								.getAppContext().getSystemService(Context.ALARM_SERVICE);
						alarmMgr.cancel(intent);
					}
				}
			}
		}
	}


	/**
	 * Cancels each alarm of the event; an error is logged and stops the remaining cancellations
	 * for this event.
	 */
	private static void cancelEventReminders(EvEvent event) {
		try {
			if (event.getAlarms() != null) {
				for (EvEventReminder reminder : event.getAlarms()) {
					setOrCancelReminder(event, reminder, true);
				}
			}
		} catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * With recurrences, reminders are scheduled for every event that getRecurrences returns from
	 * this event's start date; otherwise only for this event.
	 */
	@Override
	public final void scheduleReminders(EvEvent event, boolean withRecurrences) {

		if (withRecurrences) {
      		List<EvEvent> allEvents = DataAccess.getInstance().getRecurrences(event, event.getStart());
			for (EvEvent singleEvent : allEvents) {
				scheduleEventReminders(singleEvent);
			}
			
		} else {
			scheduleEventReminders(event);
		}
	}

	/**
	 * Mirrors scheduleReminders, so the same set of events is cancelled as was scheduled.
	 */
	@Override
	public final void cancelReminders(EvEvent event, boolean withRecurrences) {
		if (withRecurrences) {
      		List<EvEvent> allEvents = DataAccess.getInstance().getRecurrences(event, event.getStart());
			for (EvEvent singleEvent : allEvents) {
				cancelEventReminders(singleEvent);
			}
			
		} else {
			cancelEventReminders(event);
		}
	}

    /**
     * Removes every local trace of the event: reminders first, while the event's data can still be
     * read, then the event, user-data and admin-data documents, the pending push change,
     * invitations and contributions. One try block covers all the steps, so a failure part way
     * leaves the earlier purges in place.
     */
    static void purgeEvent(EvEvent event, boolean propagate) {
        if (event != null) {
            try {
                cancelEventReminders(event);
                DocumentUtils.purgeDocument(event.getId());
                DocumentUtils.purgeDocument(event.getUserData().getId());
      			DataAccess.getInstance().deleteDocumentPushChange(event.getId());
                if (event.getEventAdminData() != null) {
                    DocumentUtils.purgeDocument(event.getEventAdminData().getId());
                }
                EventInvitation sharedInvite = EventInvitations.getEventInvitation(event);
                for (EventInvitation next : EventInvitations.getInvitations(event).values()) {
                    // The invitation matching this device's shared invite is kept and answered
                    // with NO_PARTICIPATION; every other invitation document is purged.
                    if (next.equals(sharedInvite)) {
                        // If a pending invitation corresponds to the shared invite on this 
                        // device, this invitation cannot be deleted, but the "NO_PARTICIPATION"
                        // must be put.
                        new EventInvitationStore().updateInvitationResponse(next, EnumInvitationResponse.NO_PARTICIPATION);
                    } else {
                        // Other invitations stored on this device may be deleted
                        DocumentUtils.purgeDocument(next.getId());
                    }
                }
                new ContributionStore().purgeContributionsForEvent(event.getId());
                // With propagate, a PURGE_EVENT command holding the event id is saved as a new
                // document in the local database, so that it can reach other devices.
                if (propagate) {
                    if (event != null) {
                        try
                        {
                            // Propagate remote command:
                            final RemoteCommand command = RemoteCommand.create(RemoteCommand.EnumCommandType.PURGE_EVENT);
                            command.put("eventId", event.getId());
                            
                            String documentId = DocumentUtils.generateId(RemoteCommand.DOC_TYPE);
                            Database db = DatabaseManager.getInstance().getDatabase();
                            Document document = db.getDocument(documentId);
                            // putProperties writes the command into the database; its id is copied
                            // back into the command object afterwards.
                            document.putProperties(command);
                            command.setId(document.getId());
                        }
                        catch (final Exception ex)
                        {
                             logger.error(ex.getMessage(), ex);
                        }
                    }
                }
            } catch (final Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }
	
    
    /**
     * Purges without writing a remote command, unlike deleteEventById, which passes true.
     */
    @Override
	public final void purgeEventById(String eventId) {
		EvEvent event = EventController2.findEvent(eventId);
		purgeEvent(event, false);
	}

	/**
	 * The event for the lifecycle's id must exist, or the exception reaches the caller. The old
	 * lifecycle's alarms are cancelled before it is replaced, the admin data is stored, and then
	 * the new milestone reminders are scheduled. Without admin data, only a warning is logged.
	 */
	public final void replaceLifecycle(EventLifecycle lifecycleData) {
		EvEvent event = EventController2.findEvent(lifecycleData.getEventId());
		EvgenieEventAdminData eventAdminData = event.getEventAdminData();
		if (eventAdminData != null) {
			// delete old:
			cancelLifecycleReminders(eventAdminData.getLifecycle());
			
			// Set new:
			EventStore store = new EventStore();
			eventAdminData.setLifecycle(lifecycleData);
			store.updateAdminData(eventAdminData, lifecycleData.getEventId());

			updateLifecycleForEvent(lifecycleData, EventController2.findEvent(lifecycleData.getEventId()));

		} else {
			logger.warn("Attempt to update EvgenieEventAdminData of the event " + event.getTitle() + " but EvgenieEventAdminData is null");
		}
	}
    
    /**
     * A queued backend deletion job with priority 1. It waits for a network connection, is kept
     * across restarts, and shares the group delete_event, so jobs in that group run one at a time.
     */
    final class DeleteEventJob extends Job
    {
       private final EvEvent event;
       
       protected DeleteEventJob(EvEvent event)
       {
           super(new Params(1)
           .requireNetwork().persist().groupBy("delete_event"));
           this.event = event;
       }
       
       @Override
       public final void onAdded() {
       }

       @Override
       protected final void onCancel() {
       }

       @Override
       protected final boolean shouldReRunOnThrowable(Throwable throwable) {
           // Any throwable asks the queue to run the job again.
           return true;
       }

       @Override
       public final void onRun() throws Throwable 
       {
           BackendClient.getInstance();
           event.getId();
           BackendClient.deleteEvent();
       }
   }

}
