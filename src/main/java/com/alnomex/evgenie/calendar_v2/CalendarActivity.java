/*
 * Concrete calendar screen that inflates calendar_activity, installs its toolbar and relies on the
 * inherited holder for fragment navigation and tile selection. It closes itself when the home item
 * is chosen or the toolbar title text is tapped. start opens it from any FragmentActivity.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.UiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalendarActivity extends AbstractFragmentActivityCalendarHolder {
    private static final Logger LOG2 = LoggerFactory.getLogger(CalendarActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // If actionBar is null the first call throws and the empty catch swallows it, so the
        // remaining action bar setup is skipped without crashing.
        try {
            assert actionBar != null;
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            actionBar.setTitle(R.string.calendar);
        } catch (Exception e) { }
        // The title view may not be found, in which case no click handler is attached.
        TextView toolbarTitleView = UiHelper.getToolbarTitleView(toolbar);
        if (toolbarTitleView != null) {
            toolbarTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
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
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()){
            // Home finishes the activity directly instead of navigating up and reports the item as
            // handled; every other item is left to the superclass.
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
     * The FragmentActivity serves both as the Context of the Intent and as the caller of
     * startActivity.
     */
    public static void start(FragmentActivity context) {
        Intent intent = new Intent(context, CalendarActivity.class);
        context.startActivity(intent);
    }
}
