/*
 * One-day home-screen widget. On each update it rebuilds the RemoteViews of every placed instance
 * from two stacked bitmaps (an hour grid with labels, and today's events from renderEventsBitmap),
 * plus the long date text. The custom change broadcast and the date change trigger the same
 * redraw.
 */
package com.alnomex.evgenie.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.RemoteViews;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DayCalendarWidget extends AbstractCalendarWidget
{

	private static final Logger log = LoggerFactory.getLogger(DayCalendarWidget.class);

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

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		if (action.equals("com.alnomex.evgenie.VISIT_CHANGED") || action.equals(Intent.ACTION_DATE_CHANGED))
		{
			final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			final int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, DayCalendarWidget.class));
			onUpdate(context, mgr, appWidgetIds);
		}
		else
		{
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds)
	{
		try
		{
			// The ids come from the manager for this provider rather than from the argument, so
			// every placed day widget is redrawn whichever instances triggered the update.
			final int[] aIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DayCalendarWidget.class));
			// iterate over all widgets in case there are multiple calendar views created
			for (final int appWidgetId : aIds)
			{
				final Class avwp = com.alnomex.evgenie.widget.DayCalendarWidget.class;
				final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar_day_view);

				setClickIntents(context, avwp, views, appWidgetIds, 0);

				// Both bitmaps share one 200 by 240 dp size so they line up when stacked; an
				// exception during rendering is logged and skips the remaining instances.
				final int width = AppUtils.scaleByDensity(context, 200);
				final int height = AppUtils.scaleByDensity(context, 240);

				views.setImageViewBitmap(R.id.imageBackground, renderHourGrid(width, height));
				views.setImageViewBitmap(R.id.imageVisits, renderEventsBitmap(Calendar.getInstance(), width, height, false));
				views.setTextViewText(R.id.textViewDate, DateFormats.formatLongDate(new Date()));

				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
		catch (final Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Draws 24 evenly spaced hour lines starting right of the label column, with each "HH:00"
	 * label centred in its hour. With height 240 there are 10 pixels per hour: hour 9 gets a line
	 * at y 90 and a label baseline at y 100.
	 */
	private static Bitmap renderHourGrid(final int width, final int height)
	{
		final Calendar startOfDay = Calendar.getInstance();
		GeneralUtils.truncateToDay(startOfDay);

		final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.TRANSPARENT);
		final Canvas c = new Canvas(b);
		final double pixelsPerHour = height / 24.0;

		final Paint p = new Paint();
		p.setColor(Color.LTGRAY);

		final Paint descPaint = new Paint();
		descPaint.setAntiAlias(true);
		descPaint.setColor(Color.WHITE);
		final float leftOffset = descPaint.measureText("00:00");

		for (int i = 0; i < 24; i++)
		{
			c.drawLine(leftOffset, (int) (i * pixelsPerHour), width, (int) (i * pixelsPerHour), p);
			c.drawText(String.format("%02d:00", i), 0, (int) ((i + .5) * pixelsPerHour) + 5, descPaint);
		}
		return b;
	}
}
