/*
 * A started service that puts one event's reminder in an overlay window at the bottom of the
 * screen, above other apps and without taking focus. onCreate inflates the layout and adds it to
 * the window manager once. Each onStartCommand reads the visit id, trigger, baseline, description
 * and milestone from the intent extras into fields and refills the same view. The open, postpone
 * and remind buttons show only for an EVENT_START baseline. Postpone and remind both flip the
 * ViewAnimator to a second page whose five delay labels get either DelayClickListener (shift the
 * event) or PostponeClickListener (schedule another reminder). Most actions end in dismiss, which
 * stops the service so onDestroy removes the overlay.
 */
package com.alnomex.evgenie;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.authorization.VisitTracker;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.data.EventRepository;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.lifecycle.view.LifecycleActivity;
import com.alnomex.evgenie.model.EnumReminderBaseline;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventReminder;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReminderWindow extends Service
{
	private final static Logger logger = LoggerFactory.getLogger(ReminderWindow.class);
	private final Messenger messenger = new Messenger(new MessengerHandler());
	private WindowManager windowManager;
	Context context;

	EvEvent event;
	private String displayedDescription;
	private static ReminderWindow instance;
	View view;
	/**
	 * Holds MAX_VALUE only until the first intent with extras arrives. After that it holds the
	 * extra's value, or 0 when that key is absent.
	 */
	int trigger = Integer.MAX_VALUE;
	/**
	 * Null means no baseline, and then the open, postpone and remind buttons stay hidden.
	 */
	private EnumReminderBaseline baseline;

	private String description;

	private String milestone;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		context = this;

		instance = this;
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		view = LayoutInflater.from(ReminderWindow.this).inflate(R.layout.reminder_window, null);

		// Full width and content height. TYPE_PHONE draws above other apps, and FLAG_NOT_FOCUSABLE
		// leaves key input with the window underneath.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER;
		layoutParams.windowAnimations = android.R.style.Animation_InputMethod;
		// The view is added once per service instance, so later onStartCommand calls only update
		// its contents.
		windowManager.addView(view, layoutParams);
		
		View close = view.findViewById(R.id.closeImg);
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				dismiss();
			}
		});
	}
	
	/**
	 * Schedules a fresh reminder for the same event, at the current time plus the chosen delay. It
	 * carries the current description, milestone and baseline, so the next window can show the
	 * same text and buttons. For example, 15 minutes gives 15 * 60000 = 900000 ms after now.
	 */
	private final class PostponeClickListener implements View.OnClickListener
	{
		private final int minutes;
		/**
		 * The trigger is copied when the remind page is opened, not when the delay is clicked.
		 */
		private final int trigger;
		public PostponeClickListener(int delayInMinutes, int reminderTrigger)
		{
			minutes = delayInMinutes;
			trigger = reminderTrigger;
		}
		@Override
		public final void onClick(View v)
		{
			try
			{
				Date reminderTime = new Date(System.currentTimeMillis() + (minutes*60000L));
				
				String baselineStr = (baseline != null) ? baseline.name() : null;

				EvEventReminder reminderData = EvEventReminder.create(trigger, description, milestone, baselineStr);
				EventNativeController.getInstance().scheduleReminder(event, reminderTime, reminderData, ReminderWindow.this);
			}
			catch(Exception ex)
			{
				// A scheduling failure is only logged, and the window is still dismissed.
				logger.error(ex.getMessage(), ex);
			}
			
			dismiss();
		}
	}
	
	/**
	 * Moves the whole event later by the chosen minutes, or far enough that it starts that many
	 * minutes from now. It first scans all other events for one that overlaps the current event's
	 * start.
	 */
	private final class DelayClickListener implements View.OnClickListener
	{
		private final int minutes;
		public DelayClickListener(int delayInMinutes)
		{
			minutes = delayInMinutes;
		}
		@Override
		public final void onClick(View v)
		{
			try
			{
				EvEvent nextEvent = null;
				Date eventStartTime = event.getStart();
				Date eventEndTime = event.getEnd();

				EventRepository eventRep = EventRepositoryHolder.getInstance();
				Collection<EvEvent> eventsToShow = eventRep.getAllEvents();
				for( EvEvent e : eventsToShow )
				{
					if( e.getId() == event.getId() ) continue;
					// Counts as a conflict if the other event starts within [start, end) of this
					// one, or starts before this one's start and ends after it.
					if( (e.getStart().after(eventStartTime) || e.getStart().equals(eventStartTime)) && e.getStart().before(eventEndTime)
				     || (e.getEnd().after(eventStartTime) && e.getStart().before(eventStartTime)) )
					{
						//Conflict found
						nextEvent = e;
						break;
					}
				}
				
				// The radio button chooses the baseline: checked means relative to now, otherwise
				// the shift is relative to the event's own start.
				boolean wantsRelative = false;
				try
				{
					RadioButton rb1 = (RadioButton) view.findViewById(R.id.radioButtonRelatifToNow);
					wantsRelative = rb1.isChecked();
				}
				catch(Exception ex)
				{
					logger.error(ex.getMessage(), ex);
					wantsRelative = false;
				}
				int duration = minutes;
				if( wantsRelative )
				{
					//Shift so that the event starts the given minutes from now
					long evTime = event.getStart().getTime();
					long nowTime = new Date().getTime();
					// Example: the event starts at 10:00, it is now 10:20, and 15 is chosen. The
					// gap is 15 + 20 = 35 minutes, so the event moves to 10:35, which is now + 15.
					// If the event started at 11:00 instead, the gap would be 15 - 60 = -45.
					long gap = (minutes*60000L) +  nowTime - evTime;
					duration = (int) (gap / 60000);
				}
				
				if( nextEvent != null )
				{
					// Only a positive shift is applied. A zero or negative duration leaves the
					// event unchanged and just dismisses.
					if( duration > 0 )
					{
						EventNativeController eventNativeController = EventNativeController.getInstance();
						eventNativeController.shiftEventTimes( ReminderWindow.this, event, duration );
						Toast.makeText(ReminderWindow.this, getResources().getString(R.string.alarm_notif_visit, event.getTitle()), Toast.LENGTH_LONG).show();
					}
				}
				else if( duration > 0 )
				{
					EventNativeController eventNativeController = EventNativeController.getInstance();
					eventNativeController.shiftEventTimes( ReminderWindow.this, event, duration );
					Toast.makeText(ReminderWindow.this, getResources().getString(R.string.alarm_notif_visit, event.getTitle()), Toast.LENGTH_LONG).show();
				}
			}
			catch(Exception ex)
			{
				logger.error(ex.getMessage(), ex);
			}
			
			dismiss();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A restarted service can get a null intent. In that case, and when there are no extras,
		// nothing is read and the view keeps its last contents.
		if( intent == null || intent.getExtras() == null ) return super.onStartCommand(intent, flags, startId);
		
		String visitId = intent.getExtras().getString("com.alnomex.evgenie.EXTRA_VISIT_ID");
		trigger = intent.getExtras().getInt("com.alnomex.evgenie.EXTRA_REMINDER_TRIGGER");
		String baselineStr = intent.getExtras().getString("com.alnomex.evgenie.EXTRA_REMINDER_BASELINE");
		if( baselineStr == null ) baseline = null;
		else try
		{
			// valueOf throws for an unknown name. The error is logged and baseline keeps whatever
			// value it had before.
			baseline = EnumReminderBaseline.valueOf(baselineStr);
		}
		catch(Exception ex)
		{
			logger.error(ex.getMessage(), ex);
		}
		
		description = intent.getExtras().getString("com.alnomex.evgenie.EXTRA_REMINDER_DESCRIPTION");
		milestone = intent.getExtras().getString("com.alnomex.evgenie.EXTRA_REMINDER_MILESTONE");
		// The description is normalised to empty so the label check below hides it. The milestone
		// may stay null.
		if( description == null ) description = "";
		
		if( visitId != null )
		{
			event = EventController2.findEvent(visitId);
			
			displayedDescription = description;
			
			TextView evTitleView = (TextView) view.findViewById(R.id.eventTitle);
			if( evTitleView != null )
				evTitleView.setText(event.getTitle());

			TextView startCal = (TextView) view.findViewById(R.id.eventStart);
			if( startCal != null )
				startCal.setText(DateFormat.getDateTimeInstance().format(event.getStart()));

			TextView descrView = (TextView) view.findViewById(R.id.reminderDescription);
			View label = view.findViewById(R.id.reminderLabel);
			// The label is hidden both when the text is empty and when the description view is
			// missing.
			if( displayedDescription != null && displayedDescription.length() > 0 && descrView != null )
			{
				label.setVisibility(View.VISIBLE);
				descrView.setText(displayedDescription);
			}
			else
			{
				label.setVisibility(View.GONE);
			}

			View openButton = view.findViewById(R.id.buttonOpen);
			if( openButton != null )
			{
				if( EnumReminderBaseline.EVENT_START.equals(baseline) )
				{
					openButton.setVisibility(View.VISIBLE);
					openButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public final void onClick(View v)
						{
							// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
							// service context.
							Intent intent = new Intent(context, LifecycleActivity.class);
							intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ReminderWindow.this.startActivity(intent);
							dismiss();
						}
					});
				}
				else openButton.setVisibility(View.GONE);
			}

			View postponeButton = view.findViewById(R.id.buttonPostpone);
			if( postponeButton != null )
			{
				if( EnumReminderBaseline.EVENT_START.equals(baseline) )
				{
					postponeButton.setVisibility(View.VISIBLE);
					postponeButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public final void onClick(View clickedView)
						{
							ViewAnimator animator = (ViewAnimator) view.findViewById(R.id.viewAnimator);
							
							// Lets the user return from the delay page to the first page without
							// dismissing.
							ReminderWindow.this.setupBackButton();

							//Display Radio Group "Baseline"
							view.findViewById(R.id.radioGroupDelayBaseline).setVisibility(View.VISIBLE);
							
							view.findViewById(R.id.textViewEdit).setOnClickListener(new View.OnClickListener()
							{
								@Override
								public final void onClick(View v)
								{
									// The visited event is recorded before the detail screen opens
									// for consultation.
									VisitTracker.getInstance().setVisitedEvent(event);
									
									Bundle bundle = new Bundle();
									bundle.putString("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
									bundle.putString("com.alnomex.evgenie.VisitActionToDo", "com.alnomex.evgenie.VisitActionConsulting");
									EventDetailActivity.start(ReminderWindow.this, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, -1);

									dismiss();
								}
							});
							
							// The same five labels serve both pages. Their listeners are replaced
							// each time a page is opened, so the button pressed last decides
							// whether a delay shifts the event or reschedules the reminder.
							view.findViewById(R.id.textView5).setOnClickListener(new DelayClickListener(5));
							view.findViewById(R.id.textView15).setOnClickListener(new DelayClickListener(15));
							view.findViewById(R.id.textView30).setOnClickListener(new DelayClickListener(30));
							view.findViewById(R.id.textView60).setOnClickListener(new DelayClickListener(60));
							view.findViewById(R.id.textView120).setOnClickListener(new DelayClickListener(120));
							
							// Switches to the delay page after its listeners are in place.
							animator.showNext();
						}
					});
				}
				else postponeButton.setVisibility(View.GONE);
			}

			View remindButton = view.findViewById(R.id.buttonRemind);
			if( remindButton!= null )
			{
				if( EnumReminderBaseline.EVENT_START.equals(baseline) )
				{
					remindButton.setVisibility(View.VISIBLE);
					remindButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public final void onClick(View clickedView)
						{
							ViewAnimator animator = (ViewAnimator) view.findViewById(R.id.viewAnimator);
							
							ReminderWindow.this.setupBackButton();

							//Hide Radio Group "Baseline"
							view.findViewById(R.id.radioGroupDelayBaseline).setVisibility(View.GONE);
							
							view.findViewById(R.id.textViewEdit).setOnClickListener(new View.OnClickListener()
							{
								@Override
								public final void onClick(View v)
								{
									VisitTracker.getInstance().setVisitedEvent(event);
									
									Bundle bundle = new Bundle();
									bundle.putString("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
									bundle.putString("com.alnomex.evgenie.VisitActionToDo", "com.alnomex.evgenie.VisitActionConsulting");
									EventDetailActivity.start(ReminderWindow.this, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, -1);

									dismiss();
								}
							});
							
							// Each listener gets the trigger value current at the moment remind is
							// pressed.
							view.findViewById(R.id.textView5).setOnClickListener(new PostponeClickListener(5, trigger));
							view.findViewById(R.id.textView15).setOnClickListener(new PostponeClickListener(15, trigger));
							view.findViewById(R.id.textView30).setOnClickListener(new PostponeClickListener(30, trigger));
							view.findViewById(R.id.textView60).setOnClickListener(new PostponeClickListener(60, trigger));
							view.findViewById(R.id.textView120).setOnClickListener(new PostponeClickListener(120, trigger));
							
							animator.showNext();
						}
					});
				}
				else remindButton.setVisibility(View.GONE);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		instance = null;
		// Removes the overlay. Once onCreate has run, view is set.
		if(view != null) windowManager.removeView(view);
	}
	
	final void dismiss()
	{
		// Stopping its own class ends this service, which leads to onDestroy and removal of the
		// overlay.
		stopService(new Intent(ReminderWindow.this, ReminderWindow.class));
	}
	
	final void setupBackButton()
	{
		// Called each time a delay page opens, so the back listener is simply set again.
		View backButton = view.findViewById(R.id.buttonBack);
		if( backButton != null )
			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public final void onClick(View v)
				{
					((ViewAnimator) view.findViewById(R.id.viewAnimator)).showPrevious();
				}
			});
	}
	
	/** Handles incoming messages to this service. */
	private final class MessengerHandler extends Handler
	{
		@Override
		public final void handleMessage(Message msg)
		{
			@SuppressWarnings("unused")
			int msgWhat = msg.what;
			super.handleMessage(msg);
		}
	}
}
