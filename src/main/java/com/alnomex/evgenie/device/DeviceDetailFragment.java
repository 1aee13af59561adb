/*
 * Shows and edits one device record. onCreateView inflates the layout and caches its widgets.
 * showDevice then saves the device shown before, resets every widget, and either creates a new
 * unverified device or loads one by key from DeviceManager. The device field is the only shared
 * state: the click listeners, the static shape, colour and type dialogs, and the lost-switch
 * callback all change it and then call refreshShape, updateDeviceIcon or updateStateUi to redraw.
 * onCreateView must run before showDevice, since every widget field stays null until then.
 */
package com.alnomex.evgenie.device;

import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.larswerkman.lobsterpicker.LobsterPicker;
import com.rey.material.app.Dialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.rey.material.widget.RadioButton;
import com.rey.material.widget.Switch;
import com.alnomex.evgenie.action.DeviceStateAction;
import com.alnomex.evgenie.action.ProtectedAction;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.device.utils.ShapeView;
import com.alnomex.evgenie.model.EnumEvgenieShape;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDetailFragment extends Fragment{
    static final Logger logger = LoggerFactory.getLogger(DeviceDetailFragment.class);

   /**
    * Device being shown and edited. It is null until showDevice runs, or when the key lookup finds
    * nothing. The icon, shape, radio and state-button handlers check it before use.
    */
   EvgenieDevice device;

    private View rootView;

    private ImageView deviceIconView;
    private TextView nameView;
    private ShapeView shapeIndicator;
    private TextView stateView;

    private EditText nicknameEdit;
    private EditText descriptionEdit;

    /**
     * Holds the two radio buttons. setActionVisibility swaps this group against the state button,
     * the lost switch and its label.
     */
    private View radioButtonLayout;

    RadioButton activeRadio;
    RadioButton deactivatedRadio;
    private Button stateButton;
        private Switch lostSwitch;
    private TextView lostTextView;
    private TextView uuidView;
    /**
     * Wraps the lost controls. updateStateUi makes it INVISIBLE, which keeps its space, for the
     * device this app runs on.
     */
    private View lostLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.device_manager_detail_fragment, container, false);

        deviceIconView = (ImageView) rootView.findViewById(R.id.deviceIconImg);
        nameView = (TextView) rootView.findViewById(R.id.nameTv);
        shapeIndicator = (ShapeView) rootView.findViewById(R.id.shapeIndicator);
        stateView = (TextView) rootView.findViewById(R.id.stateTv);
        nicknameEdit = (EditText) rootView.findViewById(R.id.nicknameEdt);
        descriptionEdit = (EditText) rootView.findViewById(R.id.descriptionEdt);

        radioButtonLayout = rootView.findViewById(R.id.radioBtnLayout);
        activeRadio = (RadioButton) rootView.findViewById(R.id.rd_active);
        deactivatedRadio = (RadioButton) rootView.findViewById(R.id.rd_deactive);
        stateButton = (Button) rootView.findViewById(R.id.stateBtn);
        lostSwitch = (Switch) rootView.findViewById(R.id.isLostSwitcher);
        lostTextView = (TextView) rootView.findViewById(R.id.lostTv);
        uuidView = (TextView) rootView.findViewById(R.id.textViewUuid);
        lostLayout = rootView.findViewById(R.id.isLostLayout);

        return rootView;
    }

    /**
     * Loads the device with the given key into the widgets, or starts a new one for a null or
     * empty key, and then rebinds every listener to the new device field.
     */
    public final void showDevice(String uuid) {
        //Before showing a new device make sure to save the current information
        if (device != null) {
            // Saved before the reset below, because the reset clears the nickname and description
            // fields that saveDevice reads.
            saveDevice();
        }
        // Resets every widget to the empty-device look, so nothing from the previous device stays
        // on screen if the lookup fails or the device has no info.
        deviceIconView.setImageResource(R.drawable.ic_smartphone);
        nameView.setText("");
        shapeIndicator.setPainterSize(Color.BLACK, Color.BLACK);
        shapeIndicator.setShape(EnumEvgenieShape.RECTANGLE);
        shapeIndicator.invalidate();
        stateView.setText(this.getActivity().getResources().getString(R.string.manage_devices_state_deactivated));
        nicknameEdit.setText("");
        descriptionEdit.setText("");
        activeRadio.setChecked(false);
        deactivatedRadio.setChecked(false);
        // Re-enables the controls that the LOST case of updateStateUi disables.
        setRadioButtonsEnabled(true);
        lostSwitch.setEnabled(true);

        // A null or empty uuid means a new device: black fill, smartphone type, UNVERIFIED state
        // and the current time as its creation date. The state widgets keep their reset values and
        // the radio buttons replace the action controls, because updateStateUi is not called in
        // this branch.
        if (uuid == null || uuid.length() == 0) {
            device = EvgenieDevice.create();
            device.setFillColor(Color.BLACK);
            device.setState(EvgenieDevice.EnumDeviceState.UNVERIFIED);
            device.setType(EvgenieDevice.EnumDeviceType.SMART_PHONE);
            device.setCreationDate(new Date());
            setActionVisibility(false);

        } else {
            // Returns null for an unknown key. refreshShape, updateDeviceIcon and updateStateUi
            // then do nothing, and the reset values stay.
            device = DeviceManager.getDeviceByKey(uuid);
            refreshShape();
            updateDeviceIcon();
            if (device != null) {
                if (device.getDeviceInfo() != null) {
                    // The name is brand and model joined by one space, so brand "A" and model "B"
                    // show as "A B".
                    nameView.setText(device.getDeviceInfo().getBrand() + " " + device.getDeviceInfo().getModel());
                } else {
                    nameView.setText("");
                }
                nicknameEdit.setText(device.getNickName());
                descriptionEdit.setText(device.getDesc());
                // The uuid view may be absent from the layout, hence the null check. When present,
                // it is hidden for a loaded device.
                if(uuidView!=null) uuidView.setVisibility(View.GONE);
            }
            updateStateUi();
        }

        // Listeners are set again on every showDevice call. Each setter replaces the previous
        // listener, so each widget keeps exactly one handler.
        deviceIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device != null) showDeviceTypeDialog(DeviceDetailFragment.this);
            }
        });

        shapeIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device != null) showShapeDialog(DeviceDetailFragment.this);
            }
        });

        activeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the button reports checked after the click, and then redraws
                // through updateStateUi.
                if (device != null && activeRadio.isChecked()) {
                    device.setState(EvgenieDevice.EnumDeviceState.ACTIVE);
                    updateStateUi();
                }
            }
        });

        deactivatedRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device != null && deactivatedRadio.isChecked()) {
                    device.setState(EvgenieDevice.EnumDeviceState.DEACTIVATED);
                    updateStateUi();
                }
            }
        });

        stateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device == null) return;
                // Any state other than ACTIVE, such as SUSPENDED or DEACTIVATED, becomes ACTIVE,
                // and ACTIVE becomes SUSPENDED. This matches the Suspend or Activate label that
                // updateStateUi puts on this button.
                if (device.getState() != EvgenieDevice.EnumDeviceState.ACTIVE) {
                    device.setState(EvgenieDevice.EnumDeviceState.ACTIVE);
                } else {
                    device.setState(EvgenieDevice.EnumDeviceState.SUSPENDED);
                }
                updateStateUi();
            }
        });

        // updateStateUi calls setChecked on this switch itself. With checked false, or with the
        // state already LOST, the condition below fails, so those calls start no request.
        lostSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                try {
                    // A LOST request is only started for a device other than the current one that
                    // is not already LOST, and only when the switch turns on. Turning it off here
                    // changes nothing, because the switch is disabled once the device is LOST.
                    if (!device.isCurrent() && checked && device.getState() != EvgenieDevice.EnumDeviceState.LOST) {
                        // The switch stays on while the request runs. Every callback ends in
                        // updateStateUi, which sets the switch to match the state. For example, a
                        // cancel on an ACTIVE device turns it back off.
                        DeviceStateAction deviceAction = new DeviceStateAction(getActivity(), device, EvgenieDevice.EnumDeviceState.LOST, new ProtectedAction.AuthenticatorCallback() {
                            @Override
                            public void onSuccess() {
                                try {
                                    // Posts the refresh through runOnUiThread, and skips it when
                                    // the fragment is no longer attached to an activity.
                                    if(getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateStateUi();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    logger.error(e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onCancel() {
                                updateStateUi();
                            }

                            @Override
                            public void onFailure() {
                                updateStateUi();
                            }
                        });
                        deviceAction.requestUnlock();
                    }
                } catch (Exception e) {
                    // An exception while building or starting the request is logged, and the
                    // switch is left as the user set it.
                    logger.error(e.getMessage(), e);
                }
            }

        });
    }

    /**
     * Draws the device's fill colour, line colour and shape. With no device, the indicator keeps
     * whatever it last drew.
     */
    final void refreshShape() {
        if (device != null) {
            int backgroundColor = device.getFillColor();
            int borderColor = device.getLineColor();
            shapeIndicator.setPainterSize(backgroundColor, borderColor);
            shapeIndicator.setShape(device.getShape());
            shapeIndicator.invalidate();
        }
    }

    final void updateDeviceIcon() {
        if (device != null) {
            // A type not listed here falls back to the smartphone icon, the same one showDevice
            // uses for its reset.
            switch (device.getType()) {
                case SMART_PHONE:
                    deviceIconView.setImageResource(R.drawable.ic_smartphone);
                    break;
                case TABLET:
                    deviceIconView.setImageResource(R.drawable.ic_collections_view_as_list);
                    break;
                case LAPTOP:
                    deviceIconView.setImageResource(R.drawable.ic_laptop);
                    break;
                case DESKTOP:
                    deviceIconView.setImageResource(R.drawable.ic_desctop);
                    break;
                default:
                    deviceIconView.setImageResource(R.drawable.ic_smartphone);
                    break;
            }
        }
    }

    /**
     * Maps the device state to label text and colour, radio selection and action controls. Does
     * nothing when the device or its state is null. Exceptions, such as one from getActivity()
     * returning null after the fragment is detached, are logged instead of thrown.
     */
    final void updateStateUi() {
        try {
            if (device != null && device.getState() != null) {
                // Only other devices get the lost option. The layout stays INVISIBLE for the
                // device DeviceManager reports as current.
                if (DeviceManager.isCurrentDevice(device)) {
                    lostLayout.setVisibility(View.INVISIBLE);
                } else {
                    lostLayout.setVisibility(View.VISIBLE);
                }

                switch (device.getState()) {
                case ACTIVE:
                    stateView.setText(this.getActivity().getResources().getString(R.string.manage_devices_state_active));
                    stateView.setTextColor(this.getActivity().getResources().getColor(R.color.activateColor));
                    setRadioButtonsEnabled(true);
                    activeRadio.setChecked(true);
                    deactivatedRadio.setChecked(false);
                    // A device without an id keeps the radio buttons instead of the action
                    // controls. For example, a new device switched to ACTIVE by its radio still
                    // shows the radios.
                    if (device.getId() != null) {
                        setActionVisibility(true);
                    }
                    stateButton.setText(R.string.suspend);
                    // setChecked fires the switch listener, but a false value starts no LOST
                    // request.
                    lostSwitch.setChecked(false);
                    break;
                case UNVERIFIED:
                    //hide the buttons for a new device
                    stateView.setText(this.getActivity().getResources().getString(R.string.manage_devices_state_deactivated));
                    stateView.setTextColor(this.getActivity().getResources().getColor(R.color.appTheme_GrayText));
                    setRadioButtonsEnabled(true);
                    activeRadio.setChecked(false);
                    deactivatedRadio.setChecked(false);
                    setActionVisibility(false);
                    break;
                case SUSPENDED:
                    stateView.setText(this.getActivity().getResources().getString(R.string.manage_devices_state_suspended));
                    stateView.setTextColor(this.getActivity().getResources().getColor(R.color.pauseColor));
                    setRadioButtonsEnabled(true);
                    activeRadio.setChecked(false);
                    deactivatedRadio.setChecked(false);
                    setActionVisibility(true);
                    stateButton.setText(R.string.lang_activate);
                    lostSwitch.setChecked(false);
                    break;
                case DEACTIVATED:
                    stateView.setText(this.getActivity().getResources().getString(R.string.manage_devices_state_deactivated));
                    stateView.setTextColor(this.getActivity().getResources().getColor(R.color.appThemeRed));
                    setRadioButtonsEnabled(true);
                    activeRadio.setChecked(false);
                    deactivatedRadio.setChecked(true);
                    if (device.getId() != null) {
                        setActionVisibility(true);
                    }

                    stateButton.setText(R.string.lang_activate);
                    lostSwitch.setChecked(false);
                    break;
                case LOST:
                    stateView.setText(this.getActivity().getResources().getString(R.string.manage_devices_state_lost));
                    stateView.setTextColor(this.getActivity().getResources().getColor(R.color.deleteColor));
                    // Disables the radios and later hides the state button, so a LOST device can't
                    // change state here. setActionVisibility(true) still runs to show the switch
                    // and its label.
                    setRadioButtonsEnabled(false);
                    setActionVisibility(true);
                    stateButton.setText(R.string.lang_activate);
                    lostSwitch.setChecked(true);
                    // showDevice turns the switch back on before the next device is loaded.
                    lostSwitch.setEnabled(false);
                    stateButton.setVisibility(View.GONE);
                    break;

                // Covers any other state value. It shows the deactivated label in grey and leaves
                // the state button text as it was.
                default:
                    stateView.setText(this.getActivity().getResources().getString(R.string.manage_devices_state_deactivated));
                    stateView.setTextColor(this.getActivity().getResources().getColor(R.color.appTheme_GrayText));
                    setRadioButtonsEnabled(true);
                    activeRadio.setChecked(false);
                    deactivatedRadio.setChecked(false);
                    setActionVisibility(true);
                    lostSwitch.setChecked(false);
                    break;
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Both radios always get the same enabled flag.
     */
    private void setRadioButtonsEnabled(boolean enabled) {
        if (enabled) {
            activeRadio.setEnabled(true);
            deactivatedRadio.setEnabled(true);
        } else {
            activeRadio.setEnabled(false);
            deactivatedRadio.setEnabled(false);
        }
    }

    /**
     * Two control modes: true shows the state button, lost switch and label and hides the radio
     * group, and false does the reverse.
     */
    private void setActionVisibility(boolean visible) {
        if (visible) {
            stateButton.setVisibility(View.VISIBLE);
            lostSwitch.setVisibility(View.VISIBLE);
            lostTextView.setVisibility(View.VISIBLE);
            lostTextView.setVisibility(View.VISIBLE);
            radioButtonLayout.setVisibility(View.GONE);
        } else {
            stateButton.setVisibility(View.GONE);
            lostSwitch.setVisibility(View.GONE);
            lostTextView.setVisibility(View.GONE);
            radioButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the edit fields into the device before handing it to DeviceManager. Does nothing when
     * no device is loaded.
     */
    final void saveDevice() {
        if (device != null) {
            device.setNickName(nicknameEdit.getText().toString());
            device.setDesc(descriptionEdit.getText().toString());
            if (device.getId() != null && device.getId().length() > 0) {
                DeviceManager.deleteDevice(device);
            } else {
                DeviceManager.saveDevice(device);
            }
        }
    }

    /**
     * Offers nine shapes, each previewed in its own ShapeView. The method is static and takes the
     * fragment, so each handler reads fragment.device at click time, not when the dialog opens.
     */
    static void showShapeDialog(final DeviceDetailFragment fragment) {
        // custom dialog
        final Dialog dialog = new Dialog(fragment.getActivity());
        dialog.setContentView(R.layout.device_manager_dialog_shapeview_layout);
        dialog.setTitle(R.string.select_device_shape_title);

        ShapeView shapeView = (ShapeView) dialog.findViewById(R.id.shapeCircle);
        View circleContainer = dialog.findViewById(R.id.circleContainer);
        // Previews only get a shape. setPainterSize is not called on them, so they use ShapeView's
        // own colours.
        shapeView.setShape(EnumEvgenieShape.DOT);
        shapeView.invalidate();
        circleContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.device.setShape(EnumEvgenieShape.DOT);
                // The colour dialog opens before this one is dismissed. refreshShape here draws
                // the new shape with the old colours until a colour is picked.
                showColorDialog(fragment, true);
                fragment.refreshShape();
                dialog.dismiss();
            }
        });

        ShapeView shapeViewSquare = (ShapeView) dialog.findViewById(R.id.shapeSquare);
        View squareContainer = dialog.findViewById(R.id.squareContainer);
        shapeViewSquare.setShape(EnumEvgenieShape.SQUARE);
        shapeViewSquare.invalidate();
        squareContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.device.setShape(EnumEvgenieShape.SQUARE);
                showColorDialog(fragment, true);
                fragment.refreshShape();
                dialog.dismiss();
            }
        });

        ShapeView shapeViewStar = (ShapeView) dialog.findViewById(R.id.shapeStar);
        View starContainer = dialog.findViewById(R.id.starContainer);
        shapeViewStar.setShape(EnumEvgenieShape.STAR);
        shapeViewStar.invalidate();
        starContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.device.setShape(EnumEvgenieShape.STAR);
                showColorDialog(fragment, true);
                fragment.refreshShape();
                dialog.dismiss();
            }
        });

        ShapeView shapeViewTriangle = (ShapeView) dialog.findViewById(R.id.shapeTriangle);
        View triangleContainer = dialog.findViewById(R.id.triangleContainer);
        shapeViewTriangle.setShape(EnumEvgenieShape.TRIANGLE);
        shapeViewTriangle.invalidate();
        triangleContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.device.setShape(EnumEvgenieShape.TRIANGLE);
                showColorDialog(fragment, true);
                fragment.refreshShape();
                dialog.dismiss();
            }
        });

        ShapeView shapeViewRectangle = (ShapeView) dialog.findViewById(R.id.shapeRectangle);
        View rectangleContainer = dialog.findViewById(R.id.rectangleContainer);
        shapeViewRectangle.setShape(EnumEvgenieShape.RECTANGLE);
        shapeViewRectangle.invalidate();
        rectangleContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.device.setShape(EnumEvgenieShape.RECTANGLE);
                showColorDialog(fragment, true);
                fragment.refreshShape();
                dialog.dismiss();
            }
        });

        ShapeView shapeViewPentagon = (ShapeView) dialog.findViewById(R.id.shapePentagon);
        View pentagonContainer = dialog.findViewById(R.id.pentagonContainer);
        shapeViewPentagon.setShape(EnumEvgenieShape.PENTAGON);
        shapeViewPentagon.invalidate();
        pentagonContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.device.setShape(EnumEvgenieShape.PENTAGON);
                showColorDialog(fragment, true);
                fragment.refreshShape();
                dialog.dismiss();
            }
        });

        ShapeView shapeViewHexagon = (ShapeView) dialog.findViewById(R.id.shapeHexagon);
        View hexagonContainer = dialog.findViewById(R.id.hexagonContainer);
        shapeViewHexagon.setShape(EnumEvgenieShape.HEXAGON);
        shapeViewHexagon.invalidate();
        hexagonContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.device.setShape(EnumEvgenieShape.HEXAGON);
                showColorDialog(fragment, true);
                fragment.refreshShape();
                dialog.dismiss();
            }
        });

        ShapeView shapeViewHeptagon = (ShapeView) dialog.findViewById(R.id.shapeHeptagon);
        View heptagonContainer = dialog.findViewById(R.id.heptagonContainer);
        shapeViewHeptagon.setShape(EnumEvgenieShape.HEPTAGON);
        shapeViewHeptagon.invalidate();
        heptagonContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.device.setShape(EnumEvgenieShape.HEPTAGON);
                showColorDialog(fragment, true);
                fragment.refreshShape();
                dialog.dismiss();
            }
        });

        ShapeView shapeViewOctagon = (ShapeView) dialog.findViewById(R.id.shapeOctagon);
        View octagonContainer = dialog.findViewById(R.id.octagonContainer);
        shapeViewOctagon.setShape(EnumEvgenieShape.OCTAGON);
        shapeViewOctagon.invalidate();
        octagonContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.device.setShape(EnumEvgenieShape.OCTAGON);
                showColorDialog(fragment, true);
                fragment.refreshShape();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opens a picker for the fill colour when isBackground is true, otherwise for the line colour,
     * preset with the device's current value. Picking a fill colour opens the line dialog next, so
     * choosing a shape leads to shape, then fill, then line.
     */
    static void showColorDialog(final DeviceDetailFragment fragment, final boolean isBackground) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                android.app.Dialog dialogResult = (android.app.Dialog) dialog;
                // Expects the dialog built by UiHelper.createColorPickerDialog to contain a
                // LobsterPicker with the id picker.
                LobsterPicker colorPicker = (LobsterPicker) dialogResult.findViewById(R.id.picker);
                int color = colorPicker.getColor();
                if (isBackground) {
                    fragment.device.setFillColor(color);
                    //Start the border
                    showColorDialog(fragment, false);
                } else {
                    fragment.device.setLineColor(color);
                }

                // Runs after each pick, so the indicator shows the new fill before the border
                // colour is chosen.
                fragment.refreshShape();
            }
        };

        android.app.Dialog dialog;
        if (isBackground) {
        	dialog = UiHelper.createColorPickerDialog(fragment.getActivity(), fragment.device.getFillColor(), onClickListener);
        	dialog.setTitle(R.string.select_background_color_title);
        } else {
        	dialog = UiHelper.createColorPickerDialog(fragment.getActivity(), fragment.device.getLineColor(), onClickListener);
        	dialog.setTitle(R.string.select_border_color_title);
        }

        dialog.show();
    }

    /**
     * Offers four device types. Each choice sets the type, redraws the icon through
     * updateDeviceIcon and closes the dialog, leaving shape and colours unchanged.
     */
    static void showDeviceTypeDialog(final DeviceDetailFragment fragment) {
        // custom dialog
        final Dialog dialog = new Dialog(fragment.getActivity());
        dialog.setContentView(R.layout.device_manager_dialog_type_layout);
        dialog.setTitle(R.string.select_device_type_title);

        View smartphoneContainer = dialog.findViewById(R.id.smartphoneLayout);
        smartphoneContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.device.setType(EvgenieDevice.EnumDeviceType.SMART_PHONE);
                fragment.updateDeviceIcon();
                dialog.dismiss();
            }
        });

        View tabletContainer = dialog.findViewById(R.id.tabletLayout);
        tabletContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.device.setType(EvgenieDevice.EnumDeviceType.TABLET);
                fragment.updateDeviceIcon();
                dialog.dismiss();
            }
        });

        View laptopContainer = dialog.findViewById(R.id.laptopLayout);
        laptopContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.device.setType(EvgenieDevice.EnumDeviceType.LAPTOP);
                fragment.updateDeviceIcon();
                dialog.dismiss();
            }
        });

        View desktopContainer = dialog.findViewById(R.id.desktopLayout);
        desktopContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.device.setType(EvgenieDevice.EnumDeviceType.DESKTOP);
                fragment.updateDeviceIcon();
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
