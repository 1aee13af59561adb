/*
 * Shows the event list screen: onCreate installs the layout's toolbar as the action bar and makes
 * both the toolbar title and the home item close the activity, and start is how other screens open
 * it. The options menu is inflated from menu_event_list, and any item other than home falls
 * through to the superclass.
 */
package com.alnomex.evgenie.listView;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.UiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventListActivity extends EvAppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(EventListActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.event_list_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        // The action bar calls run inside a try whose catch swallows every exception, so a missing
        // action bar or a failure in these calls leaves the screen usable without them.
        try {
            assert ab != null;
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
            ab.setTitle(R.string.event_list);
        } catch (Exception e) {
            // not fatal
        }

        // The title view may not be found; then no click handler is attached and only the home
        // item closes the screen.
        TextView toolbarTitle = UiHelper.getToolbarTitleView(toolbar);
        if (toolbarTitle != null) {
            toolbarTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventListActivity.this.finish();
                }
            });
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_event_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Home is handled here by finishing and returning true, so the superclass never sees
            // it.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Builds an explicit intent with no extras, so the screen needs no arguments to open.
     */
    public static void start(FragmentActivity fragmentActivity) {
        Intent startIntent = new Intent(fragmentActivity, EventListActivity.class);
        fragmentActivity.startActivity(startIntent);
    }

}
