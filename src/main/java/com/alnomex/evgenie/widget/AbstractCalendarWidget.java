/*
 * Base for the app's home-screen calendar widgets. It redraws the placed instances by calling
 * onUpdate when the custom change broadcast or the system date change arrives. It also offers two
 * static helpers that subclasses use while building RemoteViews: renderEventsBitmap draws one
 * day's events from the event repository as coloured bars placed by time of day, and
 * setClickIntents wires a layout's refresh, create and list buttons.
 */
package com.alnomex.evgenie.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.RemoteViews;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.mainView.MainViewMaterialActivity;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.Calendar;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCalendarWidget extends AppWidgetProvider
{
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(AbstractCalendarWidget.class);

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(final Context context)
	{
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(final Context context)
	{
		super.onEnabled(context);
	}

	/**
	 * Only these two actions are handled here; every other broadcast, including the standard
	 * widget update, goes to AppWidgetProvider, which dispatches it to onUpdate and the other
	 * callbacks.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		if (action.equals("com.alnomex.evgenie.VISIT_CHANGED") || action.equals(Intent.ACTION_DATE_CHANGED))
		{
			final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			final int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, AbstractCalendarWidget.class));
			onUpdate(context, mgr, appWidgetIds);
		}
		else
		{
			super.onReceive(context, intent);
		}
	}

	/**
	 * Maps the day's 24 hours onto the bitmap height and draws each event as a bar from its start
	 * to its end. With heightF 240 there are 10 pixels per hour, so an event from 09:30 to 11:00
	 * becomes a bar 15 pixels high at y 95. In mini mode the bars span the full width, have square
	 * corners and carry no title.
	 */
	protected static Bitmap renderEventsBitmap(final Calendar targetDate, final float widthF, final float heightF,
			final boolean mini)
	{
		GeneralUtils.truncateToDay(targetDate);
		final int width = (int) widthF;
		final int height = (int) heightF;
		final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.TRANSPARENT);
		final Canvas c = new Canvas(b);
		final double pixelsPerHour = heightF / 24.0;

		final Paint timePaint = new Paint();
		timePaint.setAntiAlias(true);
		timePaint.setColor(Color.BLACK);
		final float leftOffset = timePaint.measureText("00:00")
				+ (mini ? 0 : 5); /* widths of end of day time, roughly */

		final Set<EvEvent> events = EventRepositoryHolder.getInstance().getEventsOnDay(targetDate.getTime());
		for (final EvEvent event : events)
		{
			final Calendar startCal = Calendar.getInstance();
			startCal.setTime(event.getStart());
			final Calendar endCal = Calendar.getInstance();
			endCal.setTime(event.getEnd());
			// An event that began on an earlier day is clipped to start at targetDate's midnight,
			// so its bar starts at y 0.
			if (!GeneralUtils.isSameDay(startCal.getTime(), targetDate.getTime()))
			{
				startCal.setTime(targetDate.getTime());
			}
			// An event ending on a later day is clipped to the next midnight, so its bar reaches
			// the bottom.
			if (!GeneralUtils.isSameDay(endCal.getTime(), targetDate.getTime()))
			{
				endCal.setTime(targetDate.getTime());
				endCal.add(Calendar.DAY_OF_YEAR, 1);
			}
			final long durationMillis = endCal.getTimeInMillis() - startCal.getTimeInMillis();
			final double duration = durationMillis / (1000.0 * 60.0 * 60.0); // hours
			final double hoursSinceDayStart = startCal.get(Calendar.HOUR_OF_DAY)
					+ (startCal.get(Calendar.MINUTE) / 60.0);
			final int eventHeight = (int) (duration * pixelsPerHour);
			// Bars are at least 2 pixels high, so a very short event stays visible and the event
			// bitmap never gets a zero height, which createBitmap rejects.
			int eventY = eventHeight < 2 ? 2 : eventHeight;
			final int startY = (int) (hoursSinceDayStart * pixelsPerHour);

			final Paint borderPaint = new Paint();
			borderPaint.setAntiAlias(true);
			final ConfigEventState state = EventConfigHolder.getInstance()
					.getStates()
					.getByValue(String.valueOf(event.getState()));
			// Without a configured state the paint keeps its default black colour.
			if (state != null)
			{
				borderPaint.setColor(state.getOpaqueColor());
			}
			final float eventX = mini ? 0 : leftOffset;
			final RectF r = new RectF(eventX, 0, widthF, eventY);
			final Bitmap eventBitmap = Bitmap.createBitmap(width, eventY, Bitmap.Config.ARGB_8888);
			final Canvas ec = new Canvas(eventBitmap);
			ec.drawRoundRect(r, mini ? 0 : 6, mini ? 0 : 6, borderPaint);
			if (!mini)
			{
				// The title baseline is fixed at 12 pixels, so on lower bars the text is cut off
				// at the edge of the event bitmap.
				ec.drawText(event.getTitle(), eventX + 5, 12, timePaint);
			}

			// Overlapping events paint over one another in the set's iteration order.
			c.drawBitmap(eventBitmap, 0, startY, borderPaint);
		}

		return b;
	}

	/**
	 * The refresh button broadcasts an update for appWidgetIds to the avwp provider, the create
	 * button opens EventDetailActivity, and the list button opens MainViewMaterialActivity. All
	 * use request code 0 with FLAG_UPDATE_CURRENT, so a later call refreshes the extras of a
	 * matching earlier intent.
	 */
	public static void setClickIntents(final Context context, final Class avwp, final RemoteViews views,
			final int[] appWidgetIds, final int offset)
	{
		final Intent refresh = new Intent(context, avwp);
		refresh.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		final PendingIntent pendingRefresh = PendingIntent.getBroadcast(context, 0, refresh, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.buttonRefresh, pendingRefresh);

		final Intent createEvent = new Intent(context, EventDetailActivity.class);
		final PendingIntent pendingCreateEvent = PendingIntent.getActivity(context, 0, createEvent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.buttonCreate, pendingCreateEvent);

		final Intent intentVisits = new Intent(context, MainViewMaterialActivity.class);
		// The offset (0 from the day widget, 3 from the month widget) gives the two list intents
		// different actions, so neither replaces the other's PendingIntent.
		intentVisits.setAction("CalendarView" + offset);
		final PendingIntent pendingCalendar = PendingIntent.getActivity(context, 0, intentVisits, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.buttonVisitList, pendingCalendar);
	}
}
