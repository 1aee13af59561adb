/*
 * Builds the device list in onCreate. It rebuilds the list from DeviceManager.getAllDevices()
 * whenever the screen started with REQUEST_DEVICE_DETAIL returns, so changes made there show up.
 * Up in the action bar only finishes the screen.
 */
package com.alnomex.evgenie.device;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.device.utils.DeviceListAdapter;
import com.alnomex.evgenie.model.DeviceList;

/**
 * The account's devices, each card with its state action (suspend / activate) and the lost
 * switch; a tapped card opens DeviceDetailActivity, and the list is reloaded when it returns.
 */
public class ManageDeviceMaterialActivity extends EvAppCompatActivity {

    /**
     * Must match the request code used to start DeviceDetailActivity, since onActivityResult
     * reloads only for this code.
     */
    public static final int REQUEST_DEVICE_DETAIL = 1;

    private RecyclerView deviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_device_material_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.manage_device_title);
        deviceList = (RecyclerView) findViewById(R.id.deviceList);
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        loadDevices();
    }

    private void loadDevices() {
        // A new adapter over a fresh DeviceList replaces the old one instead of updating it, so
        // the whole list is redrawn from current data.
        deviceList.setAdapter(new DeviceListAdapter(this, new DeviceList(DeviceManager.getAllDevices())));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code and data are not checked, so a cancelled detail screen also triggers a
        // reload.
        if (requestCode == REQUEST_DEVICE_DETAIL) {
            loadDevices();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
