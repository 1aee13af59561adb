/*
 * Draws connector lines from a tree layer to each of its child layers across this view's width.
 * onSizeChanged records the size. onDraw reads the layer's expanded flag, its child count and the
 * heights its children compute, and uses them to place the end of each line. onDraw dereferences
 * layerView, so the field must hold a layer before the view is first drawn.
 */
package com.alnomex.evgenie.tree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alnomex.evgenie.app.R;

public class TreeLayerArrowsView extends View {

    private TreeLayerView layerView;

    private int width;

    private int height;

    /**
     * Constructor
     *
     * @param context The context
     */
    public TreeLayerArrowsView(final Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context The context
     * @param attributeSet The attribute set
     */
    public TreeLayerArrowsView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Constructor
     *
     * @param context The context
     * @param attributeSet The attribute set
     * @param i The int
     */
    public TreeLayerArrowsView(final Context context, final AttributeSet attributeSet, final int i) {
        super(context, attributeSet, i);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {

        // The size is kept for onDraw: every line starts at half the height and ends at the full
        // width.
        width = w;
        height = h;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // A collapsed layer gets no lines, which leaves this view blank.
        if (layerView.isExpanded()) {
            final int childrenCount = layerView.countChildren();

            for (int childIndex = 0; childIndex < childrenCount; childIndex++) {

                final TreeLayerView childView = layerView.getChildLayer(childIndex);
                // origin starts here
                int startY = height / 2;
                int endX = width;

                float endYCalc = 0;
                // A child's top is the sum of the heights of the siblings above it. For child
                // index 2 with siblings 80 and 120 high, this gives 200 before the top margin is
                // added.
                for (int siblingIndex = 0; siblingIndex < childIndex; siblingIndex++) {
                    endYCalc += layerView.getChildLayer(siblingIndex).getLayerHeight();
                }

                // This is the same top margin that TreeLayerView.getLayerHeight counts before its
                // children, so the line ends match where the child layers sit.
                endYCalc += getContext().getResources().getDimension(R.dimen.tree_view_layer_children_top_margin);

                float layerHeight = layerView.getChildLayer(childIndex).getLayerHeight();

                // get the end point taking into account top margins and layer height
                if (childView.isEditing()) {
                    // An editing layer's height includes the edit view's bottom margin. Taking it
                    // off aims the line at the middle of the edit view itself, not at the middle
                    // of the view plus its margin.
                    layerHeight -= getContext().getResources().getDimension(R.dimen.tree_visit_edit_view_bottom_margin);
                }

                // Example: endYCalc 216 and a layer height of 100 give endY 266, the vertical
                // middle of that child.
                final int endY = (int) (layerHeight / 2.0 + endYCalc);

                // A new Paint is built for each child on each draw. The stroke width of 3 is in
                // canvas pixels.
                final Paint paint = new Paint();
                paint.setColor(getResources().getColor(R.color.color_arrow));
                paint.setStrokeWidth(3);

                // When the child's middle is level with this view's middle, one straight line is
                // drawn. Otherwise three segments are drawn: a flat ledge of tree_view_arrow_edge
                // width, a slanted run across, and a flat ledge into the child.
                if (startY == endY) {
                    canvas.drawLine(0, startY, endX, endY, paint);
                } else {
                    final float arrowLedgeWidth = getContext().getResources().getDimension(R.dimen.tree_view_arrow_edge);
                    float arrowLedgeEndX = 0 + arrowLedgeWidth;
                    canvas.drawLine(0, startY, arrowLedgeEndX, startY, paint);
                    canvas.drawLine(arrowLedgeEndX, startY, endX - arrowLedgeWidth, endY, paint);
                    canvas.drawLine(endX - arrowLedgeWidth, endY, endX, endY, paint);
                }
            }
        }
    }
}
