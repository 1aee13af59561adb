/*
 * Edits one day's settings: whether it is a working day, start, end and lunch times, and a lunch
 * duration. The day is the one whose week-day value arrives in the intent extra. loadWorkingDay
 * fetches the day from WeekDaysManager once and fills the pickers, the shared duration field and
 * the duration text. After that, the duration is changed only by parsing typed text when the field
 * loses focus, or by the plus and minus buttons stepping it through fixed increments. Saving from
 * the menu builds a new WorkingDay from the widgets plus the duration field and hands it to
 * WeekDaysManager. The activity then finishes either way, and the day list re-reads the saved data
 * when it resumes.
 */
package com.alnomex.evgenie.preference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.animation.ActivityTransitions;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.WeekDaysManager;
import com.alnomex.evgenie.model.WorkingDay;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.UiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkingHoursPreferenceActivity extends EvAppCompatActivity {

    final Logger logger = LoggerFactory.getLogger(WorkingHoursPreferenceActivity.class);

    // Day infos
    View dayInfoLayout;

    // Lunch duration
    int duration;

    // Transitions
    private ActivityTransitions transitions;

    /**
     * Null until loadWorkingDay runs. It only seeds the widgets; saving never writes back into
     * this object.
     */
    private WorkingDay workingDay = null;

      @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.working_hours_preference_activity);

        // Getting the transitions
        transitions = new ActivityTransitions();
        // The slide-in is paired with the slide from the left in exitActivity.
        ActivityTransitions.slideInFromRight(this);

        dayInfoLayout = findViewById(R.id.layoutWorkingDayInfo);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        // Set up the action bar, ignoring any failure
        try {
            // With assertions disabled, a null ab makes the next call throw a
            // NullPointerException, which the empty catch absorbs.
            assert ab != null;
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
            ab.setTitle(R.string.working_day);
            ab.setSubtitle("");
        } catch (Exception ex) {
        }

        // Set the listener on the title bar
        TextView title = UiHelper.getToolbarTitleView(toolbar);
        if (title != null)
            title.setOnClickListener(new View.OnClickListener() {

                public final void onClick(View view)
                {
                    exitActivity();
                }
            });

        CheckBox chkbWorkingDay = findViewById(R.id.checkbox);
        final TimePicker timePickerStart = findViewById(R.id.timePickerStart);
        final TimePicker timePickerEnd = findViewById(R.id.timePickerEnd);
        final TimePicker timePickerLunch = findViewById(R.id.timePickerLunch);
        final EditText duration_text_view = findViewById(R.id.textDuration);
        final View buttonDurationPlus = findViewById(R.id.buttonDurationPlus);
        final View buttonDurationMinus = findViewById(R.id.buttonDurationMinus);

        // This listener is registered before setChecked below, so loading a working day into the
        // unchecked box fires it and shows and enables the detail widgets.
        chkbWorkingDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public final void onCheckedChanged(
                    CompoundButton compoundButton, boolean isChecked)
            {
                if (isChecked) {
                    dayInfoLayout.setVisibility(View.VISIBLE);
                    timePickerStart.setEnabled(true);
                    timePickerEnd.setEnabled(true);
                    timePickerLunch.setEnabled(true);
                    duration_text_view.setEnabled(true);
                    buttonDurationPlus.setEnabled(true);
                    buttonDurationMinus.setEnabled(true);
                } else {
                    dayInfoLayout.setVisibility(View.GONE);
                    timePickerStart.setEnabled(false);
                    timePickerEnd.setEnabled(false);
                    timePickerLunch.setEnabled(false);
                    duration_text_view.setEnabled(false);
                    buttonDurationPlus.setEnabled(false);
                    buttonDurationMinus.setEnabled(false);
                }
            }
        });
        // The first of several identical guards. Only this one loads; the later ones are no-ops
        // once workingDay is set.
        if (workingDay == null)
            loadWorkingDay();
        if (savedInstanceState != null)
            duration = savedInstanceState.getInt("lunchDuration", duration);
        chkbWorkingDay.setChecked(workingDay.isWorkingDay());
        // Needed because setChecked(false) on a box that is already unchecked fires no change
        // event, so the listener alone would leave the widgets visible and enabled.
        if (!workingDay.isWorkingDay()){
            dayInfoLayout.setVisibility(View.GONE);
            timePickerStart.setEnabled(false);
            timePickerEnd.setEnabled(false);
            timePickerLunch.setEnabled(false);
            duration_text_view.setEnabled(false);
            buttonDurationPlus.setEnabled(false);
            buttonDurationMinus.setEnabled(false);
        }

        // Start time
        TimePicker tp = findViewById(R.id.timePickerStart);
        // Each picker is switched to 24-hour display before its stored hour and minute are set.
        tp.setIs24HourView(true);
        if (workingDay == null)
            loadWorkingDay();
        tp.setCurrentHour(workingDay.getStartHour());
        tp.setCurrentMinute(workingDay.getStartMinute());

        // End time
        tp = findViewById(R.id.timePickerEnd);
        tp.setIs24HourView(true);
        if (workingDay == null)
            loadWorkingDay();
        tp.setCurrentHour(workingDay.getEndHour());
        tp.setCurrentMinute(workingDay.getEndMinute());

        // Lunch time
        tp = findViewById(R.id.timePickerLunch);
        tp.setIs24HourView(true);
        if (workingDay == null)
            loadWorkingDay();
        tp.setCurrentHour(workingDay.getLunchHour());
        tp.setCurrentMinute(workingDay.getLunchMinute());

          // Duration
        final EditText durationText = findViewById(R.id.textDuration);
        final View plusButton = findViewById(R.id.buttonDurationPlus);
        final View minusButton = findViewById(R.id.buttonDurationMinus);
        // The text field only feeds the duration field when it loses focus. Gaining focus clears
        // it, so text written by the step buttons is never parsed back; only typed text is.
        durationText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(durationText.getWindowToken(), 0);

                    String value = durationText.getText().toString();
                    try {
                        // Whitespace is trimmed before parsing. Any integer is accepted, including
                        // zero or negative, and stored unchanged.
                        duration = Integer.parseInt(value.trim());
                    } catch (Exception ex) {
                        // On a parse failure, such as an empty field or non-digits, the duration
                        // keeps its previous value.
                        logger.error(ex.getMessage(), ex);
                        // No problem if leaving the field when incrementing or decrementing duration
                        if (!plusButton.hasFocus() && !minusButton.hasFocus()) {
                            Toast.makeText(WorkingHoursPreferenceActivity.this, getResources().getString(R.string.toast_enter_valid_duration), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Entering the field shows a hint and empties it, so the user always types a
                    // fresh value.
                    Toast.makeText(WorkingHoursPreferenceActivity.this, getResources().getString(R.string.toast_enter_duration_in_minute), Toast.LENGTH_LONG).show();
                    // Empty text
                    durationText.setText("");
                }
            }
        });
        plusButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        plusButton.setFocusable(true);
        // Being focusable in touch mode means the first tap on the button gives it focus, possibly
        // without a click. The step logic therefore also runs in the focus listener, and that
        // focus change first makes the text field commit its typed value.
        plusButton.setFocusableInTouchMode(true);
        plusButton.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                // Steps up to the next threshold: below 5 gives 5, then 10, 15 and 30. Up to 1439
                // it moves to the next multiple of 30, and from 1440 to the next multiple of 60.
                // For example, 42 gives 42 - 12 + 30 = 60, 3 gives 5, and 1500 gives 1560.
                if (hasFocus) {
                    int newDuration = 0;
                    if (duration >= 5) {
                        if (duration < 10)
                            newDuration = 10;
                        else if (duration < 15)
                            newDuration = 15;
                        else if (duration < 30)
                            newDuration = 30;
                        else if (duration < 1440) {
                            int moduloDuration = duration % 30;
                            newDuration = duration - moduloDuration + 30;
                        } else {
                            int moduloDuration = duration % 60;
                            newDuration = duration - moduloDuration + 60;
                        }
                    } else
                        newDuration = 5;
                    duration = newDuration;
                    final EditText duration_text_view = findViewById(R.id.textDuration);
                    duration_text_view.setText(GeneralUtils.formatDurationWithMinutes(duration, false));
                }
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Requesting focus first makes the text field commit any typed value before
                // stepping. If the button already has focus, no focus event fires and only the
                // step below runs.
                plusButton.requestFocus();
                int newDuration = 0;
                // Same step-up rule as the focus listener, so a first tap and a later tap advance
                // alike. For example, 7 gives 10 and 90 gives 120.
                if (duration >= 5) {
                    if (duration < 10)
                        newDuration = 10;
                    else if (duration < 15)
                        newDuration = 15;
                    else if (duration < 30)
                        newDuration = 30;
                    else if (duration < 1440) {
                        int moduloDuration = duration % 30;
                        newDuration = duration - moduloDuration + 30;
                    } else {
                        int moduloDuration = duration % 60;
                        newDuration = duration - moduloDuration + 60;
                    }
                } else
                    newDuration = 5;
                duration = newDuration;
                final EditText duration_text_view = findViewById(R.id.textDuration);
                duration_text_view.setText(GeneralUtils.formatDurationWithMinutes(duration, false));
            }
        });
        minusButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        minusButton.setFocusable(true);
        minusButton.setFocusableInTouchMode(true);
        minusButton.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    int newDuration;
                    // Steps down, never below 1: above 1440 it moves to the previous multiple of
                    // 60, from 61 to 1440 the previous multiple of 30, then 30, 15, 10, 5, and
                    // below that by one. For example, 1500 gives 1440, 75 gives 60, 60 gives 30,
                    // and 3 gives 2.
                    if (duration > 1440) {
                        int moduloDuration = duration % 60;
                        if (moduloDuration == 0)
                            newDuration = duration - 60;
                        else
                            newDuration = duration - moduloDuration;
                    } else if (duration > 60){
                        int moduloDuration = duration % 30;
                        if (moduloDuration == 0)
                            newDuration = duration - 30;
                        else
                            newDuration = duration - moduloDuration;
                    } else {
                        // Values of 1 or less, including zero or negative typed values, become 1.
                        if (duration > 30)
                            newDuration = 30;
                        else if (duration > 15)
                            newDuration = 15;
                        else if (duration > 10)
                            newDuration = 10;
                        else if (duration > 5)
                            newDuration = 5;
                        else if (duration > 1)
                            newDuration = duration - 1;
                        else
                            newDuration = 1;
                    }

                    duration = newDuration;
                    final EditText duration_text_view = findViewById(R.id.textDuration);
                    duration_text_view.setText(GeneralUtils.formatDurationWithMinutes(duration, false));
                }
            }
        });
        minusButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Mirrors the plus button: focus first so typed text is committed, then the same
                // step-down rule, for example 45 gives 30.
                minusButton.requestFocus();
                int newDuration;
                if (duration > 1440) {
                    int moduloDuration = duration % 60;
                    if (moduloDuration == 0)
                        newDuration = duration - 60;
                    else
                        newDuration = duration - moduloDuration;
                } else if (duration > 60){
                    int moduloDuration = duration % 30;
                    if (moduloDuration == 0)
                        newDuration = duration - 30;
                    else
                        newDuration = duration - moduloDuration;
                } else {
                    if (duration > 30)
                        newDuration = 30;
                    else if (duration > 15)
                        newDuration = 15;
                    else if (duration > 10)
                        newDuration = 10;
                    else if (duration > 5)
                        newDuration = 5;
                    else if (duration > 1)
                        newDuration = duration - 1;
                    else
                        newDuration = 1;
                }

                duration = newDuration;
                final EditText duration_text_view = findViewById(R.id.textDuration);
                duration_text_view.setText(GeneralUtils.formatDurationWithMinutes(duration, false));
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("lunchDuration", duration);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_working_hours, menu);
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

        case R.id.action_save:
            Intent intent = getIntent();
            // The extra is the week-day value sent by the list screen, and -1 means it is missing.
            int weekIndex = intent.getIntExtra("com.alnomex.evgenie.EXTRA_WEEK_DAY", -1);

            // Without a valid day nothing is saved, but the activity still exits below.
            if (weekIndex != -1) {
                CheckBox chkbWorkingDay = findViewById(R.id.checkbox);
                TimePicker timePickerStart = findViewById(R.id.timePickerStart);
                TimePicker timePickerEnd = findViewById(R.id.timePickerEnd);
                TimePicker timePickerLunch = findViewById(R.id.timePickerLunch);

                // The working-day flag is read even when the pickers are disabled. The pickers'
                // values are read and saved regardless of the checkbox.
                boolean isWorkingDay = chkbWorkingDay.isChecked();
                // Move the focus through the time pickers before reading their values
                timePickerStart.requestFocus();
                timePickerEnd.requestFocus();
                int startHours = timePickerStart.getCurrentHour();
                int startMinutes = timePickerStart.getCurrentMinute();
                int endHours = timePickerEnd.getCurrentHour();
                int endMinutes = timePickerEnd.getCurrentMinute();
                int lunchHours = timePickerLunch.getCurrentHour();
                int lunchMinutes = timePickerLunch.getCurrentMinute();

                // A fresh object is built from the widgets rather than updating the loaded
                // workingDay, so every field listed here is overwritten on save.
                WorkingDay workingDay = new WorkingDay(weekIndex);
                workingDay.setWorkingDay(isWorkingDay);
                workingDay.setStartHour(startHours);
                workingDay.setStartMinute(startMinutes);
                workingDay.setEndHour(endHours);
                workingDay.setEndMinute(endMinutes);
                workingDay.setLunchHour(lunchHours);
                workingDay.setLunchMinute(lunchMinutes);
                // The duration comes from the shared field, meaning the last parsed or stepped
                // value, not a fresh read of the text box.
                workingDay.setLunchDuration(duration);

                // Stored through WeekDaysManager. The list screen picks this up when it reloads
                // its snapshot on resume.
                WeekDaysManager.setWorkingDay(workingDay);
            }
            exitActivity();
            break;

        default:
            bReturn = super.onOptionsItemSelected(item);
            break;
        }

        return bReturn;
    }

    /**
     * Looks up the day named by the intent extra, passing -1 when it is absent, and seeds the
     * duration field and its text. Later edits change only the duration field until save.
     */
    private void loadWorkingDay() {
        Intent intent = getIntent();
        int weekDay = intent.getIntExtra("com.alnomex.evgenie.EXTRA_WEEK_DAY", -1);
        workingDay = WeekDaysManager.getWorkingDay(weekDay);
        // The duration field is shared by the text, plus and minus listeners and by save, so it
        // starts from the stored lunch duration.
        duration = workingDay.getLunchDuration();
        final EditText duration_text_view = findViewById(R.id.textDuration);
        duration_text_view.setText(GeneralUtils.formatDurationWithMinutes(duration, false));
    }

    @Override
    public void onBackPressed() { exitActivity(); }

    /**
     * Shared exit for back, home, the title tap and save, always pairing finish with the slide-out
     * transition.
     */
    final void exitActivity() {
        // Finish the activity and set the transitions
        finish();
        ActivityTransitions.slideInFromLeft(this);
    }
}
