/*
 * The drawer's Import view (WrappedFragmentsActivity "Import"): the user picks a vCalendar file, which
 * is opened in the event screen the same way as a vCalendar file shared into the app (ShareActivity).
 */
package com.alnomex.evgenie.dataimport;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.BaseFragment;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.edition.EventDetailActivity;

public class ImportFragment extends BaseFragment {

    /**
     * Request code checked in onActivityResult; only results carrying it are treated as a picked
     * file.
     */
    private static final int REQUEST_PICK_FILE = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.import_fragment;
    }

    @Override
    protected void onViewCreated(View view) {
        view.findViewById(R.id.buttonImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any MIME type with CATEGORY_OPENABLE lets the user pick files that are not
                // labelled as vCalendar, as long as their content can be opened.
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    // When no app can handle the request, the ActivityNotFoundException is caught
                    // and a toast is shown instead of a crash.
                    startActivityForResult(Intent.createChooser(pick, getString(R.string.import_choose_file)), REQUEST_PICK_FILE);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_suitable_file_manager, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a URI, leaves the screen unchanged.
        if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // The picked URI is labelled text/x-vCalendar whatever type the picker reported.
            EventDetailActivity.startWithData(getActivity(), null, Intent.FLAG_ACTIVITY_CLEAR_TOP, -1, data.getData(), "text/x-vCalendar");
            // The host activity is finished, so going back from the event screen does not return
            // to the import view.
            getActivity().finish();
        }
    }
}
