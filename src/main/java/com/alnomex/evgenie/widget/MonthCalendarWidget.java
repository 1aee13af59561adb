/*
 * Month home-screen widget. Each update stacks two bitmaps of equal size, width by height plus a
 * 20 dp header band: a grid with week numbers and weekday names, and a layer of day cells, each
 * holding a miniature event chart and the day number. Both layers use the row count from
 * countWeeksInMonth and eight columns, the first for week numbers, so they line up.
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
import com.alnomex.evgenie.DateConstants;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonthCalendarWidget extends AbstractCalendarWidget
{

	private static final Logger log = LoggerFactory.getLogger(MonthCalendarWidget.class);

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
			final int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, MonthCalendarWidget.class));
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
			// Every placed month widget is redrawn, not only those in appWidgetIds; an exception
			// is logged and ends the loop.
			final int[] aIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MonthCalendarWidget.class));
			// iterate over all widgets in case there are multiple calendar views created
			for (final int appWidgetId : aIds)
			{
				final Class avwp = com.alnomex.evgenie.widget.MonthCalendarWidget.class;
				final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar_month_view);

				setClickIntents(context, avwp, views, appWidgetIds, 3);

				final int width = AppUtils.scaleByDensity(context, 200);
				// Height keeps a 5 to 8 ratio to width, so a width of 400 pixels gives 250.
				final int height = width * 5 / 8;

				final float fourDayHeight = AppUtils.scaleByDensity(context, 20);

				views.setImageViewBitmap(R.id.imageBackground, renderWeekLabels(context, width, height, fourDayHeight));
				views.setImageViewBitmap(R.id.imageVisits, renderDays(context, width, height, fourDayHeight));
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
	 * Places each day of the current month in the grid at the row and column given by a running
	 * slot counter, leaving column 0 empty. With width 400 and 5 rows a cell is 50 by 50 pixels;
	 * if the first of the month has offset 2, it lands in row 0, column 2, at left 150, and the
	 * day at offset 7 starts row 1.
	 */
	private static Bitmap renderDays(final Context context, final float widthF, final float heightF, final float verticalStartPoint)
	{
		final Calendar calStart = Calendar.getInstance();
		GeneralUtils.truncateToDay(calStart);
		final Bitmap b = Bitmap.createBitmap((int) widthF, (int) (heightF + verticalStartPoint), Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.TRANSPARENT);
		final Canvas c = new Canvas(b);

		final int numberRows = GeneralUtils.countWeeksInMonth(calStart); 

		final float pixelsPerDay = heightF / numberRows;

		final float pixelsPerColumn = widthF / 8;

		final Paint p = new Paint();
		p.setColor(Color.LTGRAY);

		final Paint descPaint = new Paint();
		descPaint.setAntiAlias(true);
		descPaint.setColor(Color.WHITE);

		final Date today = GeneralUtils.firstDayOfMonth(calStart).getTime();
		final Date endDate = GeneralUtils.lastDayOfMonth(calStart).getTime();

		final Paint txtPaint = new Paint();
		txtPaint.setAntiAlias(true);
		txtPaint.setColor(Color.WHITE);

		final Calendar tempCal = Calendar.getInstance();
		tempCal.setTime(today);
		final int startWeek = tempCal.get(Calendar.WEEK_OF_YEAR);

		final Paint dayLabelPaint = new Paint();
		dayLabelPaint.setAntiAlias(true);
		dayLabelPaint.setColor(context.getResources().getColor(R.color.monthDayLabelColor));
		dayLabelPaint.setTextSize(16.0f);

		// Slot of the first of the month within its week row, from the app's day-of-week rule; it
		// grows by one per day.
		int startOffset = AppUtils.getDayOfWeekOffset(tempCal.getTime());

		// The last day is included, since the loop stops only once tempCal is past endDate.
		while (!tempCal.getTime().after(endDate))
		{
			final Bitmap dayBitmap = renderEventsBitmap(tempCal, (int) pixelsPerColumn, (int) pixelsPerDay, true);
			final int row = startOffset / 7;
			final int col = startOffset % 7;
			final float left = (col + 1) * pixelsPerColumn;
			final float top = verticalStartPoint + (row * pixelsPerDay);

			c.drawBitmap(dayBitmap, left, top, txtPaint);

			final String day = "" + tempCal.get(Calendar.DAY_OF_MONTH);
			// Centres the number in its cell, clamping the gap to 0 when the text is wider than
			// the column; the baseline sits at half the cell height.
			float gap = (pixelsPerColumn - descPaint.measureText(day)) / 2;

			if (gap < 0)
			{
				gap = 0;
			}
			c.drawText(day, left + gap, top + (pixelsPerDay / 2), dayLabelPaint);

			tempCal.add(Calendar.DAY_OF_YEAR, 1);

			startOffset++;
		}

		return b;
	}

	/**
	 * Draws the static grid: horizontal lines at the top and at each row start below the header, a
	 * week-of-year number in column 0 of each row, vertical column lines, and the weekday names in
	 * the header.
	 */
	private static Bitmap renderWeekLabels(final Context context, final float widthF, final float heightF, final float verticalStartPoint)
	{
		final Calendar calStart = Calendar.getInstance();
		GeneralUtils.truncateToDay(calStart);
		final Bitmap b = Bitmap.createBitmap((int) widthF, (int) (heightF + verticalStartPoint), Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.TRANSPARENT);
		final Canvas c = new Canvas(b);
		final int numberRows = GeneralUtils.countWeeksInMonth(calStart);
		final float pixelsPerWeek = heightF / numberRows;
		final float pixelsPerDay = widthF / 8.0f;

		final Paint gridPaint = new Paint();
		gridPaint.setColor(Color.LTGRAY);

		final Paint descPaint = new Paint();
		descPaint.setAntiAlias(true);
		descPaint.setColor(context.getResources().getColor(R.color.widgetWeekLabelColor));

		final Date today = GeneralUtils.firstDayOfMonth(calStart).getTime();

		final Calendar tempCal = Calendar.getInstance();
		tempCal.setTime(today);

		c.drawLine(0, 0, widthF, 0, gridPaint);

		for (int i = 0; i < numberRows; i++)
		{
			c.drawLine(0, i * pixelsPerWeek + verticalStartPoint, widthF, i * pixelsPerWeek + verticalStartPoint, gridPaint);
			// Each row's week number is read from the calendar, so it starts again at 1 after a
			// year end.
			c.drawText("" + tempCal.get(Calendar.WEEK_OF_YEAR), 0, (0.5f + i) * pixelsPerWeek + verticalStartPoint, descPaint);
			// Moving one week ahead keeps each following row's number in step with the rows of
			// renderDays.
			tempCal.add(Calendar.WEEK_OF_YEAR, 1);
		}
		// The closing line sits one pixel inside the bitmap, since a line at exactly its height
		// would fall outside it.
		c.drawLine(0, numberRows * pixelsPerWeek + verticalStartPoint - 1, widthF, numberRows * pixelsPerWeek + verticalStartPoint - 1, gridPaint);

		// week days labels
		final GregorianCalendar currDay = new GregorianCalendar();
		currDay.setTime(Calendar.getInstance().getTime());
		// Labels start at the locale's first day of the week, so column 1 shows that weekday and
		// each later column shows the next.
		currDay.set(Calendar.DAY_OF_WEEK, currDay.getFirstDayOfWeek());

		for (int i = 0; i <= 7; i++)
		{
			c.drawLine(i * pixelsPerDay, 0, i * pixelsPerDay, heightF + verticalStartPoint, gridPaint);
			if (i > 0)
			{
				// Column 0 gets only its line; names go in columns 1 to 7 at a fixed baseline of
				// 15 pixels.
				c.drawText(DateConstants.weekdayFormat.format(currDay.getTime()), i * pixelsPerDay + 1, 15, descPaint);
				currDay.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		// The right edge line is drawn one pixel inside the bitmap for the same reason as the
		// bottom line.
		c.drawLine(8 * pixelsPerDay - 1, 0, 8 * pixelsPerDay - 1, heightF + verticalStartPoint, gridPaint);

		return b;
	}
}
