/*
 * Shows each device of a DeviceList as a card for one event, with the same badge, icon, name and
 * state label as the device detail list plus a participation switch and, where the layout has one,
 * a state button. The constructor builds participationMap from device uuid to a participate flag;
 * onBindViewHolder reads it to set each switch, and the switch listeners write the user's changes
 * back into it. getParticipationMap hands out that same map, so a caller reads the user's choices
 * from it once editing is done. Holders are recycled, so each bind clears and reattaches listeners
 * before changing the checked state.
 */
package com.alnomex.evgenie.device.utils;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rey.material.widget.Button;
import com.rey.material.widget.Switch;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.DeviceList;
import com.alnomex.evgenie.model.DeviceParticipation;
import com.alnomex.evgenie.model.EnumDeviceParticipation;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceParticipationAdapter extends RecyclerView.Adapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceParticipationAdapter.class);
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_participation_list_item, parent, false);
        return new ParticipationViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder h, int position) {
        // The cast holds because onCreateViewHolder only ever creates ParticipationViewHolder
        // instances.
        final ParticipationViewHolder holder = (ParticipationViewHolder) h;

        final EvgenieDevice device = devices.get(position);
        holder.shapeIndicator.setPainterSize(device.getFillColor(), device.getLineColor());
        holder.shapeIndicator.setShape(device.getShape());
        holder.shapeIndicator.invalidate();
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

        if (device.getDeviceInfo() != null) {
            // Without device info the text is cleared so a recycled card does not keep the
            // previous device's label.
            holder.nameText.setText(device.getDeviceInfo().composeLabel());
        } else {
            holder.nameText.setText("");
        }
        UiHelper.setStrikeThrough(holder.nameText, false);
        holder.nicknameText.setText(device.getNickName());
        holder.descriptionText.setText(device.getDesc());

        // Unlike the type, the state is null-checked before the switch; with a null state the
        // state label is simply not updated.
        if (device.getState() != null) {
            switch (device.getState()) {
                case ACTIVE:
                    holder.stateText.setText(activity.getResources().getString(R.string.manage_devices_state_active));
                    holder.stateText.setTextColor(activity.getResources().getColor(R.color.activateColor));
                    break;
                case UNVERIFIED:
                    holder.stateText.setText(activity.getResources().getString(R.string.manage_devices_state_deactivated));
                    holder.stateText.setTextColor(activity.getResources().getColor(R.color.appTheme_GrayText));
                    break;
                case SUSPENDED:
                    holder.stateText.setText(activity.getResources().getString(R.string.manage_devices_state_suspended));
                    holder.stateText.setTextColor(activity.getResources().getColor(R.color.pauseColor));
                    break;
                case DEACTIVATED:
                    holder.stateText.setText(activity.getResources().getString(R.string.manage_devices_state_deactivated));
                    holder.stateText.setTextColor(activity.getResources().getColor(R.color.appThemeRed));
                    break;
                case LOST:
                    holder.stateText.setText(activity.getResources().getString(R.string.manage_devices_state_lost));
                    holder.stateText.setTextColor(activity.getResources().getColor(R.color.deleteColor));
                    UiHelper.setStrikeThrough(holder.nameText, true);
                    break;
                default:
                    holder.stateText.setText(activity.getResources().getString(R.string.manage_devices_state_deactivated));
                    holder.stateText.setTextColor(activity.getResources().getColor(R.color.appTheme_GrayText));
                    break;
            }
        }
        // stateButton is null when the inflated layout has no stateBtn view, and then this block
        // is skipped; otherwise the button shows only for ACTIVE, SUSPENDED and DEACTIVATED
        // devices.
        if (holder.stateButton != null) {
            if (device.getState() == EvgenieDevice.EnumDeviceState.ACTIVE || device.getState() == EvgenieDevice.EnumDeviceState.SUSPENDED ||
                    device.getState() == EvgenieDevice.EnumDeviceState.DEACTIVATED ) {
                holder.stateButton.setVisibility(View.VISIBLE);
                holder.stateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click changes the device object in the shared list: ACTIVE becomes
                        // SUSPENDED and the label offers activation, SUSPENDED or DEACTIVATED
                        // becomes ACTIVE and the label offers suspension; notifyDataSetChanged
                        // then rebinds every card against the new state.
                        if (device.getState() == EvgenieDevice.EnumDeviceState.ACTIVE) {
                            device.setState(EvgenieDevice.EnumDeviceState.SUSPENDED);
                            holder.stateButton.setText(activity.getResources().getString(R.string.action_state_activate));
                        } else {
                            device.setState(EvgenieDevice.EnumDeviceState.ACTIVE);
                            holder.stateButton.setText(activity.getResources().getString(R.string.action_state_suspend));
                        }
                        DeviceManager.deleteDevice(device);
                        DeviceParticipationAdapter.this.notifyDataSetChanged();
                    }
                });
            } else {
                holder.stateButton.setVisibility(View.GONE);
            }
        }

        // prepare participation state
        holder.participateSwitch.setOnCheckedChangeListener(null);
        // A uuid with no entry yields null, which leaves the switch unchecked just like false.
        Boolean participation = participationMap.get(device.getUuid());
        if (Boolean.TRUE.equals(participation)) {
            holder.participateSwitch.setChecked(true);
        } else {
            holder.participateSwitch.setChecked(false);
        }
        // if we are checking event permission for our own device
        // participte switch shall not be visible
        if (AccountFacade.getAccessToken().equals(device.getUuid())) {
            holder.participateSwitch.setVisibility(View.GONE);
        } else {
            holder.participateSwitch.setVisibility(View.VISIBLE);
        }

        // The switch is locked only when the device is not ACTIVE and its flag is explicitly
        // false; a non-active device with no entry gets an enabled switch. Example: SUSPENDED with
        // event entry NO is locked; SUSPENDED absent from the event list is enabled.
        if (! EvgenieDevice.EnumDeviceState.ACTIVE.equals(device.getState()) && Boolean.FALSE.equals(participation) ) {
            holder.participateSwitch.setEnabled(false);
            holder.participateSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(Switch view, boolean checked) {
                }
            });
        } else {
            holder.participateSwitch.setEnabled(true);
            holder.participateSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(Switch view, boolean checked) {
                    // Each change is stored by uuid, so the choice survives the card scrolling
                    // away and being rebound.
                    participationMap.put(device.getUuid(), checked);
                    // Unchecking a non-active device locks the switch at once and swaps in a no-op
                    // listener, matching what the next bind does for an explicit false, so that
                    // device cannot be switched back on from this list.
                    if (! checked && ! EvgenieDevice.EnumDeviceState.ACTIVE.equals(device.getState())) {
                        view.setEnabled(false);
                        view.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(Switch view, boolean checked) {
                            }
                        });
                    }
                }
            });
        }


        // Tapping the card flips the switch only for ACTIVE devices; for any other state the tap
        // does nothing.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device.getState() == EvgenieDevice.EnumDeviceState.ACTIVE) {
                    boolean checked = ! holder.participateSwitch.isChecked();
                    holder.participateSwitch.setChecked(checked);
                }
            }
        });




    }

    private DeviceList devices;
    /**
     * Supplies the Resources used for the state labels, colors and button text.
     */
    Activity activity;
    private final EvEvent event;
    // initialize it in constructor
    HashMap<String, Boolean> participationMap;

    /**
     * ACTIVE devices are first marked true; the event's participation list then overrides, YES
     * becoming true and any other value false, so an event entry always wins. Example: A ACTIVE,
     * not listed, gives true; B SUSPENDED listed YES gives true; C ACTIVE listed NO gives false; D
     * SUSPENDED not listed gets no entry. initialEvent and its user data must be non-null.
     */
    public DeviceParticipationAdapter(Activity activity, DeviceList devices, EvEvent initialEvent) {
        this.devices = devices;
        this.activity = activity;
        this.event = initialEvent;
        participationMap = new HashMap<>();
        for (EvgenieDevice device : devices) {
            if (device.getState() == EvgenieDevice.EnumDeviceState.ACTIVE) {
                participationMap.put(device.getUuid(), true);
            }
        }
        for (DeviceParticipation deviceParticipation : initialEvent.getUserData().getDevicesParticipationList()) {
            boolean yes = deviceParticipation.getDeviceParticipation() == EnumDeviceParticipation.YES;
            participationMap.put(deviceParticipation.getDeviceUuid(), yes);
        }
    }



    @Override
    public final int getItemCount() {
        return devices.size();
    }

    /**
     * Returns the live map, not a copy, so later switch changes show up in it and a caller's edits
     * affect the next bind.
     */
    public final HashMap<String, Boolean> getParticipationMap() {
        return participationMap;
    }

    /**
     * Caches the card's child views once; stateButton stays null if the layout lacks stateBtn.
     */
    public static final class ParticipationViewHolder extends RecyclerView.ViewHolder {

        public ShapeView shapeIndicator;
        public ImageView deviceIcon;
        public TextView nameText;
        public TextView stateText;
        public TextView nicknameText;
        public TextView descriptionText;
        public Button stateButton;
        public Switch participateSwitch;
        public CardView cardView;

        public ParticipationViewHolder(View itemView) {
            super(itemView);
            shapeIndicator = (ShapeView) itemView.findViewById(R.id.shapeIndicator);
            deviceIcon = (ImageView) itemView.findViewById(R.id.deviceIconImg);
            nameText = (TextView) itemView.findViewById(R.id.nameTv);
            stateText = (TextView) itemView.findViewById(R.id.stateTv);
            nicknameText = (TextView) itemView.findViewById(R.id.nicknameTv);
            descriptionText = (TextView) itemView.findViewById(R.id.descriptionTv);
            stateButton = (Button) itemView.findViewById(R.id.stateBtn);
            participateSwitch = (Switch) itemView.findViewById(R.id.switchParticipate);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
        }
    }




}
