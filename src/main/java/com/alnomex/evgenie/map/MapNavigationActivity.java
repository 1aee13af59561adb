/*
 * Shows the map screen under a toolbar that serves as its action bar, with an up arrow and the map
 * title. Both the up arrow and a tap on the toolbar's title view call finish. Other screens open
 * it through launch, which starts it with an explicit intent and no extras.
 */
package com.alnomex.evgenie.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.UiHelper;

public class MapNavigationActivity extends EvAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_navigation_activity);
        Toolbar ti = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(ti);
        ActionBar ab = getSupportActionBar();
        // The assert only acts when assertions are enabled; otherwise a null action bar throws on
        // the next call, and the catch leaves the toolbar without title or up arrow.
        try {
            assert ab != null;
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
            ab.setTitle(getResources().getString(R.string.map));
            ab.setSubtitle("");
        } catch (Exception e) {
            // action bar setup failures are ignored
        }

        TextView titleView = UiHelper.getToolbarTitleView(ti);
        // The helper may return no title view, and then the title is simply not clickable.
        if (titleView != null) {
            titleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected = false;
        // Home returns true to mark the item as consumed; every other item is left to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                isSelected = true;
                break;
            default:
                isSelected = super.onOptionsItemSelected(item);
        }
        return isSelected;
    }

    public static void launch(FragmentActivity activity) {
        activity.startActivity(new Intent(activity, MapNavigationActivity.class));
    }


}
