// Stand-in for TableFixHeaders (com.inqbarna:tablefixheaders), not served: lays out every cell of
// its adapter in a grid with the header row and header column fixed, and scrolls the body cells by
// dragging.
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import java.util.ArrayList;
import java.util.List;

public class TableFixHeaders extends ViewGroup {
    private final List<int[]> cells = new ArrayList<>();
    private final int touchSlop;
    private BaseTableAdapter adapter;
    private int actualScrollX;
    private int actualScrollY;
    private float lastX;
    private float lastY;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    public TableFixHeaders(Context context) {
        this(context, null);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(BaseTableAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        actualScrollX = 0;
        actualScrollY = 0;
        rebuild();
    }

    public int getActualScrollX() {
        return actualScrollX;
    }

    public int getActualScrollY() {
        return actualScrollY;
    }

    /** Body cells first, then the header row and column, the corner last, so headers draw on top. */
    private void rebuild() {
        removeAllViews();
        cells.clear();
        for (int pass = 0; pass < 4; pass++) {
            for (int row = -1; row < adapter.getRowCount(); row++) {
                for (int column = -1; column < adapter.getColumnCount(); column++) {
                    int kind = (row < 0 ? 2 : 0) + (column < 0 ? 1 : 0);
                    if (kind == (pass == 1 ? 2 : pass == 2 ? 1 : pass)) {
                        cells.add(new int[]{row, column});
                        // Every cell gets its own view, whether on screen or not, and convertView
                        // is always null; the library itself builds only the cells on screen and
                        // recycles them by getItemViewType.
                        addView(adapter.getView(row, column, null, this));
                    }
                }
            }
        }
        requestLayout();
        invalidate();
    }

    private int contentWidth() {
        int width = 0;
        for (int column = -1; adapter != null && column < adapter.getColumnCount(); column++) {
            width += adapter.getWidth(column);
        }
        return width;
    }

    private int contentHeight() {
        int height = 0;
        for (int row = -1; adapter != null && row < adapter.getRowCount(); row++) {
            height += adapter.getHeight(row);
        }
        return height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            int[] cell = cells.get(i);
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(adapter.getWidth(cell[1]), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(adapter.getHeight(cell[0]), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(contentWidth(), widthMeasureSpec), resolveSize(contentHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int[] cell = cells.get(i);
            int left = cell[1] < 0 ? 0 : -actualScrollX;
            for (int column = -1; column < cell[1]; column++) {
                left += adapter.getWidth(column);
            }
            int top = cell[0] < 0 ? 0 : -actualScrollY;
            for (int row = -1; row < cell[0]; row++) {
                top += adapter.getHeight(row);
            }
            View child = getChildAt(i);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollTo(actualScrollX + x, actualScrollY + y);
    }

    @Override
    public void scrollTo(int x, int y) {
        actualScrollX = Math.max(0, Math.min(x, contentWidth() - getWidth()));
        actualScrollY = Math.max(0, Math.min(y, contentHeight() - getHeight()));
        requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
            return false;
        }
        return event.getAction() == MotionEvent.ACTION_MOVE
                && (Math.abs(event.getX() - lastX) > touchSlop || Math.abs(event.getY() - lastY) > touchSlop);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Only dragging scrolls here, and lifting the finger stops the table at once, while
            // the library goes on to fling with the remaining velocity.
            scrollBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
