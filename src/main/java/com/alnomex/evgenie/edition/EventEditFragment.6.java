/*
 * Edits an EvEvent inside a support-library fragment; the code here reacts to GPS status changes
 * and builds the recurrence dialog. bindRecurrenceDialog reads the event start and seeds seven
 * weekday flags in expandedSections. It then attaches listeners that keep the dialog's confirm
 * area enabled only while the input is usable. When the confirm area is clicked with the on radio
 * checked, the spinner positions and fields are folded into a new Recurrence, stored as JSON on
 * the event and described into the caller's TextView; with off checked the event's recurrence is
 * cleared. updateDayView paints each weekday ring from expandedSections, which both methods share.
 */
package com.alnomex.evgenie.edition;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import com.alnomex.evgenie.DatePickerFactory;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.Recurrence;
import com.alnomex.evgenie.utils.ConnectivityReceiver;
import java.util.Calendar;
import java.util.Date;
import java.util.Observer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventEditFragment extends Fragment implements View.OnClickListener,
		com.haarman.supertooltips.c.a_2, ConnectivityReceiver.ConnectivityListener, Observer {
	
	/**
	 * Shared by the class; here it logs any exception raised while bounding the date picker.
	 */
	static final Logger logger = LoggerFactory.getLogger(EventEditFragment.class);

	/**
	 * Most recent location; the GPS listener only uses it, and only recomputes gpsFixed, once this
	 * is non-null.
	 */
	Location lastLocation;
	
	/**
	 * Set true on the first fix event, then recomputed on each satellite status event from how old
	 * the last fix is.
	 */
	private boolean gpsFixed;

    EvEvent event;
	
	/**
	 * One flag per weekday, indexed 0 = Sunday through 6 = Saturday, which is Calendar.DAY_OF_WEEK
	 * minus one. bindRecurrenceDialog resets all seven each time it runs, so selections never
	 * carry over between dialog openings. The flags are copied into the Recurrence when weekly is
	 * confirmed.
	 */
	private boolean[] expandedSections = new boolean[7];
	
	/**
	 * Watches GPS status events and acts once both a recent fix and a location are available.
	 */
	private final class GpsStatusListener implements
		GpsStatus.Listener {

		@Override
		public final void onGpsStatusChanged(int event) {
			switch (event) {
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					gpsFixed = true;
					break;
	
				// A fix counts as current only if the last one is under 3000 ms old on the
				// elapsedRealtime clock, which is monotonic and ignores wall clock changes. For
				// example, lastFixTime 10000 and now 12500 gives 2500, so gpsFixed is true; at
				// 13500 it becomes false. While lastLocation is null this check is skipped, so
				// gpsFixed keeps its previous value.
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					if (lastLocation != null) {
						long dif = SystemClock.elapsedRealtime()
								- lastFixTime;
						gpsFixed = (dif < 3000);
					}
					// The pending mark is set before the location is handled, and location updates
					// are stopped right after it.
					if (gpsFixed && lastLocation != null) {
						markRefreshPending();
						handleLocation(lastLocation);
						stopLocationUpdates();
	
					}
					break;

				default:
					break;
			}
		}
	}
	
	/**
	 * Wires every control of the recurrence dialog and fills recurrenceText on confirmation. The
	 * event must already be set with a start date, because its start is read at once. Most state
	 * lives in final locals captured by the listeners, plus the shared expandedSections.
	 */
	private void bindRecurrenceDialog(final Dialog d, final View layout, final TextView recurrenceText) {

		final ViewAnimator frequencyAnimator = (ViewAnimator) layout
				.findViewById(R.id.optionsViewAnimator);

		final View buttonsLayout = layout
				.findViewById(R.id.buttonsLayout);
		final TextView durationTextView = (TextView) layout
				.findViewById(R.id.frequencyDurationsTextView);
		final TextView everyTextView = (TextView) layout
				.findViewById(R.id.freqEveryTextView);

		final RadioButton onRadio = (RadioButton) layout
				.findViewById(R.id.on_radioButton);
		final RadioButton offRadio = (RadioButton) layout
				.findViewById(R.id.off_radioButton);
		
		// A one-element array so the anonymous listeners can replace the value. It starts as the
		// event start, is changed by the date picker, and is read by the confirm handler as the
		// until date and by the picker as its minimum.
		final Date[] jFrom = new Date[1];
		jFrom[0] = event.getStart();

		final Spinner repetitionSpinner = (Spinner) layout
				.findViewById(R.id.repetitionSpinner);

		// Always a new instance; the event's existing recurrence is not loaded into the fields.
		// Only whether one exists decides between on and off at the end.
		Recurrence localRecurrence = new Recurrence();

		if (repetitionSpinner != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, getResources()
							.getStringArray(R.array.recurrence_repetition_array));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			repetitionSpinner.setAdapter(adapter);
			// Starts on weekly. Positions 0 to 3 mean daily, weekly, monthly and yearly here and
			// in the confirm handler, so the string array must keep that order.
			repetitionSpinner.setSelection(1);

			repetitionSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							switch (pos) {
							// daily repetition
							case 0:
								frequencyAnimator.setVisibility(View.GONE);

								durationTextView.setText(getResources().getString(R.string.edit_visit__recurrence_days));
								
								setButtonsEnabled(buttonsLayout, true);
								
								break;

							// weekly repetition
							case 1:
								frequencyAnimator.setVisibility(View.VISIBLE);
								// The animator pages between the week page, which holds
								// monday_view, and the month page. It moves only when the current
								// page is the wrong one: weekly moves forward to the week page,
								// monthly moves back.
								if (frequencyAnimator.getCurrentView().findViewById(R.id.monday_view) == null)
									frequencyAnimator.showNext();
								durationTextView.setText(getResources().getString(R.string.edit_visit__recurrence_weeks));

								// Weekly enables confirm only if at least one weekday flag is set.
								boolean shouldEnable = !noDaysSelected(expandedSections);
								setButtonsEnabled(buttonsLayout, shouldEnable);
								break;

							// monthly repetition
							case 2:
								frequencyAnimator.setVisibility(View.VISIBLE);
								if (frequencyAnimator.getCurrentView()
										.findViewById(R.id.monday_view) != null)
									frequencyAnimator.showPrevious();
								durationTextView.setText(getResources().getString(R.string.edit_visit__recurrence_months));
								
								setButtonsEnabled(buttonsLayout, true);
								break;

							// yearly repetition
							case 3:
								frequencyAnimator.setVisibility(View.GONE);
								durationTextView.setText(getResources().getString(R.string.edit_visit__recurrence_years));
								
								setButtonsEnabled(buttonsLayout, true);
								
								break;
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		}

		final EditText frequencyDurationEditText = (EditText) layout
				.findViewById(R.id.frequencyDurationEditText);

		// Keep the interval between 1 and 55
		frequencyDurationEditText.addTextChangedListener(new TextWatcher() {
			// Empty text disables confirm. A value of 0 is rewritten to 1 and anything above 55 to
			// 55. setText fires this watcher again with the corrected text, which then passes
			// unchanged; typing 70 becomes "55", and the second call leaves it alone.
			public void afterTextChanged(Editable s) {
				
				String duration = s.toString();

				if (duration.length() > 0) {
					
					setButtonsEnabled(buttonsLayout, true);
					
					if(Integer.parseInt(duration) == 0) {
						frequencyDurationEditText.setText("1");
					}
					if(Integer.parseInt(duration) > 55) {
						frequencyDurationEditText.setText("55");
					}
				} else {
					
					setButtonsEnabled(buttonsLayout, false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// WEEK VIEW / day toggles
		
		final View weekView = frequencyAnimator
				.findViewById(R.id.week_view);
		final View monthView = frequencyAnimator
				.findViewById(R.id.month_view);

		final View mondayView = weekView.findViewById(R.id.monday_view);
		final View tuesdayView = weekView.findViewById(R.id.tuesday_view);
		final View wednesdayView = weekView.findViewById(R.id.wednesday_view);
		final View thursdayView = weekView.findViewById(R.id.thursday_view);
		final View fridayView = weekView.findViewById(R.id.friday_view);
		final View saturdayView = weekView.findViewById(R.id.saturday_view);
		final View sundayView = weekView.findViewById(R.id.sunday_view);

		// RESET all 7 sections
		for (int i = 0; i < expandedSections.length; i++) {
			expandedSections[i] = false;
		}

		final String[] weekdays = getResources().getStringArray(
				R.array.recurrence_compact_weekdays_array);

		// Passing the start date flags the start's weekday, so weekly begins with the event's own
		// day selected. A Wednesday start has DAY_OF_WEEK 4, minus 1 gives 3, so
		// expandedSections[3] becomes true.
		updateDayView(sundayView, weekdays, 0, jFrom[0], true);
		updateDayView(mondayView, weekdays, 1, jFrom[0], true);
		updateDayView(tuesdayView, weekdays, 2, jFrom[0], true);
		updateDayView(wednesdayView, weekdays, 3, jFrom[0], true);
		updateDayView(thursdayView, weekdays, 4, jFrom[0], true);
		updateDayView(fridayView, weekdays, 5, jFrom[0], true);
		updateDayView(saturdayView, weekdays, 6, jFrom[0], true);

		// Monday VIEW SECTION / sections listener
		mondayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the flag, then repaints with a null date so the start-day rule cannot
				// re-select it. Confirm is re-enabled only while some day remains selected. The
				// other six day listeners follow the same pattern with their own index.
				expandedSections[1] = !expandedSections[1];

				updateDayView(mondayView, weekdays, 1, null, true);

				setButtonsEnabled(buttonsLayout, !noDaysSelected(expandedSections));
			}
		});

		// Tuesday VIEW SECTION / sections listener
		tuesdayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandedSections[2] = !expandedSections[2];

				updateDayView(tuesdayView, weekdays, 2, null, true);

				setButtonsEnabled(buttonsLayout, !noDaysSelected(expandedSections));
			}
		});

		// Wednesday VIEW SECTION / sections listener
		wednesdayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandedSections[3] = !expandedSections[3];

				updateDayView(wednesdayView, weekdays, 3, null, true);

				setButtonsEnabled(buttonsLayout, !noDaysSelected(expandedSections));
			}
		});

		// Thursday VIEW SECTION / sections listener
		thursdayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandedSections[4] = !expandedSections[4];

				updateDayView(thursdayView, weekdays, 4, null, true);

				setButtonsEnabled(buttonsLayout, !noDaysSelected(expandedSections));
			}
		});

		// Friday VIEW SECTION / sections listener
		fridayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandedSections[5] = !expandedSections[5];

				updateDayView(fridayView, weekdays, 5, null, true);

				setButtonsEnabled(buttonsLayout, !noDaysSelected(expandedSections));
			}
		});

		// Saturday VIEW SECTION / sections listener
		saturdayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandedSections[6] = !expandedSections[6];

				updateDayView(saturdayView, weekdays, 6, null, true);

				setButtonsEnabled(buttonsLayout, !noDaysSelected(expandedSections));
			}
		});

		// Sunday VIEW SECTION / sections listener
		sundayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sunday uses index 0 because the flags follow Calendar order, which starts on
				// Sunday.
				expandedSections[0] = !expandedSections[0];

				updateDayView(sundayView, weekdays, 0, null, true);

				setButtonsEnabled(buttonsLayout, !noDaysSelected(expandedSections));
			}
		});

		// MONTH VIEW // bottom section / sections listeners
		final RadioButton firstDayRadioButton = (RadioButton) monthView
				.findViewById(R.id.radioButton_everyFirstDay);
		final RadioButton monthDayRadioButton = (RadioButton) monthView
				.findViewById(R.id.radioButton_everyMonth);

		// The two month options are kept exclusive by hand: clicking one unchecks the other.
		firstDayRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clear every month day
				monthDayRadioButton.setChecked(false);
			}
		});

		monthDayRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clear every first day
				firstDayRadioButton.setChecked(false);
			}
		});
		
		String everyFirst = getResources().getString(R.string.edit_visit__recurrence_everyfirst);
		final String[] weekdaysFull = getResources().getStringArray(
				R.array.recurrence_weekdays_array);
		
		Calendar c = Calendar.getInstance();
		c.setTime(event.getStart()); // Start date
		
		String firstDayRadioButtonText = "";
		
		// Maps the start's DAY_OF_WEEK to the full weekday name, Sunday at index 0. A Thursday
		// start picks weekdaysFull[4], giving the every-first prefix, a space and that name.
		// Calendar never returns a value outside Sunday to Saturday, so the default branch only
		// repeats Sunday's label.
		switch (c.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[1];
			break;
		case Calendar.TUESDAY:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[2];
			break;
		case Calendar.WEDNESDAY:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[3];
			break;
		case Calendar.THURSDAY:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[4];
			break;
		case Calendar.FRIDAY:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[5];
			break;
		case Calendar.SATURDAY:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[6];
			break;
		case Calendar.SUNDAY:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[0];
			break;
		default:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[0];
			break;
		}
		
		firstDayRadioButton.setText(firstDayRadioButtonText);
		
		
		// frequency spinner + edit fields
		final Spinner frequencySpinner = (Spinner) layout
				.findViewById(R.id.frequencySpinner);
		final EditText frequencyEditText = (EditText) layout
				.findViewById(R.id.frequencyEditText);
		final TextView frequencyTextView = (TextView) layout
				.findViewById(R.id.frequencyTextView);
		
		// Tapping the date text opens a picker set to the current jFrom, bounded from jFrom up to
		// Recurrence.getMaxDate. Because the minimum is the date already chosen, each pick can
		// only keep the date or move it later.
		frequencyTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// date picker listener
				final Calendar c = Calendar.getInstance();
				
				c.setTime(jFrom[0]);
				
		        // set the date change listener
		        DatePickerDialog.OnDateSetListener mDateSetListener =
		                new DatePickerDialog.OnDateSetListener() {

		                    @Override
			             	public void onDateSet(DatePicker view, int year,
		                            int monthOfYear, int dayOfMonth) {
		                    	
		                    	// Calendar.set(year, month, day) leaves the hour and minute fields
		                    	// alone, so the until date keeps the start's time of day.
		                    	c.set(year, monthOfYear, dayOfMonth);
		                    	
		                    	Date result = c.getTime();
		                    	
		                    	frequencyTextView.setText(DateFormats.formatShortDate(result));
		                    	
		                    	jFrom[0] = result;
		                    }
		            };
		        
		        DatePickerDialog pickerDialog = DatePickerFactory.createDatePickerDialog(
		        		getActivity(),
		        		mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
		               c.get(Calendar.DAY_OF_MONTH));
		        
				// If bounding fails, the error is logged and the dialog is still shown without
				// those bounds.
				try {
					pickerDialog.getDatePicker().setMinDate(jFrom[0].getTime());
					pickerDialog.getDatePicker().setMaxDate(Recurrence.getMaxDate().getTime());
					c.setTime(jFrom[0]);
		        	refreshCalendarView(pickerDialog.getDatePicker(), c);
					
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
		        pickerDialog.show();
			}
		});
		
		// Keep the occurrence count between 1 and 55
		frequencyEditText.addTextChangedListener(new TextWatcher() {
			// Same rule as the interval field, applied to the occurrence count: empty disables
			// confirm, and values are clamped to between 1 and 55.
			public void afterTextChanged(Editable s) {
				
				String duration = s.toString();

				if (duration.length() > 0) {
					
					setButtonsEnabled(buttonsLayout, true);
					
					if(Integer.parseInt(duration) == 0) {
						frequencyEditText.setText("1");
					}
					if(Integer.parseInt(duration) > 55) {
						frequencyEditText.setText("55");
					}
				} else {
					
					setButtonsEnabled(buttonsLayout, false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		if (frequencySpinner != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, getResources()
							.getStringArray(R.array.recurrence_frequency_array));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			frequencySpinner.setAdapter(adapter);
			// Position 0 repeats forever, 1 ends on a date, 2 ends after a count. The confirm
			// handler reads the same positions.
			frequencySpinner.setSelection(0);

			frequencySpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {

							switch (pos) {

							// repeat forever
							case 0:
								frequencyEditText.setVisibility(View.GONE);
								frequencyTextView.setVisibility(View.GONE);
								frequencyTextView.setClickable(false);
								break;

							// set real date
							case 1:
								frequencyEditText.setVisibility(View.GONE);
								frequencyTextView.setVisibility(View.VISIBLE);
								
								// Shows the current jFrom, which is the event start until a date
								// is picked.
								frequencyTextView.setText(DateFormats.formatShortDate(jFrom[0]));
								
								frequencyTextView.setClickable(true);
								break;

							// set occurrence count
							case 2:
								frequencyEditText.setVisibility(View.VISIBLE);
								frequencyTextView.setVisibility(View.VISIBLE);
								frequencyTextView.setText(getResources().
										getString(R.string.edit_visit__recurrence_events));
								frequencyTextView.setClickable(false);
								break;
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		}

		// Builds the recurrence from the widgets. With on checked, the type comes from the
		// repetition spinner and the interval from the interval field. An until date or a count is
		// added only for end positions 1 and 2; "forever" leaves both unset on the new Recurrence.
		buttonsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onRadio.isChecked()) {
					switch (repetitionSpinner.getSelectedItemPosition()) {
					case 0:
						localRecurrence.type = Recurrence.RecurrenceType.DAILY;
						break;
					case 1:
						localRecurrence.type = Recurrence.RecurrenceType.WEEKLY;

						// Weekday flags are copied only for weekly; Sunday comes from index 0.
						localRecurrence.monday = expandedSections[1] ;
						localRecurrence.tuesday = expandedSections[2];
						localRecurrence.wednesday = expandedSections[3];
						localRecurrence.thursday = expandedSections[4];
						localRecurrence.friday = expandedSections[5];
						localRecurrence.saturday = expandedSections[6];
						localRecurrence.sunday = expandedSections[0];
						break;
					case 2:
						localRecurrence.type = Recurrence.RecurrenceType.MONTHLY;
						break;
					case 3:
						localRecurrence.type = Recurrence.RecurrenceType.YEARLY;
						break;
					}
					localRecurrence.frequency = Integer
							.parseInt(frequencyDurationEditText.getText()
									.toString());
					switch (frequencySpinner.getSelectedItemPosition()) {
					case 1:
						localRecurrence.setUntil(jFrom[0]);
						break; // DATE
					case 2:
						localRecurrence.setTimes(Integer.parseInt(frequencyEditText.getText().toString()));
						break; // NUMBER
					}
					
					// The recurrence is set on the event before the description is built, because
					// the description is made from the event itself.
					event.setRecurrence(localRecurrence.toJSon());
					recurrenceText.setText(EventController.getInstance()
							.describeRecurrence(event).toString());
					
					// Occurrences are counted from the event start. Going over 55 only shows a
					// toast: the recurrence stays saved and the dialog still closes.
					if (localRecurrence.getOccurrenceCount(event.getStart()) > 55) {
						Toast toast = Toast.makeText(
								getActivity(),
								getResources().getString(R.string.toast_occurrence_limit),
								Toast.LENGTH_SHORT);
						toast.show();						
					}
				} else {
					// Turning recurrence off makes the event a single visit by storing a null
					// recurrence.
					recurrenceText.setText(
							getResources().getString(R.string.edit_visit__recurrence_single_visit));
					// offRadio
					event.setRecurrence(null);
				}
				// Dismissal happens in both branches, after the event has been updated.
				d.dismiss(); // dismiss, save
			}
		});

		// Enables every recurrence control and repaints the rings as active. Re-seeding with jFrom
		// flags the weekday of the current jFrom on top of any existing selection; nothing is
		// cleared.
		onRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offRadio.setChecked(false);
				repetitionSpinner.setEnabled(true);
				frequencyDurationEditText.setEnabled(true);
				durationTextView.setEnabled(true);
				everyTextView.setEnabled(true);
				frequencySpinner.setEnabled(true);
				frequencyEditText.setEnabled(true);
				mondayView.setEnabled(true);
				tuesdayView.setEnabled(true);
				wednesdayView.setEnabled(true);
				thursdayView.setEnabled(true);
				fridayView.setEnabled(true);
				saturdayView.setEnabled(true);
				sundayView.setEnabled(true);
				firstDayRadioButton.setEnabled(true);
				monthDayRadioButton.setEnabled(true);
				frequencyTextView.setEnabled(true);
				updateDayView(sundayView, weekdays, 0, jFrom[0], true);
				updateDayView(mondayView, weekdays, 1, jFrom[0], true);
				updateDayView(tuesdayView, weekdays, 2, jFrom[0], true);
				updateDayView(wednesdayView, weekdays, 3, jFrom[0], true);
				updateDayView(thursdayView, weekdays, 4, jFrom[0], true);
				updateDayView(fridayView, weekdays, 5, jFrom[0], true);
				updateDayView(saturdayView, weekdays, 6, jFrom[0], true);
			}
		});

		// Disables every control and repaints the rings gray. The flags are kept, so switching
		// back to on shows the same days.
		offRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				onRadio.setChecked(false);
				repetitionSpinner.setEnabled(false);
				frequencyDurationEditText.setEnabled(false);
				durationTextView.setEnabled(false);
				everyTextView.setEnabled(false);
				frequencySpinner.setEnabled(false);
				frequencyEditText.setEnabled(false);
				mondayView.setEnabled(false);
				tuesdayView.setEnabled(false);
				wednesdayView.setEnabled(false);
				thursdayView.setEnabled(false);
				fridayView.setEnabled(false);
				saturdayView.setEnabled(false);
				sundayView.setEnabled(false);
				firstDayRadioButton.setEnabled(false);
				monthDayRadioButton.setEnabled(false);
				frequencyTextView.setEnabled(false);
				updateDayView(sundayView, weekdays, 0, jFrom[0], false);
				updateDayView(mondayView, weekdays, 1, jFrom[0], false);
				updateDayView(tuesdayView, weekdays, 2, jFrom[0], false);
				updateDayView(wednesdayView, weekdays, 3, jFrom[0], false);
				updateDayView(thursdayView, weekdays, 4, jFrom[0], false);
				updateDayView(fridayView, weekdays, 5, jFrom[0], false);
				updateDayView(saturdayView, weekdays, 6, jFrom[0], false);
			}
		});

		// Picks the starting mode from whether the event already recurs. performClick runs the
		// listener above and also checks the radio, since a compound button toggles when clicked.
		if (event.getRecurrence() != null) {
			onRadio.performClick();
		} else {
			offRadio.performClick();
		}
	}

	/**
	 * Change background of day_view in recurrence popup; a non-null startDate
	 * also selects the day when it falls on that weekday.
	 */
	private void updateDayView(View view, String[] weekdays, int dayIndex, 
			Date startDate, boolean isActive) {
		
		// Blue when active, gray when inactive. The ring stroke always uses this color, and a
		// selected day is also filled with it.
		int activeColor = 0;
		
		if (isActive) {
			activeColor = getResources().getColor(R.color.appThemeBlue);
		} else {
			activeColor = getResources().getColor(R.color.appTheme_GrayText);
		}
		
		final int colorWhite = getResources().getColor(R.color.appThemeWhite);
		final int colorGrayText = getResources().getColor(R.color.appTheme_GrayText);
		final int colorTransparent = getResources().getColor(R.color.appThemeTransparent);
		
		final GradientDrawable bgShape = (GradientDrawable) view
				.findViewById(R.id.dayRing).getBackground();
		
		TextView dayText = (TextView) view.findViewById(R.id.dayText);
		
		// initialValue for the first time
		if (startDate != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(startDate);

			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 aligns it
			// with dayIndex. This only ever sets a flag and never clears one.
			if (c.get(Calendar.DAY_OF_WEEK) - 1 == dayIndex) {
				expandedSections[dayIndex] = true;
			}
		}
		
		// Density is truncated to an int before scaling. Density 1.5 becomes 1, giving a 2 px
		// stroke; density 3.0 gives 6 px.
		int scale = (int) view.getResources().getDisplayMetrics().density;
			bgShape.setStroke(2 * 1 * scale, activeColor);
		
		// A selected day is filled with the active color and has white text; an unselected one is
		// transparent with gray text. The label is the same either way.
		if (expandedSections[dayIndex]) {
			bgShape.setColor(activeColor);
			dayText.setText(weekdays[dayIndex]);
			dayText.setTextColor(colorWhite);
		} else {
			bgShape.setColor(colorTransparent);
			dayText.setText(weekdays[dayIndex]);
			dayText.setTextColor(colorGrayText);
		}
	}
}
