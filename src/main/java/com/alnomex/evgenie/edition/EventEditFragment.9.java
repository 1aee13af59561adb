/*
 * Edits one event on screen: tapping an info row opens a pop-up choice list anchored to that row,
 * and picking an entry writes the value into the working copy `event` and updates that row's label
 * and colored marker. `originalEvent` supplies the starting state and the invitees, while the
 * `creating` and `editable` flags decide what may change and how alarm rows look. Each alarm row
 * keeps its EvEventReminder as its view tag, so an alarm pick updates both the event's alarm list
 * and that tag. Each tooltip field is null while its list is closed, which lets the same row click
 * open or close it. Two nested helpers handle location: one fetches a static map for the event's
 * coordinates, and one stops location updates once a recent GPS fix is seen.
 */
package com.alnomex.evgenie.edition;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.c;
import com.alnomex.evgenie.DatePickerFactory;
import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventConfidentiality;
import com.alnomex.evgenie.config.ConfigEventLife;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.ConfigEventType;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.licence.gate.LicenceGatedItemClickListener;
import com.alnomex.evgenie.licence.model.LicenceFeature;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;
import com.alnomex.evgenie.lifecycle.action.MilestoneHelper;
import com.alnomex.evgenie.map.MapNavigationActivity;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumReminderBaseline;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.utils.CamembertDrawable;
import com.alnomex.evgenie.utils.ChoiceListAdapter;
import com.alnomex.evgenie.utils.ConnectivityReceiver;
import com.alnomex.evgenie.utils.SingleCamembertView;
import com.alnomex.evgenie.utils.UiHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the click handler for every tappable row and registers itself with each tooltip it
 * creates; it also implements the connectivity and Observer callbacks.
 */
public class EventEditFragment extends Fragment implements View.OnClickListener, c.a_2, ConnectivityReceiver.ConnectivityListener, Observer {
    /**
     * Shared by the nested task and listener classes; every caught exception in this class is only
     * logged, never rethrown.
     */
    static final Logger logger = LoggerFactory.getLogger(EventEditFragment.class);

    /**
     * Written elsewhere and read by the GPS listener; while it is null the listener never
     * recomputes or reports a fix.
     */
    Location lastLocation;
    private View destinationHeader;
    RelativeLayout expandableTime;
    RelativeLayout alarmsLayout;
    /**
     * Set true on the first fix and then recomputed on each satellite report from the age of the
     * last fix, so it can switch back to false.
     */
    private boolean gpsFixed;
    private TextView calendarLabel;
    private SingleCamembertView confImage;
    private TextView repeatView;
    private SingleCamembertView responseChart;
    private TextView categoryValueText;
    private SingleCamembertView attendanceChart;
    private TextView priorityLabel;
    private View typeColorView;
    private View confLayout;
    private View equipmentRow;
    private View categoryLayout;
    private View budgetRow;
    /**
     * Entries for the life tooltip; a picked position is also used as an index into the configured
     * lives, so both lists must be in the same order.
     */
    private List<LicenceFeature> lifeOptions;

    /**
     * Each row's tag is the reminder it shows, or null for a row that has no alarm yet.
     */
    ArrayList<View> alarmRows;

    ViewGroup rootView;
    /**
     * Working copy that every pick changes; `originalEvent` stays as loaded and is used for the
     * state transition list and the invitees.
     */
    EvEvent event;
    EvEvent originalEvent;
    /**
     * Non-null only while that list is open; handlers set a field back to null after calling a()
     * so the next click builds a new list.
     */
    c confidentialityTooltip;
    c stateTooltip;
    c lifeTooltip;
    c typeTooltip;
    c alarmDurationTooltip;
    c availabilityStateTooltip;
    c availabilityMethodTooltip;
    c participationTooltip;
    private ToolTipRelativeLayout tooltipLayout;

    /**
     * Positions are handled by number in showAlarmDurationTooltip: 0 sets a zero trigger, 1 and 2
     * go to updateAlarmFeature, 3 asks for an absolute date and time.
     */
    private ArrayList<LicenceFeature> alarmChoices;
    private List<LicenceFeature> confidentialityOptions;
    private List<LicenceFeature> typeOptions;

    /**
     * Switches the alarm rows between edit and read-only layouts in updateAlarmRows.
     */
    boolean editable = false;
    /**
     * While true, state changes are refused with a toast, since a state transition needs
     * `originalEvent`'s current state.
     */
    boolean creating = false;

    /**
     * The intent carries no extras, so the event start reaches the map screen only through the
     * SharedCalendar singleton, which must be set before the activity starts.
     */
    final void openMapNavigation() {
        SharedCalendar.getInstance().setTime(event.getStart());
        Intent intent = new Intent().setClass(getActivity(), MapNavigationActivity.class);
        startActivity(intent);
    }

    /**
     * Returns null when there is no original event or it has no invitee list; only then does it
     * ask EventController for the current user's entry.
     */
    final AddressBookPersonEntry getInviteeEntry() {
        if (originalEvent != null) {
            if (originalEvent.getInvitees() != null) {
                return EventController.getCurrentUserEntry(originalEvent);
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // Most rows toggle: a null field opens its list, otherwise a() is called and the field is
        // cleared. The alarm row has no close branch, because showAlarmDurationTooltip itself does
        // nothing while its list is open.
        switch (v.getId()) {
            case R.id.edit_visit_detail__info_layout__content_state:
                if (stateTooltip == null) {
                    showStateTooltip();
                } else {
                    stateTooltip.a();
                    stateTooltip = null;
                }
                break;
            case R.id.edit_visit_detail__info_layout__content_conf:
                if (confidentialityTooltip == null) {
                    showConfidentialityTooltip();
                } else {
                    confidentialityTooltip.a();
                    confidentialityTooltip = null;
                }
                break;
            case R.id.edit_visit_detail__info_layout__content_type:
                if (typeTooltip == null) {
                    showTypeTooltip();
                } else {
                    typeTooltip.a();
                    typeTooltip = null;
                }
                break;

            case R.id.edit_visit_detail__availability_content_state_tv:
                if (availabilityStateTooltip == null) {
                    showAvailabilityStateTooltip();
                } else {
                    availabilityStateTooltip.a();
                    availabilityStateTooltip = null;
                }
                break;
            case R.id.edit_visit_detail__availability_content_onlyby_tv:
                if (availabilityMethodTooltip == null) {
                    showAvailabilityMethodTooltip();
                } else {
                    availabilityMethodTooltip.a();
                    availabilityMethodTooltip = null;
                }
                break;
            case R.id.edit_visit_detail__info_layout__content_category:
                if (lifeTooltip == null) {
                    showLifeTooltip();
                } else {
                    lifeTooltip.a();
                    lifeTooltip = null;
                }
                break;
            case R.id.myParticipationTv:
                if (participationTooltip == null) {
                    showParticipationTooltip();
                } else {
                    participationTooltip.a();
                    participationTooltip = null;
                }
                break;


            case R.id.edit_visit_detail__time_layout__content_alarm_duration:
                // rootView is passed as the anchor row, so the tag read and the duration text
                // updated inside the handler come from rootView.
                showAlarmDurationTooltip(rootView);
                break;

            default:
                break;
        }
        // Runs for every click, unmatched ids included, so any tapped control takes the keyboard
        // down.
        UiHelper.hideSoftKeyboardFromView(getActivity(), rootView);

    }


    /**
     * Builds the alarm choice list once per opening and anchors it to `rowView`; the same view
     * supplies the current reminder through its tag and the duration text that gets refreshed.
     * Picks arrive through onItemAllowed of the licence-gated listener, and any exception there is
     * logged and the row left as it was.
     */
    private void showAlarmDurationTooltip(final View rowView) {
        if (alarmDurationTooltip == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View menuView = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

            final ListView lvOptions = (ListView) menuView.findViewById(R.id.tooltip_choice_list);
            ChoiceListAdapter arrayAdapter = new ChoiceListAdapter(getActivity(), android.R.layout.simple_list_item_1, alarmChoices);
            lvOptions.setAdapter(arrayAdapter);

            com.haarman.supertooltips.b_2 builder = new com.haarman.supertooltips.b_2();
            alarmDurationTooltip = tooltipLayout.a(builder.a(menuView).a().a(101), rowView);
            // Registers this fragment as the tooltip's listener, which the class declaration
            // allows through the c.a_2 interface.
            alarmDurationTooltip.a(this);
            lvOptions.setOnItemClickListener(new LicenceGatedItemClickListener(rootView, alarmChoices) {
                @Override
                protected final void onItemAllowed(int position) {
                    try {
                        // Guards against a late click after the field was cleared.
                        if (alarmDurationTooltip != null) {
                            final TextView tv = (TextView) rowView.findViewById(R.id.edit_visit_detail__alarm_duration);

                            // Null means the row has no alarm yet, so each case either updates the
                            // existing reminder or creates and attaches a new one.
                            EvEventReminder alarm = (EvEventReminder) rowView.getTag();
                            switch (position) {
                                case 0:
                                    if (alarm != null) {
                                        // updateAlarm's return value becomes the new tag, so later
                                        // picks on this row work on the reminder the alarm list
                                        // now holds.
                                        rowView.setTag(event.getAlarms().updateAlarm(alarm, Integer.valueOf(0), null, null));
                                    } else {
                                        // A new reminder is added to the event's alarms and tagged
                                        // on the row in the same step, keeping the list and the
                                        // row in step.
                                        alarm = EvEventReminder.create(0);
                                        event.getAlarms().add(alarm);
                                        rowView.setTag(alarm);
                                    }
                                    updateAlarmTimeRow(tv, alarm);
                                    break;
                                case 1:
                                    // Starts from 15 minutes; a relative alarm keeps the size of
                                    // its own trigger, so a trigger of -30 gives 30. An absolute
                                    // alarm's trigger counts minutes since the epoch, so it is
                                    // ignored and 15 is used.
                                    int minutesBefore = 15;
                                    if (alarm != null && !EnumReminderBaseline.ABSOLUTE.equals(alarm.getBaseline())) {
                                        minutesBefore = Math.abs(alarm.getTrigger());
                                    }
                                    updateAlarmFeature(true, minutesBefore, rowView);
                                    break;
                                case 2:
                                    // Same rule as position 1, but passes false to
                                    // updateAlarmFeature.
                                    minutesBefore = 15;
                                    if (alarm != null && !EnumReminderBaseline.ABSOLUTE.equals(alarm.getBaseline())) {
                                        minutesBefore = Math.abs(alarm.getTrigger());
                                    }
                                    updateAlarmFeature(false, minutesBefore, rowView);
                                    break;
                                case 3:
                                    // The date picker opens on today's date; the listener below
                                    // ignores onDateSet, and the date is read from the picker when
                                    // OK is pressed.
                                    final Calendar c = Calendar.getInstance();

                                    DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        }
                                    };

                                    final DatePickerDialog dialog = DatePickerFactory.createDatePickerDialog(getActivity(), d,
                                            c.get(Calendar.YEAR),
                                            c.get(Calendar.MONTH),
                                            c.get(Calendar.DAY_OF_MONTH));

                                    final EvEventReminder reminderToEdit = alarm;
                                    // OK reads the chosen date, then opens a time picker; the
                                    // reminder is changed only when a time is also chosen.
                                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                                // A new calendar starts at the current moment, so
                                                // hour and minute begin as now until the time picker
                                                // replaces them; seconds and milliseconds are zeroed
                                                // so the trigger falls on a whole minute.
                                                final GregorianCalendar calendar = new GregorianCalendar();
                                                calendar.set(Calendar.YEAR, dialog.getDatePicker().getYear());
                                                calendar.set(Calendar.MONTH, dialog.getDatePicker().getMonth());
                                                calendar.set(Calendar.DAY_OF_MONTH, dialog.getDatePicker().getDayOfMonth());
                                                calendar.set(Calendar.SECOND, 0);
                                                calendar.set(Calendar.MILLISECOND, 0);
                                                // The time picker opens on the current hour and
                                                // minute and follows the device's 12 or 24 hour
                                                // setting from DateFormats.
                                                mirko.android.datetimepicker.time.e.a(new mirko.android.datetimepicker.time.e.c() {
                                                    @Override
                                                    public void a(int hourOfDay, int minute) {
                                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                                        calendar.set(Calendar.MINUTE, minute);
                                                        calendar.set(Calendar.SECOND, 0);
                                                        calendar.set(Calendar.MILLISECOND, 0);
                                                        // Milliseconds since the epoch divided by 60,000
                                                        // give a whole-minute trigger, e.g. 5,400,000 ms
                                                        // becomes 90. An int holds about 2.1 billion
                                                        // minutes, which is over four thousand years past
                                                        // the epoch.
                                                        int triggerMin = (int) (calendar.getTimeInMillis() / DateUtils.MINUTE_IN_MILLIS);


                                                        if (reminderToEdit != null) {
                                                            // The existing reminder becomes absolute: its tag is
                                                            // replaced by updateAlarm's result, and the old
                                                            // object also gets the ABSOLUTE baseline before the
                                                            // row text is refreshed from it.
                                                            EvEventReminder evEventReminder = event.getAlarms().updateAlarm(reminderToEdit, Integer.valueOf(triggerMin), null, EnumReminderBaseline.ABSOLUTE);
                                                            rowView.setTag(evEventReminder);

                                                            reminderToEdit.setBaseline(EnumReminderBaseline.ABSOLUTE);

                                                            updateAlarmTimeRow(tv, reminderToEdit);
                                                        } else {
                                                            // A new absolute reminder has no extra fields, is
                                                            // added to the event's alarms and becomes the row's
                                                            // tag.
                                                            EvEventReminder reminder = EvEventReminder.create(triggerMin, null, null, EnumReminderBaseline.ABSOLUTE);
                                                            event.getAlarms().add(reminder);
                                                            rowView.setTag(reminder);
                                                            updateAlarmTimeRow(tv, reminder);
                                                        }

                                                    }
                                                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormats.is24HourFormat()).a(getActivity().getSupportFragmentManager(), "EventDetailFragment");
                                            }
                                        }
                                    });


                                    // Cancel only dismisses the date dialog, so no time picker
                                    // opens and the reminder stays unchanged.
                                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                                    // Stops an outside tap from closing the dialog, so it closes
                                    // only through OK or Cancel.
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                    break;

                                default:
                                    break;
                            }
                            // Runs right after the case is handled; for position 3 that is before
                            // the date is answered, and the dialog's listeners keep working
                            // through the captured rowView and tv.
                            alarmDurationTooltip.a();
                            alarmDurationTooltip = null;
                        }
                    } catch (Exception e) {
                        // Only the message is logged, so a failed cast on the tag or a failed
                        // update leaves the row as it was.
                        logger.error(e.getMessage());


                    }
                }
            });

        }

    }


    /**
     * Sets each alarm row's visibility for the current mode; does nothing when the event has no
     * alarm list or the rows are not built yet.
     */
    private void updateAlarmRows() {
        if (event.getAlarms() != null && alarmRows != null) {
            for (int i = 0; i < alarmRows.size(); i++) {
                View rowView = alarmRows.get(i);

                try {
                    if (rowView != null) {


                        EvEventReminder alarm = (EvEventReminder) alarmRows.get(i).getTag();

                        TextView descriptionTv = (TextView) alarmRows.get(i).findViewById(R.id.descriptionTv);
                        TextView descriptionEdt = (TextView) alarmRows.get(i).findViewById(R.id.descriptionEdt);
                        View editImage = alarmRows.get(i).findViewById(R.id.edit_visit_detail__alarm_img);

                        // Edit mode shows the editable description and the edit icon in place of
                        // the plain text.
                        if (editable) {
                            descriptionTv.setVisibility(View.GONE);
                            descriptionEdt.setVisibility(View.VISIBLE);
                            editImage.setVisibility(View.VISIBLE);
                        } else {
                            // In read-only mode the plain description is hidden only when the
                            // reminder's description is an empty string while the text view still
                            // shows text; in every other case it stays visible.
                            if (alarm != null && alarm.getDescription() != null && alarm.getDescription().length() == 0 && !"".equals(descriptionTv.getText())) {
                                descriptionTv.setVisibility(View.GONE);
                            } else {
                                descriptionTv.setVisibility(View.VISIBLE);
                            }
                            descriptionEdt.setVisibility(View.GONE);
                            editImage.setVisibility(View.INVISIBLE);
                        }

                        // A row with no reminder hides both description views in either mode; the
                        // edit icon keeps the visibility set above.
                        if (alarm == null) {
                            descriptionTv.setVisibility(View.GONE);
                            descriptionEdt.setVisibility(View.GONE);
                        }
                    }

                } catch (Exception e) {
                    // One faulty row is logged with its stack trace, and the loop goes on to the
                    // next row.
                    logger.error(e.getMessage(), e);
                }

            }
        }
    }


    /**
     * Opens the confidentiality list anchored to the confidentiality row; nothing happens if it is
     * already open.
     */
    final void showConfidentialityTooltip() {
        if (confidentialityTooltip == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View menuView = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

            final ListView lvOptions = (ListView) menuView.findViewById(R.id.tooltip_choice_list);
            ChoiceListAdapter arrayAdapter = new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, confidentialityOptions);
            lvOptions.setAdapter(arrayAdapter);

            com.haarman.supertooltips.b_2 builder = new com.haarman.supertooltips.b_2();
            confidentialityTooltip = tooltipLayout.a(builder.a(menuView).a().a(101), confLayout);
            confidentialityTooltip.a(this);
            lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    try {
                        if (confidentialityTooltip != null) {
                            // Unlike the other lists, a disabled entry here gets a toast instead
                            // of the upgrade prompt, and the list stays open.
                            if (confidentialityOptions.get(arg2).isEnabled()) {
                                ConfigEventConfidentiality conf = (ConfigEventConfidentiality) confidentialityOptions.get(arg2).getConfigItem();
                                calendarLabel.setText(ConfigItem.getLocalizedLabel(conf));
                                confImage.setColor(conf.getOpaqueColor(), CamembertDrawable.Style.CONFIDENTIALITY);
                                // Label, marker color and event value are all taken from the same
                                // config item, so the row always matches what is stored.
                                event.setConfidentiality(conf.getValue());
                                confidentialityTooltip.a();
                                confidentialityTooltip = null;
                            } else {
                                ResourceFacade.isReady();
                                Toast.makeText(getActivity(), R.string.not_available_in_preview_version, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                }
            });

        }
    }


    /**
     * Offers only the state transitions that MilestoneHelper allows from the original event's
     * state for the event's nature. An empty result shows a toast, and the whole action is refused
     * while creating.
     */
    final void showStateTooltip() {
        if (!creating) {
            if (stateTooltip == null) {
                stateTooltip = null;
                // The state comes from `originalEvent`, not the edited copy, so the choices stay
                // the transitions from the loaded state however often a state is picked;
                // `originalEvent` must be non-null here.
                Integer state = originalEvent.getState();


                final List<LicenceFeature> states = MilestoneHelper.buildLicenceItems(event.getNature(), state);

                if (states.size() > 0) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View menuView = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

                    final ListView lvOptions = (ListView) menuView.findViewById(R.id.tooltip_choice_list);
                    ChoiceListAdapter arrayAdapter = new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, states);
                    lvOptions.setAdapter(arrayAdapter);

                    com.haarman.supertooltips.b_2 builder = new com.haarman.supertooltips.b_2();
                    stateTooltip = tooltipLayout.a(builder.a(menuView).a().a(101), equipmentRow);
                    stateTooltip.a(this);
                    lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public final void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            try {
                                // checkOrShowUpgrade decides whether the pick goes through; only
                                // then is the state applied.
                                if (stateTooltip != null && UpgradeSnackbar.checkOrShowUpgrade(rootView, states.get(arg2).isEnabled(), states.get(arg2).getRequiredLicence())) {
                                    ConfigEventState conf = (ConfigEventState) states.get(arg2).getConfigItem();
                                    String label = ConfigItem.getLocalizedLabel(conf);
                                    repeatView.setText(label);
                                    responseChart.setColor(conf.getOpaqueColor(), CamembertDrawable.Style.STATE);
                                    // The state is stored as an Integer, while the other pickers
                                    // store their config value as returned.
                                    event.setState(Integer.valueOf(conf.getValue()));
                                    stateTooltip.a();
                                }
                            } catch (Exception e) {
                                logger.error(e.getMessage());
                            }
                        }
                    });

                } else {
                    Toast.makeText(getActivity(), R.string.no_possible_state_transition, Toast.LENGTH_SHORT).show();
                }
            }


        } else {
            Toast.makeText(getActivity(), R.string.state_changes_not_allowed_on_creation, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Opens the life list anchored to the category row; nothing happens if it is already open.
     */
    final void showLifeTooltip() {
        if (lifeTooltip == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View menuView = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

            final ListView lvOptions = (ListView) menuView.findViewById(R.id.tooltip_choice_list);
            ChoiceListAdapter arrayAdapter = new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, lifeOptions);
            lvOptions.setAdapter(arrayAdapter);

            com.haarman.supertooltips.b_2 builder = new com.haarman.supertooltips.b_2();
            lifeTooltip = tooltipLayout.a(builder.a(menuView).a().a(101), categoryLayout);
            lifeTooltip.a(this);
            lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    try {
                        if (lifeTooltip != null && UpgradeSnackbar.checkOrShowUpgrade(rootView, lifeOptions.get(arg2).isEnabled(), lifeOptions.get(arg2).getRequiredLicence())) {
                            // The life is read from the configured lives by list position rather
                            // than from lifeOptions, so the two lists must match in order and
                            // length.
                            ConfigEventLife life = (ConfigEventLife) EventConfigHolder.getInstance().getLives().getAt(arg2);
                            categoryValueText.setText(ConfigItem.getLocalizedLabel(life));
                            attendanceChart.setColor(life.getOpaqueColor(), CamembertDrawable.Style.LIFE);
                            event.setLife(life.getValue());
                            // Invitees are refreshed after the new life is stored, so the refresh
                            // sees the new value.
                            refreshInvitees();
                            lifeTooltip.a();
                            lifeTooltip = null;
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                }
            });

        }
    }


    /**
     * Opens the type list anchored to the budget row; nothing happens if it is already open.
     */
    final void showTypeTooltip() {
        if (typeTooltip == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View menuView = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

            final ListView lvOptions = (ListView) menuView.findViewById(R.id.tooltip_choice_list);
            ChoiceListAdapter arrayAdapter = new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, typeOptions);
            lvOptions.setAdapter(arrayAdapter);

            com.haarman.supertooltips.b_2 builder = new com.haarman.supertooltips.b_2();
            typeTooltip = tooltipLayout.a(builder.a(menuView).a().a(101), budgetRow);
            typeTooltip.a(this);
            lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    try {
                        if (typeTooltip != null && UpgradeSnackbar.checkOrShowUpgrade(rootView, typeOptions.get(arg2).isEnabled(), typeOptions.get(arg2).getRequiredLicence())) {
                            // As with lives, the list position indexes the configured types, so
                            // typeOptions must be in the same order.
                            ConfigEventType type = (ConfigEventType) EventConfigHolder.getInstance().getTypes().getAt(arg2);
                            priorityLabel.setText(ConfigItem.getLocalizedLabel(type));
                            typeColorView.setBackgroundColor(type.getOpaqueColor());
                            event.setType(type.getValue());
                            // Runs after setType so the change handler reads the new type.
                            onTypeChanged();
                            typeTooltip.a();
                            typeTooltip = null;
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }

                }
            });

        }
    }

    /**
     * Does no work in the background; onPostExecute runs on the main thread and fetches a static
     * map only when connected and the event has both a latitude and a longitude.
     */
    private final class LocationUpdateTask extends AsyncTask {
        private LocationUpdateTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            try {
                if (isConnected() && event != null && event.getLocation() != null && event.getLocation().getLatitude() != null && event.getLocation().getLongitude() != null) {
                    fetchStaticMap(event.getLocation().getLatitude(), event.getLocation().getLongitude());
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Watches GPS status to decide when the last known location is recent enough to use.
     */
    private final class GpsStatusListener implements GpsStatus.Listener {
        private GpsStatusListener() {
        }

        @Override
        public final void onGpsStatusChanged(int i) {
            switch (i) {
                case GpsStatus.GPS_EVENT_FIRST_FIX: {
                    // The first fix sets the flag directly; later satellite reports can clear it
                    // again.
                    gpsFixed = true;
                    break;
                }
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                    // The fix counts as lost once the last location is three seconds old or more.
                    if (lastLocation != null) {
                        // Compares the current elapsed time with the time of the last fix: with
                        // the last fix at 10,000 ms and now at 12,500 ms the gap is 2,500, so the
                        // fix holds; at 13,000 ms the gap is 3,000 and it does not.
                        long diff = SystemClock.elapsedRealtime() - lastFixTime;
                        gpsFixed = diff < 3000L;
                    }
                    if (gpsFixed && lastLocation != null) {
                        // Location updates stop before the location is reported, so later fixes do
                        // not repeat onLocationFixed; the map is then recentred on the result.
                        stopLocationUpdates();
                        onLocationFixed(lastLocation);
                        recenterMap();
                    }
                    break;
                }
                default:
                    break;
            }

        }


    }

}
