/*
 * Runnable that starts a platform drag-and-drop of the single view it was built with.
 */
package com.alnomex.evgenie.preference;

import android.content.ClipData;
import android.view.View;

final class OrganizeStartViewsActivityClosure18 implements Runnable {
    final OrganizeStartViewsActivity activity;
    final View view;

    OrganizeStartViewsActivityClosure18(OrganizeStartViewsActivity activity, View view) {
        super();
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        // The empty plain-text clip carries no data; the dragged view itself is passed as local
        // state, which drop handlers read through DragEvent.getLocalState().
        ClipData data = ClipData.newPlainText("", "");
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(this.view);
        this.view.startDrag(data, shadowBuilder, this.view, 0);
    }
}
