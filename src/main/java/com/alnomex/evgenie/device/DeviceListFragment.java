package com.alnomex.evgenie.device;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnomex.evgenie.device.utils.DeviceDetailAdapter;
import com.alnomex.evgenie.model.DeviceList;
import com.alnomex.evgenie.model.EvgenieDevice;

/**
 * List of the account's devices beside the device detail; a tapped device is handed to the
 * activity, which must implement OnDeviceSelectedListener.
 */
public class DeviceListFragment extends Fragment {

    public interface OnDeviceSelectedListener {
        void onItemSelected(String deviceId);
    }

    private DeviceDetailAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new DeviceDetailAdapter(getResources(), (OnDeviceSelectedListener) getActivity(), new DeviceList(DeviceManager.getAllDevices()));
        list.setAdapter(adapter);
        return list;
    }

    /**
     * Shows the given device's new data, or adds it when it has no id yet.
     */
    public final void showDevice(EvgenieDevice device) {
        adapter.updateDevice(device);
    }
}
