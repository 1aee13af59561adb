/*
 * Base of the app's AppCompat screens: the permission checks of PermissionCheckerActivity.
 */
package com.alnomex.evgenie;

import android.support.v7.widget.RecyclerView;

import com.alnomex.evgenie.permissions.PermissionCheckerActivity;

public abstract class EvAppCompatActivity extends PermissionCheckerActivity {

    /** Detaches the list's adapter, so a closing screen lets go of its items and their views. */
    protected void releaseRecyclerView(RecyclerView recyclerView) {
        if (recyclerView != null)
            recyclerView.setAdapter(null);
    }
}
