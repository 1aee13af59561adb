/*
 * The event passed in the intent is handed to DeviceParticipationAdapter, which keeps a device-id
 * to participation map for it. Both ways out, back and home, go through saveAndFinish, so the
 * choices are always written into the event before the result is sent.
 */
package com.alnomex.evgenie.device;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.device.utils.DeviceParticipationAdapter;
import com.alnomex.evgenie.model.DeviceList;
import com.alnomex.evgenie.model.DeviceParticipation;
import com.alnomex.evgenie.model.EvEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Which of the account's devices take part in the event given as EXTRA_VISIT. Leaving the screen
 * (back or home) writes the choices into the event's user data, stores them when EXTRA_SAVE_CHANGES
 * is set, and returns the event as EXTRA_VISIT.
 */
public class DeviceParticipationActivity extends EvAppCompatActivity {

    private EvEvent event;
    private DeviceParticipationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_participation_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        event = (EvEvent) getIntent().getSerializableExtra("com.alnomex.evgenie.EXTRA_VISIT");
        RecyclerView list = (RecyclerView) findViewById(R.id.deviceList);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DeviceParticipationAdapter(this, new DeviceList(DeviceManager.getAllDevices()), event);
        list.setAdapter(adapter);
    }

    private void saveAndFinish() {
        List<DeviceParticipation> participations = new ArrayList<>();
        // Each map entry becomes one DeviceParticipation, and Boolean.TRUE.equals treats a null
        // value as not taking part: {A:true, B:null} gives A participating and B not.
        for (Map.Entry<String, Boolean> entry : adapter.getParticipationMap().entrySet()) {
            participations.add(new DeviceParticipation(entry.getKey(), Boolean.TRUE.equals(entry.getValue())));
        }
        // The list is written to the event even when it is not stored here, so the caller still
        // gets it through the result.
        event.getUserData().setDevicesParticipationList(participations);
        // The extra defaults to false; in that case storing is left to the caller.
        if (getIntent().getBooleanExtra("EXTRA_SAVE_CHANGES", false)) {
            DataAccess.saveEventUserData(event);
        }
        setResult(RESULT_OK, new Intent().putExtra("com.alnomex.evgenie.EXTRA_VISIT", event));
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, because saveAndFinish sets the result and finishes the activity
        // itself.
        saveAndFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back; returning true consumes the menu event.
            saveAndFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
