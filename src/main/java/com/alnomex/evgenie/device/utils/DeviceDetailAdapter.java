/*
 * Binds each device in a DeviceList to a device_detail_list_item row, showing its shape badge, a
 * type icon, model name, nickname, description and a colored state label. RecyclerView calls
 * onCreateViewHolder to inflate a row and cache its views in a DetailViewHolder, then calls
 * onBindViewHolder per position to fill that holder from devices.get(position). Tapping a row's
 * info area sends the device id to the current listener. updateDevice edits the list passed to the
 * constructor in place and forces a full rebind, so that list is both read and changed here.
 */
package com.alnomex.evgenie.device.utils;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.device.DeviceListFragment;
import com.alnomex.evgenie.model.DeviceList;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.utils.UiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDetailAdapter extends RecyclerView.Adapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceDetailAdapter.class);
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_detail_list_item, parent, false);
        return new DetailViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder h, int position) {
        // The cast holds because onCreateViewHolder only ever creates DetailViewHolder instances.
        final DetailViewHolder holder = (DetailViewHolder) h;

        final EvgenieDevice device = devices.get(position);
        // The badge gets the device's fill and line colors, then its shape, and is invalidated so
        // the view is redrawn with the new values.
        holder.shapeIndicator.setPainterSize(device.getFillColor(), device.getLineColor());
        holder.shapeIndicator.setShape(device.getShape());
        holder.shapeIndicator.invalidate();
        // Both switches here are on enums, so a device with a null type or null state throws
        // NullPointerException; a type not listed falls back to the smartphone icon.
        switch (device.getType()) {
            case SMART_PHONE:
                holder.deviceIcon.setImageResource(R.drawable.ic_smartphone);
                break;
            case TABLET:
                holder.deviceIcon.setImageResource(R.drawable.ic_collections_view_as_list);
                break;
            case LAPTOP:
                holder.deviceIcon.setImageResource(R.drawable.ic_laptop);
                break;
            case DESKTOP:
                holder.deviceIcon.setImageResource(R.drawable.ic_desctop);
                break;
            default:
                holder.deviceIcon.setImageResource(R.drawable.ic_smartphone);
                break;
        }

        // Without device info the text is cleared so a recycled row does not keep another device's
        // model name.
        if (device.getDeviceInfo() != null) {
            holder.nameText.setText(device.getDeviceInfo().getModel());
        } else {
            holder.nameText.setText("");
        }
        // Strike-through is reset on every bind because holders are reused; only the LOST branch
        // below turns it back on.
        UiHelper.setStrikeThrough(holder.nameText, false);
        holder.nicknameText.setText(device.getNickName());
        holder.descriptionText.setText(device.getDesc());

        // UNVERIFIED and unlisted states share the deactivated label in gray, while DEACTIVATED
        // uses that label in red; a LOST device also gets its name struck through.
        switch (device.getState()) {
            case ACTIVE:
                holder.stateText.setText(resources.getString(R.string.manage_devices_state_active));
                holder.stateText.setTextColor(resources.getColor(R.color.activateColor));
                break;
            case UNVERIFIED:
                holder.stateText.setText(resources.getString(R.string.manage_devices_state_deactivated));
                holder.stateText.setTextColor(resources.getColor(R.color.appTheme_GrayText));
                break;
            case SUSPENDED:
                holder.stateText.setText(resources.getString(R.string.manage_devices_state_suspended));
                holder.stateText.setTextColor(resources.getColor(R.color.pauseColor));
                break;
            case DEACTIVATED:
                holder.stateText.setText(resources.getString(R.string.manage_devices_state_deactivated));
                holder.stateText.setTextColor(resources.getColor(R.color.appThemeRed));
                break;
            case LOST:
                holder.stateText.setText(resources.getString(R.string.manage_devices_state_lost));
                holder.stateText.setTextColor(resources.getColor(R.color.deleteColor));
                UiHelper.setStrikeThrough(holder.nameText, true);
                break;
            default:
                holder.stateText.setText(resources.getString(R.string.manage_devices_state_deactivated));
                holder.stateText.setTextColor(resources.getColor(R.color.appTheme_GrayText));
                break;
        }
        // A fresh listener per bind ties the click to this row's device; listener is read at click
        // time, so setListener also affects rows already bound, and a null listener makes clicks
        // do nothing.
        holder.infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemSelected(device.getId());
                }
            }
        });

    }

    private DeviceList devices;
    private Resources resources;
    /**
     * Package-visible, replaceable through setListener and allowed to be null.
     */
    DeviceListFragment.OnDeviceSelectedListener listener;


    public DeviceDetailAdapter(Resources resources, DeviceListFragment.OnDeviceSelectedListener listener, DeviceList devices) {
        this.devices = devices;
        this.resources = resources;
        this.listener = listener;
    }

    public final void setListener(DeviceListFragment.OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * A device with a null or empty id is appended; otherwise the first entry with an equal id is
     * replaced. If no entry matches, nothing changes and no refresh runs. Example: ids [a, b],
     * updating id b replaces index 1; updating id c does nothing.
     */
    public final void updateDevice(EvgenieDevice device) {
        if (device.getId() == null || device.getId().length() == 0) {
            devices.add(device);
            notifyDataSetChanged();
            return;
        }
        for (int i = 0; i < devices.size(); i++) {
            if (device.getId().equals(devices.get(i).getId())) {
                devices.set(i, device);
                notifyDataSetChanged();
                break;
            }
        }
    }


    @Override
    public final int getItemCount() {
        return devices.size();
    }

    /**
     * Looks up each child view once per inflated row so binding never searches the view tree
     * again.
     */
    public static final class DetailViewHolder extends RecyclerView.ViewHolder {
        public ShapeView shapeIndicator;
        public ImageView deviceIcon;
        public TextView nameText;
        public TextView stateText;
        public TextView nicknameText;
        public TextView descriptionText;
        public View infoLayout;

        public DetailViewHolder(View itemView) {
            super(itemView);
            shapeIndicator = (ShapeView) itemView.findViewById(R.id.shapeIndicator);
            deviceIcon = (ImageView) itemView.findViewById(R.id.deviceIconImg);
            nameText = (TextView) itemView.findViewById(R.id.nameTv);
            stateText = (TextView) itemView.findViewById(R.id.stateTv);
            nicknameText = (TextView) itemView.findViewById(R.id.nicknameTv);
            descriptionText = (TextView) itemView.findViewById(R.id.descriptionTv);
            infoLayout = itemView.findViewById(R.id.info_layout);
        }
    }


}
