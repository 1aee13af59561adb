// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), not served: draws the data set's
// slices, their formatted values, a legend of the x-value labels and a description on a Canvas,
// and reports a tapped slice to the selection listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private final RectF pie = new RectF();
    private PieData data;
    private String description = "";
    private OnChartValueSelectedListener listener;
    private boolean scrollDisabled;
    private float[] startAngles = new float[0];
    private int highlighted = -1;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public PieData getData() {
        return data;
    }

    public void clear() {
        data = null;
        notifyDataSetChanged();
    }

    /** Recomputes the slice angles from the data set. */
    public void notifyDataSetChanged() {
        highlighted = -1;
        if (data == null) {
            startAngles = new float[0];
        } else {
            PieDataSet set = data.getDataSet();
            set.notifyDataSetChanged();
            startAngles = new float[set.getEntryCount() + 1];
            for (int i = 0; i < set.getEntryCount(); i++) {
                float sweep = set.getYValueSum() == 0 ? 0 : Math.abs(set.getEntries().get(i).getVal()) / set.getYValueSum() * 360f;
                // Angles start at 0°, the three o'clock position, and run clockwise.
                // MPAndroidChart's pie starts at its rotation angle, 270° (twelve o'clock) by
                // default, and lets the user turn it.
                startAngles[i + 1] = startAngles[i] + sweep;
            }
        }
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Keeps the parent from taking over the touches on the chart. */
    public void disableScroll() {
        scrollDisabled = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = 12 * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(textSize);
        if (data == null || data.getDataSet().getEntryCount() == 0) {
            paint.setColor(0xff666666);
            canvas.drawText("No chart data available.", getPaddingLeft(), getHeight() / 2f, paint);
            return;
        }
        PieDataSet set = data.getDataSet();
        boolean right = legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART;
        float legendWidth = 0;
        for (String label : data.getXVals()) {
            legendWidth = Math.max(legendWidth, paint.measureText(label) + textSize * 2);
        }
        float legendHeight = right ? 0 : textSize * 1.5f * ((set.getEntryCount() + 1) / 2);
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - (right ? legendWidth : 0);
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - legendHeight - textSize;
        float radius = Math.max(0, Math.min(width, height) / 2f);
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        pie.set(cx - radius, cy - radius, cx + radius, cy + radius);
        for (int i = 0; i < set.getEntryCount(); i++) {
            paint.setColor(set.getColor(i));
            RectF slice = pie;
            if (i == highlighted) {
                slice = new RectF(pie);
                slice.inset(-radius / 20, -radius / 20);
            }
            // MPAndroidChart draws a hole in the centre by default, but here the slices fill the
            // whole disc. The highlighted slice is drawn in a rectangle widened by a twentieth of
            // the radius on each side.
            canvas.drawArc(slice, startAngles[i], startAngles[i + 1] - startAngles[i], true, paint);
        }
        paint.setColor(0xffffffff);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < set.getEntryCount(); i++) {
            float value = set.getEntries().get(i).getVal();
            String text = data.getValueFormatter() != null ? data.getValueFormatter().getFormattedValue(value) : String.valueOf(value);
            double mid = Math.toRadians((startAngles[i] + startAngles[i + 1]) / 2);
            canvas.drawText(text, cx + (float) Math.cos(mid) * radius * 0.65f, cy + (float) Math.sin(mid) * radius * 0.65f, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < set.getEntryCount(); i++) {
            float x = right ? getWidth() - getPaddingRight() - legendWidth : getPaddingLeft() + (i % 2) * getWidth() / 2f;
            float y = right ? getPaddingTop() + textSize * 1.5f * (i + 1) : cy + radius + textSize * 1.5f * (i / 2 + 1);
            paint.setColor(set.getColor(i));
            canvas.drawRect(x, y - textSize * 0.8f, x + textSize * 0.8f, y, paint);
            paint.setColor(0xff333333);
            int xIndex = set.getEntries().get(i).getXIndex();
            canvas.drawText(xIndex < data.getXVals().size() ? data.getXVals().get(xIndex) : "", x + textSize, y, paint);
        }
        if (description != null && !description.isEmpty()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && scrollDisabled && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Every finger lift selects here, even at the end of a drag. MPAndroidChart selects only
        // on a single tap and rotates the pie when it is dragged.
        if (event.getAction() == MotionEvent.ACTION_UP && data != null) {
            float dx = event.getX() - pie.centerX();
            float dy = event.getY() - pie.centerY();
            int index = -1;
            if (Math.hypot(dx, dy) <= pie.width() / 2) {
                float angle = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
                for (int i = 0; i + 1 < startAngles.length; i++) {
                    if (angle >= startAngles[i] && angle < startAngles[i + 1]) {
                        index = i;
                    }
                }
            }
            highlighted = index == highlighted ? -1 : index;
            invalidate();
            if (listener != null) {
                if (highlighted >= 0) {
                    listener.onValueSelected(data.getDataSet().getEntries().get(highlighted));
                } else {
                    listener.onNothingSelected();
                }
            }
        }
        return true;
    }
}
