/*
 * Screen that lists VcfEntry items, each row showing a checkbox, a title and a short start date.
 * The Import button is enabled only while at least one entry is checked. EntryAdapter reads the
 * shared entries list and writes each checkbox change straight into its entry, then asks the
 * activity to re-evaluate the button. A null entries list shows as empty with the button disabled.
 * Close leaves through BaseListActivity's finish, which plays the slide-out animation.
 */
package com.alnomex.evgenie;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.datetime.DateFormats;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportVCFActivity extends BaseListActivity {
	private final Logger logger = LoggerFactory.getLogger(ImportVCFActivity.class);
	/**
	 * Shared by the adapter, the button handlers and updateImportButton; getCount and
	 * updateImportButton treat null as an empty list.
	 */
	List<VcfEntry> entries;
	
	@Override
		protected final int getLayoutResId() {
			return R.layout.import_vcf_activity;
		}
	
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			GregorianCalendar from = new GregorianCalendar();
			from.set(GregorianCalendar.HOUR_OF_DAY, 0);
			from.set(GregorianCalendar.MINUTE, 0);
			from.set(GregorianCalendar.SECOND, 0);
			from.set(GregorianCalendar.MILLISECOND, 0);
	
			// The adapter reads entries on every call, so later contents appear after
			// notifyDataSetChanged.
			setListAdapter(new EntryAdapter());
			
			findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					finish();
				}
			});
			
			findViewById(R.id.buttonImport).setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					for (VcfEntry entry : entries) {
						if (entry.isChecked()) {
							// nothing is imported for a checked entry yet
						}
					}
				}
			});
		}
	
	@Override
		protected void onResume() {
			super.onResume();
		
			((BaseAdapter)getListAdapter()).notifyDataSetChanged();
			
			updateImportButton();
		}
	
	public final void updateImportButton() {
		/**
		 * Enable the import button if at least one entry is checked
		 */
		boolean selection = false;
			
		if (entries != null) {
			for (VcfEntry entry : entries) {
				// Once any entry is checked, selection stays true for the rest of the loop:
				// unchecked, checked, unchecked gives true.
				selection = entry.isChecked() ? true : selection;			
			}
		}
		
		View importButton = findViewById(R.id.buttonImport);
		if (!selection) {					
			importButton.setEnabled(false);
		} else {
			importButton.setEnabled(true);
		}
	}
	
	final class EntryAdapter extends BaseAdapter {
		public final int getCount() {
			return entries == null ? 0 : entries.size();
		}
		
		public final Object getItem(int position) {
			return entries.get(position);
		}
		
		/**
		 * The position doubles as the row id, so ids are not stable if entries are reordered.
		 */
		public final long getItemId(int position) {
			return position;
		}
		
		public final View getView(int position, View convertView, ViewGroup parent) {
			final VcfEntry entry = (VcfEntry) getItem(position);
			
			// A new row is inflated on every call and convertView is not reused. Because the
			// parent passed is null, the root layout parameters of the row layout are not applied
			// by the list.
			View view = LayoutInflater.from(ImportVCFActivity.this).inflate(R.layout.import_event_list_item, null);
			((TextView)view.findViewById(R.id.textViewTitle)).setText(entry.getTitle());

			TextView textViewStartDate = (TextView)view.findViewById(R.id.textViewStartDate);
			Date startDate = entry.getStartDate();
			// With no start date, the text view keeps whatever the layout gives it.
			if (startDate != null) {
				textViewStartDate.setText(DateFormats.formatShortDate(startDate, true));
			}

			final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
			checkBox.setChecked(entry.isChecked());
			// The listener keeps the entry for this row, so a tick updates that entry and
			// re-evaluates the Import button at once.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					entry.setChecked(isChecked);
					updateImportButton();
				}
			});
			
			return view;
		}
	}


	/**
	 * Holder for one row. In this file, only the checkbox listener changes its checked flag.
	 */
	final class VcfEntry {
		protected boolean checked;
		protected Date startDate;
    protected String title;

        public final boolean isChecked() {
            return checked;
        }

        public final Date getStartDate() {
            return startDate;
        }

        public final String getTitle() {
            return title;
        }

        public final void setChecked(boolean checked) {
            this.checked = checked;
        }

	}


}
