/*
 * A LinearLayout that stands for one node of the event tree and reports the height it needs, which
 * TreeLayerArrowsView uses to place its lines. The height depends on two flags. An editing layer
 * or a collapsed layer returns fixed dimension values. An expanded layer adds margins to the
 * recursive sum of its child layers' heights. childContainer must hold the container of child
 * layers before countChildren, getChildLayer or the expanded branch of getLayerHeight run, because
 * each of them dereferences it.
 */
package com.alnomex.evgenie.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alnomex.evgenie.app.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeLayerView extends LinearLayout {

    private static final Logger logger = LoggerFactory.getLogger(TreeLayerView.class);

    /**
     * Holds this layer's child layers. Each child is cast to TreeLayerView, so the container must
     * hold only such views.
     */
    private ViewGroup childContainer;

    private boolean expanded;

    private boolean editing;

    /**
     * Constructor
     *
     * @param context The context
     */
    public TreeLayerView(final Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context The context
     * @param attributeSet The attribute set
     */
    public TreeLayerView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Constructor
     *
     * @param context The context
     * @param attributeSet The attribute set
     * @param defStyle the default style
     */
    public TreeLayerView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public final boolean isEditing() {
        return editing;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    /**
     * Count children
     *
     * @return the number of children
     */
    public final int countChildren() {
        return childContainer.getChildCount();
    }

    public final float getLayerHeight() {
        float height;
        // Editing takes priority over expanded: an editing layer reports only the edit view height
        // plus its bottom margin, even when it has children.
        if (editing) {
            height = getContext().getResources().getDimension(R.dimen.tree_visit_edit_view_height)
                    + getContext().getResources().getDimension(R.dimen.tree_visit_edit_view_bottom_margin);
        } else if (!expanded) {
            // A collapsed layer counts the visit view height plus its top and bottom margins.
            height = getContext().getResources().getDimension(R.dimen.tree_visit_view_height)
                    + getContext().getResources().getDimension(R.dimen.tree_visit_view_margin_top)
                    + getContext().getResources().getDimension(R.dimen.tree_visit_view_margin_bottom);
        } else {
            // The recursion descends until it reaches layers that are editing or collapsed. With
            // margins of 10 and 10 and two children 80 and 120 high, the result is 220.
            float childHeights = 0;
            for (int i = 0; i < childContainer.getChildCount(); i++) {
                childHeights += getChildLayer(i).getLayerHeight();
            }
            height =
                    getContext().getResources().getDimension(R.dimen.tree_view_layer_children_top_margin)
                            + childHeights
                            + getContext().getResources().getDimension(R.dimen.tree_view_layer_children_bottom_margin);
        }
        return height;
    }

    public final TreeLayerView getChildLayer(final int index) {
        // The cast throws ClassCastException if the view at the index is not a TreeLayerView.
        return (TreeLayerView) childContainer.getChildAt(index);
    }
}
