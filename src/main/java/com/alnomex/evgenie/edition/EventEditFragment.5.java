/*
 * Fragment for editing an event that follows the GPS status, loads a static map once an event
 * location is known, and lets the user pick an event duration. The GPS listener and the map task
 * run on callbacks and share the fragment's fields, mainly lastLocation and gpsFixed. The duration
 * dialog splits a minute count into days, hours and minutes for three pickers. It recombines them
 * on OK and checks the result before handing control to the supplied NumberPickerDialog.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;
import android.location.GpsStatus;
import android.location.Location;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.licence.LicenceChecker;
import com.alnomex.evgenie.licence.view.LicencePrompt;
import com.alnomex.evgenie.utils.ConnectivityReceiver;
import java.util.Observer;

public class EventEditFragment extends Fragment implements View.OnClickListener, com.haarman.supertooltips.c.a_2,
		ConnectivityReceiver.ConnectivityListener, Observer
{
	ViewGroup                   rootView;

	Location                    lastLocation;
	/**
	 * Set on the first fix and recomputed on each satellite status event, so it can drop back to
	 * false when fixes stop arriving.
	 */
	private boolean             gpsFixed;

	private final class GpsStatusListener implements GpsStatus.Listener
	{
		@Override
		public final void onGpsStatusChanged(final int event)
		{
			switch (event)
			{
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					EventEditFragment.this.gpsFixed = true;
					break;

				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					// the fix counts as valid only while the last location is recent
					if (EventEditFragment.this.lastLocation != null)
					{
						// Example: elapsedRealtime 10,000 and lastFixTime 8,500 give 1,500 ms,
						// under 3,000, so the fix holds; a gap of 3,000 ms or more clears it.
						EventEditFragment.this.gpsFixed = (SystemClock.elapsedRealtime() - EventEditFragment.this.lastFixTime) < 3000;
					}

					// The location is passed on before updates stop, so the last known position is
					// used once and no further updates follow.
					if (EventEditFragment.this.gpsFixed && EventEditFragment.this.lastLocation != null)
					{
						checkGpsFix(
						EventEditFragment.this);

						updateGpsLocation(
						EventEditFragment.this, EventEditFragment.this.lastLocation);

						stopLocationUpdates();
					}
					break;
				default:
					break;
			}
		}
	}

	private final class LocationUpdateTask extends AsyncTask<Object, Void, Object>
	{
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			// Nothing runs off the main thread; all the work happens in onPostExecute.
			return null;
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			try
			{
				// The map is fetched only with connectivity, an event, a location and both
				// coordinates; any missing piece skips it silently.
				if (EventEditFragment.this.isConnected() && EventEditFragment.this.event != null)
				{
					if (EventEditFragment.this.event.getLocation() != null)
					{
						if (EventEditFragment.this.event.getLocation().getLatitude() != null
								&& EventEditFragment.this.event.getLocation().getLongitude() != null)
						{
							fetchStaticMap(
							EventEditFragment.this,
									EventEditFragment.this.event.getLocation().getLatitude(),
									EventEditFragment.this.event.getLocation().getLongitude());
						}
					}
				}
			}
			catch (final Exception e)
			{
				// Any failure is logged and swallowed, so a bad map fetch never reaches the
				// caller.
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * The pickers are looked up and filled in onShow because the dialog's views exist only once it
	 * is shown; pickerDialog receives them through init before any button can fire.
	 */
	private void showDurationDialog(final int totalDurationInMin, final String titleText, final NumberPickerDialog pickerDialog)
	{
		final android.support.v7.app.d.a_2 dialogBuilder = new android.support.v7.app.d.a_2(j());
		dialogBuilder.a(titleText);
		dialogBuilder.c(R.layout.edit_visit_duration_dialog);
		final android.support.v7.app.d dialog = dialogBuilder.b();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public final void onShow(final DialogInterface dialogInterface)
			{
				int durationInDays = 0;
				// With no positive duration the pickers open at 0 days, 1 hour, 0 minutes.
				int durationInHours = 1;
				int durationInMinutes = 0;

				if (totalDurationInMin > 0)
				{
					// days
					durationInDays = totalDurationInMin / 1440;

					// hours
					final int remainderMinutes = totalDurationInMin % 1440;
					durationInHours = remainderMinutes / 60;

					// minutes
					final int durationInTotalMin = remainderMinutes % 60;
					durationInMinutes = durationInTotalMin;
				}

				final NumberPicker daysPicker = (NumberPicker) dialog.findViewById(R.id.numberPickerDays);
				final NumberPicker hoursPicker = (NumberPicker) dialog.findViewById(R.id.numberPickerHour);
				final NumberPicker minutesPicker = (NumberPicker) dialog.findViewById(R.id.numberPickerMinutes);

				daysPicker.setMinValue(0);
				daysPicker.setMaxValue(99);
				daysPicker.setValue(durationInDays);

				hoursPicker.setMinValue(0);
				hoursPicker.setMaxValue(23);
				hoursPicker.setValue(durationInHours);
				hoursPicker.setFormatter(new NumberPicker.Formatter()
				{
					@Override
					public String format(final int value)
					{
						return formatDurationValue(value);
					}
				});

				minutesPicker.setMinValue(0);
				minutesPicker.setMaxValue(59);
				minutesPicker.setValue(durationInMinutes);
				minutesPicker.setFormatter(new NumberPicker.Formatter()
				{
					@Override
					public String format(final int value)
					{
						return formatDurationValue(value);
					}
				});

				final Button okButton = (Button) dialog.findViewById(R.id.durationDialogButtonOk);
				final Button cancelButton = (Button) dialog.findViewById(R.id.durationDialogButtonCancel);
				final Button resetButton = (Button) dialog.findViewById(R.id.durationDialogButtonReset);

				pickerDialog.init(dialog, daysPicker, hoursPicker, minutesPicker);

				okButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// 44,640 minutes is 31 days; a longer total needs the unlimited-duration
						// licence action, otherwise the licence prompt shows and the dialog stays
						// open.
						int minuteDuration = daysPicker.getValue() * 24 * 60 + hoursPicker.getValue() * 60 + minutesPicker.getValue();
						// A zero total is rejected with a toast and the dialog stays open.
						if (minuteDuration == 0)
						{
							Toast.makeText(j(), R.string.duration_is_zero_error, Toast.LENGTH_LONG).show();
						}
						else if (minuteDuration > 44640 && !LicenceChecker.isActionAllowed(EvgenieApplication.getInstance().getResources()
								.getString(R.string.action_id__duration__event_duration_unlimited)))
						{
							LicencePrompt.show(rootView, EvgenieApplication.getInstance().getResources()
									.getString(R.string.action_id__duration__event_duration_unlimited));
						}
						else
						{
							// Only a valid, permitted total is passed on; closing the dialog is
							// left to pickerDialog.
							pickerDialog.onClick(view);
						}
					}
				});

				cancelButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog.dismiss();
					}
				});

				// Copies of the values the dialog opened with, so Reset restores those values
				// rather than any later edits.
				int finalDurationInDays2 = durationInDays;
				int finalDurationInHours2 = durationInHours;
				int finalDurationInMinutes2 = durationInMinutes;
				resetButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						daysPicker.setValue(finalDurationInDays2);
						hoursPicker.setValue(finalDurationInHours2);
						minutesPicker.setValue(finalDurationInMinutes2);
					}
				});
			}
		});
		dialog.show();

		final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// The current window attributes are copied so that only the width changes.
		layoutParams.copyFrom(dialog.getWindow().getAttributes());
		layoutParams.width = (int) k().getDimension(R.dimen.duration_dialog_width);
		dialog.getWindow().setAttributes(layoutParams);
	}
}
