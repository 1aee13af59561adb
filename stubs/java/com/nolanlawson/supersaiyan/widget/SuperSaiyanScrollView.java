// Stand-in for SuperSaiyanScrollView (com.nolanlawson:supersaiyan-scrollview), not served: a frame
// around a ListView that shows the list adapter's sections as an index strip on the right edge;
// touching the strip jumps the list to that section.
package com.nolanlawson.supersaiyan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

public class SuperSaiyanScrollView extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Object[] sections = new Object[0];

    public SuperSaiyanScrollView(Context context) {
        this(context, null);
    }

    public SuperSaiyanScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xff555555);
    }

    private ListView listView() {
        View list = findViewById(android.R.id.list);
        return list instanceof ListView ? (ListView) list : null;
    }

    /** Reads the sections again from the list's adapter. */
    public void refresh() {
        ListView list = listView();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        sections = adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : new Object[0];
        invalidate();
    }

    private float stripWidth() {
        return 24 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The titles of all sections are drawn as a fixed strip along the right edge, while the
        // library shows a draggable scroll thumb and pops up the current section's title while it
        // is dragged.
        super.dispatchDraw(canvas);
        if (sections.length == 0) {
            return;
        }
        float rowHeight = (float) getHeight() / sections.length;
        paint.setTextSize(Math.min(rowHeight * 0.8f, stripWidth() * 0.6f));
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), getWidth() - stripWidth() / 2, rowHeight * (i + 0.75f), paint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return sections.length > 0 && event.getAction() == MotionEvent.ACTION_DOWN && event.getX() >= getWidth() - stripWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ListView list = listView();
        if (sections.length == 0 || list == null || !(list.getAdapter() instanceof SectionIndexer)) {
            return super.onTouchEvent(event);
        }
        int section = (int) Math.max(0, Math.min(sections.length - 1, event.getY() / getHeight() * sections.length));
        list.setSelection(((SectionIndexer) list.getAdapter()).getPositionForSection(section));
        return true;
    }
}
