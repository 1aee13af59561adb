/*
 * Runs the contacts-loading task once the contacts permission is granted and shows a long toast
 * when it is refused. Showing the rationale needs no action here.
 */
package com.alnomex.evgenie.edition;

import android.os.AsyncTask;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.permissions.PermissionCheckerActivity.PermissionCallback;

final class ContactsPermissionCallback implements PermissionCallback {
    final AddParticipantsActivity activity;
    final AsyncTask task;

    ContactsPermissionCallback(AddParticipantsActivity addParticipantsActivity, AsyncTask asyncTask) {
        this.activity = addParticipantsActivity;
        this.task = asyncTask;
    }

    @Override
    public final void onRationaleShown() {
    }

    @Override
    public final void onPermissionGranted() {
        // An AsyncTask can be executed only once, so each permission request needs a fresh task
        // and callback.
        this.task.execute(new Void[0]);
    }

    @Override
    public final void onPermissionDenied() {
        Toast.makeText(activity, R.string.toast__missing_permission_to_load_contacts, Toast.LENGTH_LONG).show();
    }
}
