/*
 * Shows the select-location layout on top of PermissionCheckerActivity's handling, and builds the
 * intent that opens it.
 */
package com.alnomex.evgenie.edition;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.permissions.PermissionCheckerActivity;
import com.alnomex.evgenie.preference.UserLocationTagFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectLocationActivity extends PermissionCheckerActivity {

    private final Logger logger = LoggerFactory.getLogger(SelectLocationActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_location_activity);
    }

    /**
     * CLEAR_TOP is added, the given address travels as an extra, and the locked extra is always
     * true. The caller starts the intent itself.
     */
    public static Intent createIntent(final Activity context, UserLocationTagFragment.CheckableUserLocation currentAddress) {
        Intent intent = new Intent().setClass(context, SelectLocationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("com.alnomex.evgenie.EXTRA_ADDRESS", currentAddress);
        intent.putExtra("com.alnomex.evgenie.edition.EXTRA_LOCKED", true);

        return intent;
    }
}
