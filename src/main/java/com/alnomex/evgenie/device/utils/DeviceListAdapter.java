/*
 * Feeds a RecyclerView with one card per device from a DeviceList. Each card shows a shape badge,
 * a type icon, labels, a state label, a state button and a lost switch. RecyclerView calls
 * getItemCount to size the list, onCreateViewHolder to inflate rows and onBindViewHolder to fill a
 * row for a position, and every click listener is attached during binding, holding the device
 * bound at that moment. Clicking the badge opens a shape chooser that updates the device,
 * refreshes the whole list and then opens the same fill colour picker that showColorPicker builds.
 * The state button and lost switch confirm through an AlertDialog before handing off to
 * DeviceStateAction or the listener classes, and tapping the card opens the detail screen for a
 * result.
 */
package com.alnomex.evgenie.device.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rey.material.app.Dialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.Switch;
import com.alnomex.evgenie.action.DeviceStateAction;
import com.alnomex.evgenie.action.ProtectedAction;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.device.DeviceDetailActivity;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.device.ManageDeviceMaterialActivity;
import com.alnomex.evgenie.model.DeviceList;
import com.alnomex.evgenie.model.EnumEvgenieShape;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.utils.UiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared over the generic RecyclerView.ViewHolder, so onBindViewHolder must cast. The cast holds
 * because onCreateViewHolder returns a DeviceViewHolder for every row.
 */
public class DeviceListAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared by all instances, and used only to record exceptions caught while building dialogs or
     * refreshing after a state change.
     */
    static final Logger LOG = LoggerFactory.getLogger(DeviceListAdapter.class);

    /**
     * Package-private and used for many things: the parent of every dialog, the source of strings
     * and colours, the thread hop after a state change and the launcher of the detail screen.
     */
    Activity activity;

    /**
     * Positions passed to onBindViewHolder index into this list, and its size is the item count,
     * so both must refer to the same list.
     */
    private DeviceList devices;

    /**
     * Stores a new DeviceList built from the argument rather than the argument itself, and keeps
     * the activity for later dialogs and launches.
     */
    public DeviceListAdapter(Activity activity, DeviceList devices) {
        this.devices = new DeviceList(devices);
        this.activity = activity;
    }

    /**
     * Looks up each child view of an inflated row once, so later binds of a recycled row reuse
     * these references instead of searching the view tree again.
     */
    public static final class DeviceViewHolder extends RecyclerView.ViewHolder {
        public ShapeView shapeIndicator;
        public ImageView deviceIcon;
        public TextView nameText;
        public TextView stateText;
        public TextView nicknameText;
        public TextView descriptionText;
        public Button stateButton;
        public Switch lostSwitch;
        public CardView cardView;
        /**
         * Unlike the other fields it is private and final, and onBindViewHolder null-checks it
         * together with stateButton and lostSwitch.
         */
        private final View lostLayout;

        /**
         * Every id must exist in device_list_item. A missing id leaves the field null, and binding
         * only checks for null on stateButton, lostSwitch and lostLayout.
         */
        public DeviceViewHolder(View itemView) {
            super(itemView);
            shapeIndicator = (ShapeView)itemView.findViewById(R.id.shapeIndicator);
            deviceIcon = (ImageView) itemView.findViewById(R.id.deviceIconImg);
            nameText = (TextView) itemView.findViewById(R.id.nameTv);
            stateText = (TextView) itemView.findViewById(R.id.stateTv);
            nicknameText = (TextView) itemView.findViewById(R.id.nicknameTv);
            descriptionText = (TextView) itemView.findViewById(R.id.descriptionTv);
            stateButton = (Button) itemView.findViewById(R.id.stateBtn);
            lostSwitch = (Switch) itemView.findViewById(R.id.isLostSwitcher);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            lostLayout = itemView.findViewById(R.id.isLostLayout);
        }
    }

    /**
     * One row per device. An empty list yields zero, and then RecyclerView never calls
     * onBindViewHolder.
     */
    @Override
    public final int getItemCount() {
        return devices.size();
    }

    /**
     * Opens the colour picker for the device's fill (isBackgroundColor) or border colour.
     */
    final void showColorPicker(EvgenieDevice device, boolean isBackgroundColor) {
        // The listener is given this adapter, the colour target and the device, so the choice made
        // in the picker can be applied back to that device.
        ApplyPickedDeviceColorClickListener listener = new ApplyPickedDeviceColorClickListener(this, isBackgroundColor, device);
        android.app.Dialog colorDialog;
        // The flag picks both the colour the picker starts from and its title. For example, true
        // starts from getFillColor under the background title, and false starts from getLineColor
        // under the border title.
        if (isBackgroundColor) {
            colorDialog = UiHelper.createColorPickerDialog(activity, device.getFillColor(), listener);
            colorDialog.setTitle(R.string.select_background_color_title);
        } else {
            colorDialog = UiHelper.createColorPickerDialog(activity, device.getLineColor(), listener);
            colorDialog.setTitle(R.string.select_border_color_title);
        }
        // Nothing is changed here; any update happens only when the listener receives the picked
        // colour.
        colorDialog.show();
    }


    /**
     * Every row uses the same layout, so the view-type argument is not consulted.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself. Passing the parent still
        // lets the layout's size attributes be resolved against it.
        View itemView = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.device_list_item, viewGroup, false);
        return new DeviceViewHolder(itemView);
    }

    /**
     * Runs for each position that scrolls into view, often on a holder that last showed another
     * device. For that reason every visual property set in one branch is set again in the others.
     */
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder sholder, int i) {
        // Cast from the generic holder; see onCreateViewHolder.
        DeviceViewHolder holder = (DeviceViewHolder) sholder;

        // Final so that every listener created below refers to this device, not to whatever device
        // the holder shows later.
        final EvgenieDevice device = devices.get(i);
        // Gives the badge its fill and border colours before the shape is applied.
        holder.shapeIndicator.setPainterSize(device.getFillColor(), device.getLineColor());
        holder.shapeIndicator.setShape(device.getShape());
        // Forces the badge to redraw with the new colours and shape, even when the holder is
        // reused.
        holder.shapeIndicator.invalidate();
        // Builds a new shape dialog on each tap, so each tap gets fresh previews and handlers
        // bound to this row's device.
        holder.shapeIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Picking a shape saves the device and then opens the background colour picker
                final Dialog dialog = new Dialog(activity);
                // The eight preview and container ids looked up below must all exist in this
                // layout.
                dialog.setContentView(R.layout.device_manager_dialog_shapeview_layout);
                dialog.setTitle(R.string.select_device_shape_title);

                // Dot -
                final ShapeView shapeView = (ShapeView) dialog.findViewById(R.id.shapeCircle);
                // The whole container takes the tap, not only the small preview drawn inside it.
                final View container = dialog.findViewById(R.id.circleContainer);

                // The preview is given the same shape that the tap assigns, so the choice matches
                // what the user sees.
                shapeView.setShape(EnumEvgenieShape.DOT);
                shapeView.invalidate();

                // Sequence shared by all eight options: set the shape, pass the device to
                // DeviceManager.deleteDevice, refresh, open the fill colour picker, then close
                // this dialog.
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shape is written onto the same device object that the adapter's list
                        // holds, so the refresh below draws it.
                        device.setShape(EnumEvgenieShape.DOT);
                        DeviceManager.deleteDevice(device);

                        // Rebinds every visible row rather than one position, because this handler
                        // does not know the row's current position.
                        notifyDataSetChanged();

                        // Fixed to true, so the picker opens on the fill colour with the
                        // background title.
                        boolean isBackgroundColor = true;
                        ApplyPickedDeviceColorClickListener listener = new ApplyPickedDeviceColorClickListener(DeviceListAdapter.this, isBackgroundColor, device);

                        android.app.Dialog colorDialog = null;
                        if (isBackgroundColor) {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getFillColor(), listener);
                            colorDialog.setTitle(R.string.select_background_color_title);
                        } else {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getLineColor(), listener);
                            colorDialog.setTitle(R.string.select_border_color_title);
                        }

                        // The colour picker is shown first and is a separate window, so closing
                        // the shape dialog next leaves the picker on screen.
                        colorDialog.show();

                        // Closes the shape chooser once a shape has been taken.
                        dialog.dismiss();
                    }
                });

                // Square -
                final ShapeView shapeView1 = (ShapeView) dialog.findViewById(R.id.shapeSquare);
                // Square option, wired exactly like the dot option.
                final View container1 = dialog.findViewById(R.id.squareContainer);

                // The preview draws SQUARE, matching the constant written by its handler.
                shapeView1.setShape(EnumEvgenieShape.SQUARE);
                shapeView1.invalidate();

                // Same steps as the dot handler, except that the device receives SQUARE.
                container1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        device.setShape(EnumEvgenieShape.SQUARE);
                        DeviceManager.deleteDevice(device);

                        notifyDataSetChanged();

                        boolean isBackgroundColor = true;
                        ApplyPickedDeviceColorClickListener listener = new ApplyPickedDeviceColorClickListener(DeviceListAdapter.this, isBackgroundColor, device);

                        android.app.Dialog colorDialog = null;
                        if (isBackgroundColor) {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getFillColor(), listener);
                            colorDialog.setTitle(R.string.select_background_color_title);
                        } else {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getLineColor(), listener);
                            colorDialog.setTitle(R.string.select_border_color_title);
                        }

                        colorDialog.show();

                        dialog.dismiss();
                    }
                });

                // Star --
                final ShapeView shapeView2 = (ShapeView) dialog.findViewById(R.id.shapeStar);
                // Star option. The preview and container ids are the star pair from the dialog
                // layout.
                final View container2 = dialog.findViewById(R.id.starContainer);

                shapeView2.setShape(EnumEvgenieShape.STAR);
                shapeView2.invalidate();

                // Writes STAR, then follows the shared sequence.
                container2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        device.setShape(EnumEvgenieShape.STAR);
                        DeviceManager.deleteDevice(device);

                        notifyDataSetChanged();

                        boolean isBackgroundColor = true;
                        ApplyPickedDeviceColorClickListener listener = new ApplyPickedDeviceColorClickListener(DeviceListAdapter.this, isBackgroundColor, device);

                        android.app.Dialog colorDialog = null;
                        if (isBackgroundColor) {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getFillColor(), listener);
                            colorDialog.setTitle(R.string.select_background_color_title);
                        } else {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getLineColor(), listener);
                            colorDialog.setTitle(R.string.select_border_color_title);
                        }

                        colorDialog.show();

                        dialog.dismiss();
                    }
                });

                // Triangle ---
                final ShapeView shapeView3 = (ShapeView) dialog.findViewById(R.id.shapeTriangle);
                // Triangle option, using the triangle preview and container ids.
                final View container3 = dialog.findViewById(R.id.triangleContainer);

                shapeView3.setShape(EnumEvgenieShape.TRIANGLE);
                shapeView3.invalidate();

                // Writes TRIANGLE, then follows the shared sequence.
                container3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        device.setShape(EnumEvgenieShape.TRIANGLE);
                        DeviceManager.deleteDevice(device);

                        notifyDataSetChanged();

                        boolean isBackgroundColor = true;
                        ApplyPickedDeviceColorClickListener listener = new ApplyPickedDeviceColorClickListener(DeviceListAdapter.this, isBackgroundColor, device);

                        android.app.Dialog colorDialog = null;
                        if (isBackgroundColor) {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getFillColor(), listener);
                            colorDialog.setTitle(R.string.select_background_color_title);
                        } else {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getLineColor(), listener);
                            colorDialog.setTitle(R.string.select_border_color_title);
                        }

                        colorDialog.show();

                        dialog.dismiss();
                    }
                });

                // Rectangle |||
                final ShapeView shapeView4 = (ShapeView) dialog.findViewById(R.id.shapeRectangle);
                // Rectangle option; the preview draws RECTANGLE.
                final View container4 = dialog.findViewById(R.id.rectangleContainer);

                shapeView4.setShape(EnumEvgenieShape.RECTANGLE);
                shapeView4.invalidate();

                // Writes RECTANGLE, then follows the shared sequence.
                container4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        device.setShape(EnumEvgenieShape.RECTANGLE);
                        DeviceManager.deleteDevice(device);

                        notifyDataSetChanged();

                        boolean isBackgroundColor = true;
                        ApplyPickedDeviceColorClickListener listener = new ApplyPickedDeviceColorClickListener(DeviceListAdapter.this, isBackgroundColor, device);

                        android.app.Dialog colorDialog = null;
                        if (isBackgroundColor) {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getFillColor(), listener);
                            colorDialog.setTitle(R.string.select_background_color_title);
                        } else {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getLineColor(), listener);
                            colorDialog.setTitle(R.string.select_border_color_title);
                        }

                        colorDialog.show();

                        dialog.dismiss();
                    }
                });

                // Pentagon |||
                final ShapeView shapeView5 = (ShapeView) dialog.findViewById(R.id.shapePentagon);
                // Pentagon option; the preview draws PENTAGON.
                final View container5 = dialog.findViewById(R.id.pentagonContainer);

                shapeView5.setShape(EnumEvgenieShape.PENTAGON);
                shapeView5.invalidate();

                // Writes PENTAGON, then follows the shared sequence.
                container5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        device.setShape(EnumEvgenieShape.PENTAGON);
                        DeviceManager.deleteDevice(device);

                        notifyDataSetChanged();

                        boolean isBackgroundColor = true;
                        ApplyPickedDeviceColorClickListener listener = new ApplyPickedDeviceColorClickListener(DeviceListAdapter.this, isBackgroundColor, device);

                        android.app.Dialog colorDialog = null;
                        if (isBackgroundColor) {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getFillColor(), listener);
                            colorDialog.setTitle(R.string.select_background_color_title);
                        } else {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getLineColor(), listener);
                            colorDialog.setTitle(R.string.select_border_color_title);
                        }

                        colorDialog.show();

                        dialog.dismiss();
                    }
                });

                // Hexagon //
                final ShapeView shapeView6 = (ShapeView) dialog.findViewById(R.id.shapeHexagon);
                // Hexagon option; the preview draws HEXAGON.
                final View container6 = dialog.findViewById(R.id.hexagonContainer);

                shapeView6.setShape(EnumEvgenieShape.HEXAGON);
                shapeView6.invalidate();

                // Writes HEXAGON, then follows the shared sequence.
                container6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        device.setShape(EnumEvgenieShape.HEXAGON);
                        DeviceManager.deleteDevice(device);

                        notifyDataSetChanged();

                        boolean isBackgroundColor = true;
                        ApplyPickedDeviceColorClickListener listener = new ApplyPickedDeviceColorClickListener(DeviceListAdapter.this, isBackgroundColor, device);

                        android.app.Dialog colorDialog = null;
                        if (isBackgroundColor) {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getFillColor(), listener);
                            colorDialog.setTitle(R.string.select_background_color_title);
                        } else {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getLineColor(), listener);
                            colorDialog.setTitle(R.string.select_border_color_title);
                        }

                        colorDialog.show();

                        dialog.dismiss();
                    }
                });

                // Heptagon /\/
                final ShapeView shapeView7 = (ShapeView) dialog.findViewById(R.id.shapeHeptagon);
                // Heptagon option; the preview draws HEPTAGON.
                final View container7 = dialog.findViewById(R.id.heptagonContainer);

                shapeView7.setShape(EnumEvgenieShape.HEPTAGON);
                shapeView7.invalidate();

                // Writes HEPTAGON, then follows the shared sequence.
                container7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        device.setShape(EnumEvgenieShape.HEPTAGON);
                        DeviceManager.deleteDevice(device);

                        notifyDataSetChanged();

                        boolean isBackgroundColor = true;
                        ApplyPickedDeviceColorClickListener listener = new ApplyPickedDeviceColorClickListener(DeviceListAdapter.this, isBackgroundColor, device);

                        android.app.Dialog colorDialog = null;
                        if (isBackgroundColor) {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getFillColor(), listener);
                            colorDialog.setTitle(R.string.select_background_color_title);
                        } else {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getLineColor(), listener);
                            colorDialog.setTitle(R.string.select_border_color_title);
                        }

                        colorDialog.show();

                        dialog.dismiss();
                    }
                });

                // Octagon [\]
                final ShapeView shapeView8 = (ShapeView) dialog.findViewById(R.id.shapeOctagon);
                // Octagon option, the last of the eight.
                final View container8 = dialog.findViewById(R.id.octagonContainer);

                shapeView8.setShape(EnumEvgenieShape.OCTAGON);
                shapeView8.invalidate();

                // Writes OCTAGON, then follows the shared sequence.
                container8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        device.setShape(EnumEvgenieShape.OCTAGON);
                        DeviceManager.deleteDevice(device);

                        notifyDataSetChanged();

                        boolean isBackgroundColor = true;
                        ApplyPickedDeviceColorClickListener listener = new ApplyPickedDeviceColorClickListener(DeviceListAdapter.this, isBackgroundColor, device);

                        android.app.Dialog colorDialog = null;
                        if (isBackgroundColor) {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getFillColor(), listener);
                            colorDialog.setTitle(R.string.select_background_color_title);
                        } else {
                            colorDialog = UiHelper.createColorPickerDialog(activity, device.getLineColor(), listener);
                            colorDialog.setTitle(R.string.select_border_color_title);
                        }

                        colorDialog.show();

                        dialog.dismiss();
                    }
                });

                // Shown only after all eight handlers are attached, so no option can be tapped
                // while unwired.
                dialog.show();
            }
        });

        // Maps the device type to an icon. Every branch sets an image, so a recycled row never
        // keeps the previous device's icon.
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
            // Any other type falls back to the smartphone icon.
            default:
                holder.deviceIcon.setImageResource(R.drawable.ic_smartphone);
                break;
        }


        // Without device info the name is cleared to an empty string, so a recycled row does not
        // show the previous device's label.
        if (device.getDeviceInfo() != null)
            holder.nameText.setText(device.getDeviceInfo().composeLabel());
        else
            holder.nameText.setText("");

        // Strike-through is cleared on every bind, because the holder may have last shown a LOST
        // device. The LOST case below sets it again.
        UiHelper.setStrikeThrough(holder.nameText, false);

        // Nickname and description are copied as they are, with no null handling here.
        holder.nicknameText.setText(device.getNickName());
        holder.descriptionText.setText(device.getDesc());

        // The state label and its colour are set only when the device has a state.
        if (device.getState() != null) {
            switch (device.getState()) {
                // Each state pairs a label with a colour. UNVERIFIED and the default branch both
                // use the deactivated label in grey, while DEACTIVATED uses the same label in red.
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
                // LOST is the only state that also strikes through the device name.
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

        // The button is optional in the row layout, so its handling is skipped when the view is
        // absent.
        if (holder.stateButton != null) {
            // The button shows only for ACTIVE, SUSPENDED or DEACTIVATED. UNVERIFIED, LOST and a
            // null state hide it completely with GONE.
            if ((device.getState() != EvgenieDevice.EnumDeviceState.ACTIVE) &&
                    (device.getState() != EvgenieDevice.EnumDeviceState.SUSPENDED) &&
                    (device.getState() != EvgenieDevice.EnumDeviceState.DEACTIVATED)) {
                holder.stateButton.setVisibility(View.GONE);
            } else {
                holder.stateButton.setVisibility(View.VISIBLE);

                // The label names the action, not the state. ACTIVE shows suspend, while SUSPENDED
                // or DEACTIVATED show activate.
                if (device.getState() == EvgenieDevice.EnumDeviceState.ACTIVE) {
                    holder.stateButton.setText(activity.getResources().getString(R.string.action_state_suspend));
                } else {
                    holder.stateButton.setText(activity.getResources().getString(R.string.action_state_activate));
                }

                // The listener is attached on each visible bind, which replaces the one left from
                // the previous device on this holder.
                holder.stateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog errorDilog = null;

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        String msg = "";
                        // The state is read again at click time, so the dialog title and message
                        // match the device's current state, not the state at bind time.
                        if (device.getState() == EvgenieDevice.EnumDeviceState.ACTIVE) {
                            builder.setTitle(R.string.suspend_device_title);

                            msg = activity.getResources().getString(R.string.suspend_device_msg);
                        } else {
                            builder.setTitle(R.string.activate_device_title);

                            msg = activity.getResources().getString(R.string.activate_device_msg);
                        }

                        // Not cancelable, so the dialog closes only through Yes or No.
                        builder
                                .setMessage(msg)
                                .setCancelable(false)
                                .setPositiveButton(activity.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The requested state is the opposite of the current one.
                                        // For example, ACTIVE requests SUSPENDED, while SUSPENDED
                                        // or DEACTIVATED request ACTIVE.
                                        EvgenieDevice.EnumDeviceState requestState;
                                        if (device.getState() == EvgenieDevice.EnumDeviceState.ACTIVE) {
                                            requestState = EvgenieDevice.EnumDeviceState.SUSPENDED;
                                        } else {
                                            requestState = EvgenieDevice.EnumDeviceState.ACTIVE;
                                        }

                                        // The change is wrapped in a protected action whose
                                        // callback tells the adapter when it has succeeded.
                                        DeviceStateAction deviceStateAction = new DeviceStateAction(activity, device, requestState, new ProtectedAction.AuthenticatorCallback() {
                                            @Override
                                            public final void onSuccess() {
                                                // Any exception thrown while posting the refresh is
                                                // caught and logged, so it does not escape the
                                                // callback.
                                                try {
                                                    if (activity != null) {
                                                        // runOnUiThread runs the refresh on the main thread,
                                                        // whichever thread delivers onSuccess. RecyclerView
                                                        // must be notified on the main thread.
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // device list view
                                                                notifyDataSetChanged();
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {
                                                    // The exception message and stack trace are both
                                                    // logged.
                                                    LOG.error(e.getMessage(), e);
                                                }
                                            }

                                            @Override
                                            public final void onFailure() {
                                            }

                                            @Override
                                            public final void onCancel() {
                                            }
                                        });
                                        // Starts the protected action. The actual state change and
                                        // the moment the callback fires are decided inside
                                        // DeviceStateAction.
                                        deviceStateAction.requestUnlock();
                                    }
                                })
                                .setNegativeButton(activity.getResources().getString(R.string.dialog_no), new CancelDeviceStateChangeClickListener(DeviceListAdapter.this));

                        // The dialog is built and shown on each tap, and is not kept after that.
                        errorDilog = builder.create();
                        errorDilog.show();
                    }
                });
            }
        }

        // The switch is optional in the layout, like the state button.
        if (holder.lostSwitch != null) {
            // The old listener is removed before setChecked below. Otherwise, setting the checked
            // state of a recycled switch could fire the previous device's listener and open a
            // lost-device dialog unasked.
            holder.lostSwitch.setOnCheckedChangeListener(null);

            // The lost control appears only for devices other than the current one, as
            // DeviceManager decides. The current device gets the else branch.
            if (!DeviceManager.isCurrentDevice(device)) {
                if (holder.lostLayout != null) {
                    holder.lostLayout.setVisibility(View.VISIBLE);
                }

                holder.lostSwitch.setVisibility(View.VISIBLE);
                // A LOST device shows the switch on and disabled, so it cannot be turned off from
                // here. Any other state shows it off and enabled.
                if (device.getState() == EvgenieDevice.EnumDeviceState.LOST) {
                    holder.lostSwitch.setChecked(true);
                    holder.lostSwitch.setEnabled(false);
                } else {
                    holder.lostSwitch.setChecked(false);
                    holder.lostSwitch.setEnabled(true);
                }

                // Attached only after the checked state has been set, so that setup call does not
                // trigger it.
                holder.lostSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch aSwitch, boolean checked) {
                        // Only a change to checked asks for confirmation. A change to unchecked
                        // shows nothing.
                        if (checked) {
                            try {
                                AlertDialog errorDilog = null;

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.lost_device_title);

                                // Yes hands the device to DeclareDeviceLostClickListener, and No
                                // hands the switch to UncheckLostSwitchClickListener. Since the
                                // dialog is not cancelable, one of the two always runs.
                                builder
                                        .setMessage(R.string.lost_device_msg)
                                        .setCancelable(false)
                                        .setPositiveButton(activity.getResources().getString(R.string.dialog_yes), new DeclareDeviceLostClickListener(DeviceListAdapter.this, device))
                                        .setNegativeButton(activity.getResources().getString(R.string.dialog_no), new UncheckLostSwitchClickListener(DeviceListAdapter.this, holder.lostSwitch));

                                errorDilog = builder.create();
                                errorDilog.show();
                            } catch (Exception e) {
                                // Failures while building or showing the dialog are logged, and
                                // the switch stays in the state the user put it in.
                                LOG.error(e.getMessage(), e);
                            }
                        }
                    }
                });
            } else {
                // INVISIBLE keeps the layout's space in the row, unlike GONE, so rows for the
                // current device keep the same height as the others.
                if (holder.lostLayout != null) {
                    holder.lostLayout.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Tapping anywhere on the card outside the controls that handle their own clicks opens the
        // device's detail screen.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(activity, DeviceDetailActivity.class);
                // The device id is passed under this exact extra key, so the detail screen must
                // read the same key.
                intent.putExtra("com.alnomex.evgenie.EXTRA_DEVICE_ID", device.getId());

                // Started for a result with REQUEST_DEVICE_DETAIL, so the hosting activity can
                // recognise the reply in its result callback.
                activity.startActivityForResult(intent, ManageDeviceMaterialActivity.REQUEST_DEVICE_DETAIL);
            }
        });

    }
}
