/*
 * Dialog fragment that shows the sync service state view filled by
 * MainViewMaterialActivity.bindStatusDialog, and fills it again on every matching broadcast while
 * the dialog is open. onCreateDialog inflates the view, registers a receiver on the hosting
 * activity and keeps it in registeredReceiver. Both the OK button and onDestroyView unregister
 * that receiver. Whichever runs first clears the field, so the other one skips the call.
 */
package com.alnomex.evgenie.mainView;

import android.app.Dialog;
import android.os.Bundle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.alnomex.evgenie.app.R;

public final class SyncServicesStateDialogFragment
        extends DialogFragment {
    /**
     * Kept so that the OK handler and onDestroyView unregister from the same activity the receiver
     * was registered on.
     */
    MainViewMaterialActivity activity;
    View view;
    /**
     * Holds the receiver from registration until one of the two unregister paths clears it. If the
     * OK handler's unregister throws, the field stays set and onDestroyView tries again.
     */
    private BroadcastReceiver registeredReceiver;

    public SyncServicesStateDialogFragment() {
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The state view is built here, on the current activity, so a dialog the system restores
        // (after a rotation) gets its own.
        activity = (MainViewMaterialActivity) getActivity();
        // Inflated with no parent because the dialog builder takes it through setView.
        view = activity.getLayoutInflater().inflate(R.layout.dialog_syn_services_not_working, null);
        MainViewMaterialActivity.bindStatusDialog(activity, view);
        // Refreshes the state view whenever connectivity, battery or sync service state changes
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                MainViewMaterialActivity.bindStatusDialog(activity, view);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
        intentFilter.addAction("com.alnomex.evgenie.couchbase.ACTION_SYNC_SERVICE_STATE_CHANGE");
        // The receiver lives on the activity, not the dialog, so it has to be unregistered when
        // the dialog closes or its view is destroyed.
        activity.registerReceiver(receiver, intentFilter);
        registeredReceiver = receiver;
        intentFilter.setPriority(10);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dialog_title_sync_service_state_info)).setView(this.view)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.unregisterReceiver(receiver);
                            registeredReceiver = null;
                        } catch (Exception e) {
                            MainViewMaterialActivity.log.error(e.getMessage(), e);
                        }
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        if (registeredReceiver != null) {
            try {
                activity.unregisterReceiver(registeredReceiver);
            } catch (Exception e) {
                MainViewMaterialActivity.log.error(e.getMessage(), e);
            }
            registeredReceiver = null;
        }
        super.onDestroyView();
    }
}
