/*
 * Shows a list of address-book entries and dials the one the user taps. On a fresh start the list
 * comes from a serializable intent extra; after recreation it comes from the saved state, which
 * onSaveInstanceState writes under the same key. EntryAdapter reads the shared entries field for
 * every row.
 */
package com.alnomex.evgenie.msg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnomex.evgenie.BaseListActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.AddressBookPersonEntry;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallListActivity extends BaseListActivity {
	private final Logger logger = LoggerFactory.getLogger(CallListActivity.class);

	/**
	 * Shared by the click listener, the adapter and onSaveInstanceState; stays null when neither
	 * the intent nor the saved state holds the key.
	 */
	ArrayList<AddressBookPersonEntry> entries;

	/**
	 * Index of the last tapped row; null until the first tap.
	 */
	Integer selectedPosition = null;

	@Override
	protected final int getLayoutResId() {
		return R.layout.call_list_activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null bundle means a fresh start, so the list comes from the launching intent;
		// otherwise the copy saved in onSaveInstanceState is used.
		if (savedInstanceState == null) {
			entries = (ArrayList<AddressBookPersonEntry>) getIntent().getSerializableExtra("com.alnomex.evgenie.EXTRA_NUMBERS");
		} else {
			entries = (ArrayList<AddressBookPersonEntry>) savedInstanceState.getSerializable("com.alnomex.evgenie.EXTRA_NUMBERS");
		}

		setListAdapter(new EntryAdapter());

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
				// Dials the number of a copy of the tapped entry, and records its index before the
				// list is redrawn.
				AddressBookPersonEntry personEntry = new AddressBookPersonEntry(entries.get(index));
				selectedPosition = index;
				ParticipantMessenger.dial(CallListActivity.this, personEntry.getNumber());
				if (selectedPosition != null) {
					entries.get(selectedPosition);
					((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
				}
			}
		});

		findViewById(R.id.buttonDelete).setEnabled(false);

		findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
			}
		});
	}

	final class EntryAdapter extends BaseAdapter {
		@Override
		public final Object getItem(int position) {
			return getEntry(position);
		}

		@Override
		public final int getCount() {
			// A null list yields zero rows rather than failing.
			return entries == null ? 0 : entries.size();
		}

		private AddressBookPersonEntry getEntry(int position) {
			return entries.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// Row ids are just positions, so they shift if the list changes.
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View root = LayoutInflater.from(CallListActivity.this).inflate(R.layout.call_list_activity_item, null);
			final AddressBookPersonEntry entry = new AddressBookPersonEntry(getEntry(position));
			((TextView) root.findViewById(R.id.textViewNumber)).setText(entry.getNumber());
			((TextView) root.findViewById(R.id.textViewName)).setText(entry.getName());
			root.findViewById(R.id.imageViewState);
			return root;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved under the intent's key, so onCreate can read either source with the same cast.
		outState.putSerializable("com.alnomex.evgenie.EXTRA_NUMBERS", entries);
		super.onSaveInstanceState(outState);
	}
}
