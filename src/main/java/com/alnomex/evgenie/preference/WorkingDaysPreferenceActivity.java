/*
 * Shows the seven days of the week as a list, each row with a working or non-working colour
 * bullet, the localized day name and either the day's hours or a non-working label. The inner
 * adapter reads a WeekDays snapshot from WeekDaysManager. It re-reads that snapshot whenever
 * notifyDataSetChanged runs, which onResume triggers. Tapping a row opens
 * WorkingHoursPreferenceActivity for that day, passing the day's getWeekDay value as an intent
 * extra. Any edits saved there show up here when this activity resumes. Back, the home button and
 * a tap on the toolbar title all leave through exitActivity, which also plays the slide-out
 * transition.
 */
package com.alnomex.evgenie.preference;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.animation.ActivityTransitions;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.WeekDaysManager;
import com.alnomex.evgenie.model.WeekDays;
import com.alnomex.evgenie.model.WorkingDay;
import com.alnomex.evgenie.utils.UiHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkingDaysPreferenceActivity extends EvAppCompatActivity {

    private ListView listView;

    /**
     * Created in onCreate and used later by the row click listener and onResume, so onResume
     * assumes onCreate has already run.
     */
    WeekDayAdapter adapter;

    private final Logger logger = LoggerFactory.getLogger(WorkingDaysPreferenceActivity.class);

    // Transitions
    private ActivityTransitions transitions;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.working_days_preference_activity);

        // Getting the transitions
        transitions = new ActivityTransitions();
        // The slide-in animation is started as soon as the layout is set, paired with the slide
        // from the left in exitActivity.
        ActivityTransitions.slideInFromRight(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        // Set up the action bar, ignoring any failure
        try {
            // The assert only runs when assertions are enabled. If they are not and ab is null,
            // the first call throws a NullPointerException that the catch below swallows, leaving
            // the toolbar unconfigured.
            assert ab != null;
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
            ab.setTitle(getResources().getString(R.string.button_preferences));
            ab.setSubtitle("");
        } catch (Exception ex) {
        }

        // Set the listener on the title bar
        TextView title = UiHelper.getToolbarTitleView(toolbar);
        // The title view is looked up through UiHelper and may be absent, in which case no click
        // handler is attached.
        if (title != null)
            title.setOnClickListener(new View.OnClickListener() {

                public final void onClick(View view)
                {
                    exitActivity();
                }
            });


        listView = findViewById(android.R.id.list);

        adapter = new WeekDayAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Position maps to a day through getItem: 0 is Monday, 6 is Sunday.
                WorkingDay day = (WorkingDay) adapter.getItem(position);

                // The extra carries the day's getWeekDay value, not the list position. The hours
                // screen reads it back with -1 as the missing default.
                Intent intent = new Intent(WorkingDaysPreferenceActivity.this,
                        WorkingHoursPreferenceActivity.class).putExtra("com.alnomex.evgenie.EXTRA_WEEK_DAY", day.getWeekDay());
                // With CLEAR_TOP, if an instance of the hours screen is already in the task, the
                // activities above it are cleared rather than a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Returning from the hours screen lands here, and the overridden notifyDataSetChanged
        // re-reads the days so that saved changes appear.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_working_days, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bReturn = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                exitActivity();
                break;

            default:
                bReturn = super.onOptionsItemSelected(item);
                break;
        }

        return bReturn;
    }

    @Override
    public void onBackPressed() { exitActivity(); }

    /**
     * Shared exit path for back, home and the title tap, so the transition is always paired with
     * finish.
     */
    final void exitActivity() {
        // Finish the activity and set the transitions
        finish();
        ActivityTransitions.slideInFromLeft(this);
    }

    /**
     * Adapter to display week days in listview
     *
     */
    final class WeekDayAdapter extends BaseAdapter {

        /**
         * One formatter per adapter, reused for every row. "EEEE" gives the full day name in the
         * device's default locale.
         */
        private final SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE", Locale.getDefault());

        /**
         * Snapshot of the days. Rows read from it until notifyDataSetChanged replaces it.
         */
        WeekDays weekDays = WeekDaysManager.getWeekDays();

        @Override
        public final int getCount()
        {
            // The list always has exactly seven rows, matching the seven cases of getItem.
            return 7;
        }

        @Override
        public final Object getItem(int i)
        {
            // Fixed Monday-first order, independent of the locale's first day of week. Any
            // position outside 0 to 6 yields null.
            Object object;
            switch (i) {
                case 0:
                    object = weekDays.getMonday();
                    break;
                case 1:
                    object = weekDays.getTuesday();
                    break;
                case 2:
                    object = weekDays.getWednesday();
                    break;
                case 3:
                    object = weekDays.getThursday();
                    break;
                case 4:
                    object = weekDays.getFriday();
                    break;
                case 5:
                    object = weekDays.getSaturday();
                    break;
                case 6:
                    object = weekDays.getSunday();
                    break;
                default:
                    object = null;
                    break;
            }
            return object;
        }

        @Override
        public final long getItemId(int position)
        {
            // The row id is the day's getWeekDay value. For example, the Sunday row at position 6
            // reports Sunday's value rather than 6.
            long lReturn;
            switch (position) {
                case 0:
                    lReturn = weekDays.getMonday().getWeekDay();
                    break;
                case 1:
                    lReturn = weekDays.getTuesday().getWeekDay();
                    break;
                case 2:
                    lReturn = weekDays.getWednesday().getWeekDay();
                    break;
                case 3:
                    lReturn = weekDays.getThursday().getWeekDay();
                    break;
                case 4:
                    lReturn = weekDays.getFriday().getWeekDay();
                    break;
                case 5:
                    lReturn = weekDays.getSaturday().getWeekDay();
                    break;
                case 6:
                    lReturn = weekDays.getSunday().getWeekDay();
                    break;
                default:
                    lReturn = 0L;
                    break;
            }
            return lReturn;
        }

        @Override
        public final void notifyDataSetChanged()
        {
            // Reload must happen before the base call, because the base call makes the list call
            // getView again.
            weekDays = WeekDaysManager.getWeekDays();
            super.notifyDataSetChanged();
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewgroup)
        {
            LayoutInflater lf = LayoutInflater.from(WorkingDaysPreferenceActivity.this);
            // A new row is inflated on every call and the passed-in view is not reused, so no
            // state carries over between rows.
            view = lf.inflate(R.layout.working_day_item, null);
            WorkingDay wDay = (WorkingDay) getItem(i);

            //Bullet
            TextView txv = view.findViewById(R.id.textViewColor);
            if (wDay.isWorkingDay())
                txv.setBackgroundColor(getResources().getColor(R.color.workingDayColor));
            else
                txv.setBackgroundColor(getResources().getColor(R.color.nonWorkingDayColor));

            // "Lundi"
            txv = view.findViewById(R.id.textViewDay);
            // A Calendar for now with DAY_OF_WEEK set lands on that day in the current week. Only
            // the weekday matters, because the formatter prints just the day name.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_WEEK, wDay.getWeekDay());
            String sDay = dayNameFormat.format(cal.getTime());
            txv.setText(sDay);

            // "10:30 - 12:30"
            txv = view.findViewById(R.id.textViewHours);
            if (wDay.isWorkingDay()) {
                // Two-digit zero padding, for example start 8:05 and end 17:30 give "08:05 -
                // 17:30".
                String sHours = String.format("%02d:%02d - %02d:%02d",
                        wDay.getStartHour(), wDay.getStartMinute(),
                        wDay.getEndHour(), wDay.getEndMinute());
                txv.setText(sHours);
            } else
                txv.setText(R.string.non_working_day);

            return view;
        }
    }

}
