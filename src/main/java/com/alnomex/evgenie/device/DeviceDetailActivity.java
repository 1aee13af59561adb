/*
 * Shows and edits a single device's details. onCreate picks a layout, plays the slide-in
 * transition, registers with the shared DatabaseManager as an observer and passes the device id
 * from the launching intent to the detail fragment. Devices picked in the list fragment reach the
 * same detail fragment through onItemSelected, and the save menu action asks that fragment to save
 * and then builds a confirmation dialog. Device updates pushed by DatabaseManager are reposted
 * through a Handler to the list fragment. Registration in onCreate is paired with removal in
 * onDestroy.
 */
package com.alnomex.evgenie.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alnomex.evgenie.EvReverseAppCompatActivity;
import com.alnomex.evgenie.animation.ActivityTransitions;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDetailActivity extends EvReverseAppCompatActivity implements DeviceListFragment.OnDeviceSelectedListener, Observer {

    private final static Logger log = LoggerFactory.getLogger(DeviceDetailActivity.class);
    private ActivityTransitions animator;
    private boolean isTablet;

    private Handler handler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler binds to the thread running onCreate, which is the UI thread, so update can
        // post fragment work back onto it.
        handler = new Handler();

        // The result of shouldUsePortraitLayout is kept as isTablet, and it picks the normal or
        // the reversed detail layout.
        isTablet = AppUtils.shouldUsePortraitLayout(this);
        setContentView(isTablet ? R.layout.device_manager_detail_activity : R.layout.device_manager_detail_activity_reversed);

        animator = new ActivityTransitions();
        animateTransition(true);

        final DatabaseManager sharedDbManager = DatabaseManager.getInstance();
        // The observable keeps a reference to this activity until deleteObserver runs in
        // onDestroy.
        sharedDbManager.addObserver(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        // With assertions disabled, a null bar reaches the calls below, and the resulting
        // NullPointerException is swallowed by the catch, so the toolbar is left unconfigured.
        try {
            assert actionBar != null;
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            actionBar.setTitle(R.string.manage_device_title);
            actionBar.setSubtitle("");
        } catch (final Exception e) {
            // action bar setup failures are ignored
        }

        final TextView titleView = UiHelper.getToolbarTitleView(toolbar);
        if (titleView != null) {
            // Tapping the toolbar title closes the activity, the same as the home button.
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    finish();
                }
            });
        }

        final Intent intent = getIntent();
        // A missing extra yields null, which is passed to showDevice unchanged.
        showDetailDevice(intent.getStringExtra("com.alnomex.evgenie.EXTRA_DEVICE_ID"));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_device_manager_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Every item handled in the switch returns true, and only unknown ids defer to the
        // superclass.
        boolean result = true;

        final int id = item.getItemId();

        switch (id) {
        case android.R.id.home:
            finish();
            break;
        case R.id.action_add:
            // action_add is consumed here with no further action.
            break;
        case R.id.action_save:
            final DeviceDetailFragment deviceDetailFragment = (DeviceDetailFragment)getFragmentManager().findFragmentById(R.id.detailFragment);
            // The save happens only when the fragment is present and declared in the layout, and
            // the dialog below is built in either case.
            if (deviceDetailFragment != null && deviceDetailFragment.isInLayout()) {
                deviceDetailFragment.saveDevice();
            }

            // Create dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.device_saved_title);
            builder.setMessage(R.string.device_saved_msg);
            builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override public final void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });

            builder.show();

            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    @Override
    public final void onItemSelected(final String deviceId) {
        showDetailDevice(deviceId);
    }

    private void showDetailDevice(final String deviceId) {
        final DeviceDetailFragment deviceDetailFragment = (DeviceDetailFragment)getFragmentManager().findFragmentById(R.id.detailFragment);
        // When the fragment is missing or not declared in the layout, the device id is dropped
        // without notice.
        if (deviceDetailFragment != null && deviceDetailFragment.isInLayout()) {
            deviceDetailFragment.showDevice(deviceId);
        }
    }

    /**
     * Animates the activity transition
     */
    private void animateTransition(final boolean intoFromLeft) {
        try {
            // true selects slideInFromRight and false selects slideInFromLeft.
            if (intoFromLeft) {
                ActivityTransitions.slideInFromRight(this);
            } else {

                ActivityTransitions.slideInFromLeft(this);
            }
        } catch (final Exception e) {
            // Failures are logged rather than rethrown, so a failed transition never blocks
            // opening or closing the screen.
            log.error("DeviceDetailActivity.animateTransition(): " + e.getMessage(), e);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        animateTransition(false);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the title tap and the home button, plays the slideInFromLeft
        // transition.
        animateTransition(false);
    }

    @Override
    public void onDestroy() {
        // Remove observer
        final DatabaseManager sharedDbManager = DatabaseManager.getInstance();
        sharedDbManager.deleteObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void update(final Observable observable, final Object data) {
        // Only EvgenieDevice payloads are forwarded, and other notifications are ignored.
        // Observable delivers on the thread that notifies, so the fragment work is posted to the
        // UI thread.
        if (data instanceof EvgenieDevice) {
            handler.post(new Runnable() {
                public void run() {
                    // The fragment is looked up when the runnable executes, so if it has gone by
                    // then the update is skipped.
                    final DeviceListFragment deviceListFragment = (DeviceListFragment)getFragmentManager().findFragmentById(R.id.listFragment);
                    if (deviceListFragment != null && deviceListFragment.isInLayout()) {
                        deviceListFragment.showDevice((EvgenieDevice) data);
                    }
                }
            });
        }
    }
}
