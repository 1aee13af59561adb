/*
 * Shows the user's saved locations in a checkable list where the user can edit a location's
 * nickname and address, pick a new map position, add locations and delete checked ones.
 * LocationTagAdapter keeps a full list and a filtered visible list. loadLocations rebuilds the
 * adapter from DataAccess, and each change to the full list is followed by applyFilter so the
 * visible list catches up. Map picking goes through SelectLocationActivity with the EDIT_LOCATION
 * or ADD_LOCATION request code, and onActivityResult converts the returned extras and updates the
 * adapter. The filter flag survives recreation through the saved instance state.
 */
package com.alnomex.evgenie.preference;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.edition.SelectLocationActivity;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.permissions.PermissionCheckerActivity;
import com.alnomex.evgenie.utils.UiHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host activity is cast to AppCompatActivity for the toolbar on first creation and to
 * PermissionCheckerActivity when adding, so it must be both.
 */
public class UserLocationTagFragment extends Fragment {
    final static Logger LOG = LoggerFactory.getLogger(UserLocationTagFragment.class);

    private ListView listView;
    private View contentView;

    /**
     * When true, only locations with a non-null tag are shown. It is set false on first creation,
     * restored from saved state, and passed to applyFilter after each list change.
     */
    private boolean filterTagged;
    /**
     * Replaced by a new instance on every loadLocations call, so checked rows are lost whenever
     * the list is reloaded.
     */
    LocationTagAdapter adapter;


    
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, which tells
     * a changed map position for an existing location from a newly added one.
     */
    static final int EDIT_LOCATION = 2;
    static final int ADD_LOCATION = 3;

    // -- INTERNAL CLASSES --

    public final static class ViewHolder {
        public TextView nickNameView;
        public TextView nameView;
        public CheckBox checkBox;
        public View dataLayout;
    }

    /**
     * A user location plus a checked flag. The adapter reads selected directly, and
     * toCheckableLocation always starts it at false.
     */
    static public final class CheckableUserLocation extends EvgenieUserLocation {
        private boolean selected = false;

        public final void setSelected(final boolean theSelected) { selected = theSelected;}
    }

    /**
     * Backs the ListView with two lists: allItems in load order and visibleItems as shown.
     * getCount, getItem and getView read only visibleItems.
     */
    final class LocationTagAdapter extends BaseAdapter {
        /**
         * Built when the adapter is created, so the fragment must be attached to an activity at
         * that point.
         */
        private LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        private ArrayList<CheckableUserLocation> allItems = new ArrayList<>();
        private ArrayList<CheckableUserLocation> visibleItems = new ArrayList<>();

        public LocationTagAdapter() {}

        /**
         * Appends to both lists without looking at the filter, so callers reapply the filter
         * afterwards to hide untagged entries when filtering is on.
         */
        public final void addItem(final CheckableUserLocation aLocationTag) {
            allItems.add(aLocationTag);
            visibleItems.add(aLocationTag);
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return visibleItems.size();
        }

        @Override
        public final Object getItem(final int position) {
            return visibleItems.get(position);
        }

        @Override
        public final long getItemId(final int position) {
            // Positions double as ids, so an item's id changes when the filter changes the visible
            // list.
            return position;
        }

        @Override
        public final View getView(final int thePosition, final View theConvertView, final ViewGroup parent) {
            ViewHolder holder;
            View view = theConvertView;
            // Only a new row is inflated and has its subviews cached; a recycled row gets its
            // ViewHolder back from the tag.
            if (theConvertView == null) {
                view = this.inflater.inflate(R.layout.location_tag__list_row_element, null);
                holder = new ViewHolder();
                holder.nickNameView = (TextView) view.findViewById(R.id.nickName_textView);
                holder.nameView = (TextView) view.findViewById(R.id.name_textView);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                holder.dataLayout = view.findViewById(R.id.dataLayout);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final CheckableUserLocation position = visibleItems.get(thePosition);
            holder.nickNameView.setText(position.getTag());
            holder.nameView.setText(position.getName());
            final CheckBox checkBox = holder.checkBox;
            checkBox.setChecked(position.selected);
            // Listeners are set again on every bind because rows are recycled, so the captured
            // position always belongs to the row now shown.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View theView) {
                    // The checkbox state is copied into the item, so selection survives recycling
                    // and is what countSelected and getSelectedItems read.
                    visibleItems.get(thePosition).setSelected(checkBox.isChecked());
                    notifyDataSetChanged();
                }
            });

            // Tapping the text area opens an edit dialog filled with the item's tag and name.
            // Changes are made to the shared item object, so allItems and visibleItems both see
            // them.
            holder.dataLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    final LayoutInflater inflater = getActivity().getLayoutInflater();
                    final View editDialogView = inflater.inflate(R.layout.location_edit_tag_dialog, null);
                    final EditText nickNameEditText = (EditText) editDialogView.findViewById(R.id.editTextTag);
                    final EditText addressEditText = (EditText) editDialogView.findViewById(R.id.editTextAddress);
                    final View changeLocation = editDialogView.findViewById(R.id.selectFromMap);
                    nickNameEditText.setText(position.getTag()); //to show each data when clicked
                    addressEditText.setText(position.getName());

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.dialog_title_add_new_location));
                    builder.setView(editDialogView);
                    builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int i) {
                            final String nickName = nickNameEditText.getText().toString();

                            final String name = addressEditText.getText().toString();

                            // An empty nickname changes nothing and shows a toast. Otherwise the
                            // item is changed in place and saved through DataAccess before the
                            // list redraws.
                            if (nickName.length() > 0) {
                                position.setTag(nickName);
                                position.setName(name);
                                final DataAccess dataAccess = DataAccess.getInstance();
                                dataAccess.updateUserLocation(position);
                                notifyDataSetChanged();
                                dialogInterface.dismiss();
                            }
                            else  {
                                Toast.makeText(getActivity(), getResources().getString(R.string.toast_empty_tag_field),
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    final AlertDialog dialog = builder.create();

                    // Opening the map picker closes the dialog without applying typed text. The
                    // picked position arrives later in onActivityResult under EDIT_LOCATION.
                    changeLocation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View v) {
                            UserLocationTagFragment.this.startActivityForResult(SelectLocationActivity.createIntent(
                                    getActivity(),
                                    position
                            ), EDIT_LOCATION);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });


            return view;
        }

        // Be careful not to change the order of the list
        public final void replaceItem (final EvgenieUserLocation theLocationTag) {
            // Looks up the entry with the same id in allItems and swaps in a checkable copy at
            // that index. For example, replacing id "7" at index 2 of five entries leaves the
            // other four in place.
            final CheckableUserLocation castedLocation = toCheckableLocation(theLocationTag);
            final String id = theLocationTag.getId();

            int idx = -1;
            for (int i = 0; i < allItems.size(); ++i) {
                if (id.equals(allItems.get(i).getId())) {
                    idx = i;
                    break;
                }
            }
            // The old entry's checked state is carried over, so a checked row stays checked after
            // its location is replaced.
            final boolean groupValue = allItems.get(idx).selected;
            castedLocation.setSelected(groupValue);
            // visibleItems still holds the old object here. The caller's following applyFilter
            // call rebuilds it from allItems.
            allItems.set(idx, castedLocation);
            notifyDataSetChanged();
        }

        /**
         * Counts only visible items, so entries hidden by the filter are never counted even if
         * they were checked before filtering.
         */
        public final int countSelected() {
            int result = 0;
            for (int i = 0; i < visibleItems.size(); i++) {
                if (visibleItems.get(i).selected) {
                    result++;
                }
            }
            return result;
        }

        /**
         * Same visible-only scan as countSelected, so the delete action removes exactly the rows
         * the count reported.
         */
        public final ArrayList<CheckableUserLocation> getSelectedItems () {
            ArrayList<CheckableUserLocation> result = new ArrayList<>();
            for (int i = 0; i < visibleItems.size(); i++) {
                if (visibleItems.get(i).selected) {
                    result.add(visibleItems.get(i));
                }
            }
            return result;
        }

        /**
         * Rebuilds visibleItems from allItems on every call. For example, with A tagged "Home" and
         * B untagged, true shows only A and false shows both.
         */
        public final void applyFilter(final boolean theShowOnlyTagged) {
            visibleItems = new ArrayList<>();
            if (theShowOnlyTagged) {
                for (int i = 0; i < allItems.size(); ++i) {
                    // An empty tag is still non-null, so it counts as tagged.
                    if (allItems.get(i).getTag() != null) {
                        visibleItems.add(allItems.get(i));
                    }
                }
            } else {
                // A shallow copy: both lists share the same item objects, but later set calls on
                // allItems do not reach this list.
                visibleItems = ((ArrayList<CheckableUserLocation>) allItems.clone());
            }

            notifyDataSetChanged();
        }
    }



    // FRAGMENT METHODS

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_tag_fragment, container, false);

        // Needed so onCreateOptionsMenu is called and the add and delete actions appear.
        setHasOptionsMenu(true);

        // The toolbar is set up only on first creation; on recreation the filter flag is read
        // back before the list and data are set up again.
        if (savedInstanceState == null) {
            filterTagged = false;

            final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbar);

            final ActionBar actionBar = activity.getSupportActionBar();
            try {
                // If there is no action bar, the failing call throws and the exception is
                // swallowed, leaving the bar unconfigured.
                assert actionBar != null;
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.show();
                actionBar.setTitle(getActivity().getResources().getString(R.string.button_preferences));
                actionBar.setSubtitle("");
            } catch (Exception ignore) {}
            // Tapping the toolbar title acts like the home button.
            final TextView toolbarTitle = UiHelper.getToolbarTitleView(toolbar);
            if (toolbarTitle != null) {
                //noinspection Convert2Lambda
                toolbarTitle.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    goBack();
                }});
            }

        } else {
            // This key must match the one written in onSaveInstanceState, or the filter resets to
            // its default.
            if (savedInstanceState.containsKey("ManageVisitTagFragment.filterTagged")) {
                filterTagged = savedInstanceState.getBoolean("ManageVisitTagFragment.filterTagged");
            }
        }

        contentView = view;
        listView = (ListView) contentView.findViewById(R.id.locationTag_listView);
        listView.setDividerHeight(0);
        listView.setFastScrollEnabled(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Must come after listView is found, because loadLocations attaches the new adapter to it.
        loadLocations();

        return view;
    }

    @SuppressWarnings({"ParameterNameDiffersFromOverriddenParameter"})
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_user_location, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem theItem) {
        boolean retValue = true;
        switch (theItem.getItemId()) {
            case R.id.action_delete: {
                // The confirmation is built only when a visible item is checked. For example, with
                // three checked the count 3 is formatted into the plural text, which is then
                // inserted into the delete message.
                if (adapter.countSelected() > 0) {
                    int listSize = adapter.countSelected();
                    AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getResources().getString(R.string.dialog_delete_location_title));
                    if (listSize > 1) {
                        final String textString
                                = getResources().getString(R.string.dialog_msg_those_items, adapter.countSelected());
                        builder.setMessage(getActivity().getResources().getString(R.string.dialog_delete_msg, textString));
                    }
                    else {
                        builder.setMessage(getActivity().getResources().getString(R.string.dialog_delete_msg,
                                getResources().getString(R.string.dialog_msg_this_item)));
                    }
                    builder.setNegativeButton(getActivity().getResources().getString(R.string.dialog_no), null);
                    builder.setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which) {
                            // Deletes one by one. If one throws, the rest are skipped, the list is
                            // not reloaded and the error is only logged.
                            ArrayList<CheckableUserLocation> selectedItems = adapter.getSelectedItems();
                            final DataAccess dataAccess = DataAccess.getInstance();
                            try {
                                for (int i = 0; i < selectedItems.size(); i++) {
                                    dataAccess.deleteUserLocation(selectedItems.get(i));
                                }
                                // Reloading builds a fresh adapter from DataAccess, which also
                                // clears every checkbox.
                                loadLocations();
                            } catch (final Exception e) {
                                LOG.error("" + e.getMessage(), e);
                            }
                        }
                    });
                    builder.show();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_no_checked_items_to_delete),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.action_add: {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.toast_add_new_tag), Toast.LENGTH_SHORT).show();
                // The map picker opens only after fine location permission is granted. A denial or
                // a shown rationale does nothing.
                PermissionCheckerActivity pc = (PermissionCheckerActivity) getActivity();
                pc.requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,
                        new PermissionCheckerActivity.PermissionCallback() {
                            @Override public final void onPermissionGranted() {
                                final EvgenieUserLocation loc =  new EvgenieUserLocation();
                                // An empty location is passed as the starting address, and the
                                // picked one comes back under ADD_LOCATION.
                                final Intent selectLocationIntent = new Intent().setClass(getActivity(), SelectLocationActivity.class);
                                selectLocationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                selectLocationIntent.putExtra("com.alnomex.evgenie.EXTRA_ADDRESS", loc);
                                startActivityForResult(selectLocationIntent, ADD_LOCATION);
                            }

                            @Override public final void onPermissionDenied() {}

                            @Override public final void onRationaleShown() {}
                        }
                );

                break;
            }
            case android.R.id.home: {
                goBack();
                break;
            }
            default: {
                // Other items, such as those added by the host activity, are passed to the default
                // handling.
                retValue = super.onOptionsItemSelected(theItem);
                break;
            }
        }

        return retValue;
    }

    /**
     * Wraps each stored location as an unchecked CheckableUserLocation. The adapter is attached
     * before applyFilter, so the filtered list is what appears.
     */
    final void loadLocations() {
        adapter = new LocationTagAdapter();
        final DataAccess dataAccess = DataAccess.getInstance();
        final List<EvgenieUserLocation> visits = DataAccess.getUserLocations();
        for (int i = 0; i < visits.size(); ++i) {
            final CheckableUserLocation element = toCheckableLocation(visits.get(i));
            adapter.addItem(element);
        }
        listView.setAdapter(adapter);
        adapter.applyFilter(filterTagged);
    }

    @SuppressWarnings("ConstantConditions")
    final void goBack() {
        Activity activity = getActivity();
        if (activity instanceof ManageUserLocationsActivity) {
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
        else {
            activity.finish();
        }
    }


    // MISCELLANEOUS METHODS

    private static CheckableUserLocation toCheckableLocation(final EvgenieUserLocation theUserLocation) {
        final CheckableUserLocation nl = new CheckableUserLocation();
        if (theUserLocation.getId() != null) {
            nl.setId(theUserLocation.getId());
        } else {
            Log.e("ERROR ", " Null id on: castUserLocation()");
        }
        nl.setLatitude(theUserLocation.getLatitude());
        nl.setLongitude(theUserLocation.getLongitude());
        nl.setName(theUserLocation.getName());
        nl.setNote(theUserLocation.getNote());
        nl.setTag(theUserLocation.getTag());
        nl.setSelected(false);
        return nl;
    }

    @Override
    public final void onSaveInstanceState(final Bundle theOutState) {
        // Only the filter flag is saved, so checked rows come back unchecked after recreation.
        theOutState.putBoolean("ManageVisitTagFragment.filterTagged", filterTagged);
        super.onSaveInstanceState(theOutState);
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public final void onActivityResult(final int theRequestCode, final int theResultCode, final Intent theIntent) {
        // Both branches act only on RESULT_OK, and a returned location with no longitude is
        // treated as nothing picked.
        switch (theRequestCode) {
            case (EDIT_LOCATION): {
                if (theResultCode == Activity.RESULT_OK) {
                    // Reads the returned location and the one under EXTRA_ADDRESS_RECEIVED, which
                    // is used below as the location being replaced.
                    final Serializable _commingLocation = theIntent.getSerializableExtra("com.alnomex.evgenie.EXTRA_ADDRESS");
                    final Serializable _preLocation = theIntent.getSerializableExtra("com.alnomex.evgenie.EXTRA_ADDRESS_RECEIVED");

                    // Locations may arrive as plain maps and are turned into user locations
                    final Serializable resultLocation = _commingLocation instanceof Map<?,?> ?
                            new EvgenieUserLocation((Map<String,Object>) _commingLocation) : _commingLocation;
                    final Serializable replacedLocation = _preLocation instanceof Map<?,?> ?
                            new EvgenieUserLocation((Map<String,Object>) _preLocation) : _preLocation;

                    // Continues only when the returned value is a HashMap and the replaced value
                    // is an EvgenieUserLocation. Anything else is ignored without a message.
                    if (resultLocation != null && resultLocation instanceof HashMap
                            && replacedLocation != null && replacedLocation instanceof EvgenieUserLocation) {
                        final EvgenieUserLocation userLocation =  ((EvgenieUserLocation) replacedLocation);
                        final EvgenieUserLocation newLocation = ((EvgenieUserLocation) resultLocation);
                        if (newLocation == null || newLocation.getLongitude() == null) {
                            Toast.makeText(getActivity(),
                                    getActivity().getResources().getString(R.string.toast_no_location_selected),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Also needs the replaced location to have a longitude. The database
                            // is updated first, then the adapter entry with the same id is
                            // replaced and the filter reapplied.
                            if (userLocation != null && userLocation.getLongitude() != null) {
                                final DataAccess dataAccess = DataAccess.getInstance();
                                dataAccess.updateUserLocation(newLocation); //Change location on database
                                adapter.replaceItem(newLocation);
                                adapter.applyFilter(filterTagged);
                                Toast.makeText(getActivity(),
                                        getActivity().getResources().getString(R.string.toast_location_updated),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                break;
            }
            case (ADD_LOCATION): {
                if (theResultCode == Activity.RESULT_OK) {
                    final Bundle extras = theIntent.getExtras();
                    // Read with Bundle.get, so any type may come back. Values that are neither
                    // maps nor user locations are ignored.
                    final Object someLocation = extras.get("com.alnomex.evgenie.EXTRA_ADDRESS");
                    final Object resultLocation = someLocation instanceof Map<?,?> ?
                            new EvgenieUserLocation((Map<String,Object>) someLocation) : someLocation;
                    if (resultLocation != null && resultLocation instanceof EvgenieUserLocation) {
                        final EvgenieUserLocation newLocation = (EvgenieUserLocation) resultLocation;
                        if (newLocation == null || newLocation.getLongitude() == null) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.toast_no_location_selected),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The new location enters the list unchecked and is shown only if it
                            // passes the current filter.
                            final CheckableUserLocation element = toCheckableLocation(newLocation);
                            adapter.addItem(element);
                            adapter.applyFilter(filterTagged);
                        }
                    }
                }
                else {
                    // Any result other than RESULT_OK, including a cancel, shows the no-location
                    // toast.
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_no_location_selected),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
