/*
 * Drives the device screens to check suspending, re-activating, editing and marking devices lost,
 * and that a wrong PIN or a suspended device changes nothing. setUp makes sure the account and
 * this device exist, and otherDevice stores a second device for the screens to show. Dialogs are
 * posted to the main looper, so shown and press idle it around each read or click. A protected
 * action opens a confirmation and then a password dialog, which unlock accepts with the default
 * PIN. Outcomes are read back from storage through DeviceManager, not only from the screen.
 */
package com.alnomex.evgenie.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnomex.evgenie.StartActivity;
import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.account.ActivateDeviceActivity;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.model.EvgenieDevice.EnumDeviceState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private Application app;

    @Before
    public void setUp() {
        // Kept to read expected texts from the app's string resources.
        app = RuntimeEnvironment.getApplication();
        AccountFacade.getAccount(); // the started app has made the install's account and this device, ACTIVE
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** Another device of the account, as the sync gateway brings it. */
    private static EvgenieDevice otherDevice(String nickname, EnumDeviceState state) {
        // Saved through DeviceManager so the list and detail screens can show it, with the uuid
        // "uuid-" plus the nickname used to read it back.
        EvgenieDevice device = EvgenieDevice.create();
        device.setUuid("uuid-" + nickname);
        device.setNickName(nickname);
        device.setState(state);
        device.setType(EvgenieDevice.EnumDeviceType.TABLET);
        DeviceManager.saveDevice(device);
        return device;
    }

    private static Dialog shown() {
        // Pending main-looper work runs first, so a dialog posted by the last click is already the
        // latest.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        ((AlertDialog) shown()).getButton(button).performClick();
        // Idling again lets the click's handler, and any dialog it opens next, run before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the protected action's password dialog; without a password set it holds the default PIN. */
    private static void unlock() {
        // Fails the test if the field holds anything but the default PIN, then confirms.
        assertEquals(AccountFacade.DEFAULT_PIN, ((com.rey.material.widget.EditText) shown().findViewById(R.id.textPassword)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static EnumDeviceState stored(String uuid) {
        // Reads the state from storage, so asserts see what was saved rather than what a card
        // shows.
        return DeviceManager.getDeviceByUuid(uuid).getState();
    }

    private static View card(ManageDeviceMaterialActivity activity, String nickname) {
        RecyclerView list = activity.findViewById(R.id.deviceList);
        // RecyclerView creates its child cards only on layout; a 1000 by 4000 box is tall enough
        // for the few cards these tests make.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        // Only laid-out children are searched, so a card outside the box is not found and the
        // AssertionError below is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (nickname.equals(((TextView) card.findViewById(R.id.nicknameTv)).getText().toString())) {
                return card;
            }
        }
        throw new AssertionError("no card " + nickname);
    }

    // A6
    @Test
    public void otherDeviceIsSuspendedAndActivatedAgainFromTheList() {
        otherDevice("tablet", EnumDeviceState.ACTIVE);
        ManageDeviceMaterialActivity activity = Robolectric.buildActivity(ManageDeviceMaterialActivity.class).setup().get();
        TextView button = card(activity, "tablet").findViewById(R.id.stateBtn);
        // An active device's button offers to suspend.
        assertEquals(app.getString(R.string.action_state_suspend), button.getText().toString());

        // Suspending takes three steps: the card's button, a confirmation dialog, then the
        // password dialog.
        button.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        unlock();
        assertEquals(EnumDeviceState.SUSPENDED, stored("uuid-tablet"));
        // The card is looked up again after the change, and its button now offers to activate.
        button = card(activity, "tablet").findViewById(R.id.stateBtn);
        assertEquals(app.getString(R.string.action_state_activate), button.getText().toString());

        button.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        unlock();
        assertEquals(EnumDeviceState.ACTIVE, stored("uuid-tablet"));
    }

    // A6
    @Test
    public void thisDeviceSuspendedIsActivatedWithThePin() {
        DeviceManager.suspendDevice(); // from the main screen
        assertTrue(DeviceManager.isSuspended());
        ActivateDeviceActivity activity = Robolectric.buildActivity(ActivateDeviceActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(AccountFacade.DEFAULT_PIN);
        // The default PIN entered just above plus OK activates this device, starts StartActivity
        // and finishes the activation screen.
        activity.findViewById(R.id.buttonOk).performClick();
        assertEquals(EnumDeviceState.ACTIVE, stored(DeviceManager.getDeviceUuid()));
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // A6
    @Test
    public void deviceDetailEditsAndMarksTheDeviceLost() {
        EvgenieDevice tablet = otherDevice("tablet", EnumDeviceState.ACTIVE);
        // The detail screen is given the device's database id in this extra, not its uuid.
        Intent detail = new Intent(app, DeviceDetailActivity.class).putExtra("com.alnomex.evgenie.EXTRA_DEVICE_ID", tablet.getId());
        DeviceDetailActivity activity = Robolectric.buildActivity(DeviceDetailActivity.class, detail).setup().get();
        View fragment = activity.getFragmentManager().findFragmentById(R.id.detailFragment).getView();
        assertEquals("tablet", ((com.rey.material.widget.EditText) fragment.findViewById(R.id.nicknameEdt)).getText().toString());
        ((com.rey.material.widget.EditText) fragment.findViewById(R.id.nicknameEdt)).setText("kitchen tablet");
        ((com.rey.material.widget.EditText) fragment.findViewById(R.id.descriptionEdt)).setText("on the fridge");
        // Saving from the menu stores nickname and description, as read back at once; the dialog
        // that follows is closed with its positive button.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals("kitchen tablet", DeviceManager.getDeviceByUuid("uuid-tablet").getNickName());
        assertEquals("on the fridge", DeviceManager.getDeviceByUuid("uuid-tablet").getDesc());
        press(AlertDialog.BUTTON_POSITIVE);

        ((com.rey.material.widget.Switch) fragment.findViewById(R.id.isLostSwitcher)).setChecked(true);
        // Turning the lost switch on asks for the password. After unlock the device is stored
        // LOST, the state label reads lost and the switch is disabled, so it cannot be turned back
        // here.
        unlock();
        assertEquals(EnumDeviceState.LOST, stored("uuid-tablet"));
        assertEquals(app.getString(R.string.manage_devices_state_lost), ((TextView) fragment.findViewById(R.id.stateTv)).getText().toString());
        assertFalse(fragment.findViewById(R.id.isLostSwitcher).isEnabled());
    }

    @Test
    public void aWrongPinChangesNoDevice() {
        otherDevice("tablet", EnumDeviceState.ACTIVE);
        ManageDeviceMaterialActivity list = Robolectric.buildActivity(ManageDeviceMaterialActivity.class).setup().get();
        card(list, "tablet").findViewById(R.id.stateBtn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        ((com.rey.material.widget.EditText) shown().findViewById(R.id.textPassword)).setText("1234");
        // A wrong PIN shows the wrong-password toast and then a dialog asking whether to reset,
        // and the tablet stays ACTIVE.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.error_wrong_pwd), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.pwd__do_you_want_to_reset), ((TextView) shown().findViewById(android.R.id.message)).getText().toString());
        assertEquals(EnumDeviceState.ACTIVE, stored("uuid-tablet"));

        DeviceManager.suspendDevice();
        ActivateDeviceActivity activate = Robolectric.buildActivity(ActivateDeviceActivity.class).setup().get();
        EditText pin = activate.findViewById(R.id.editTextPassword);
        // Typing and then clearing the field leaves OK disabled, so an empty PIN cannot be sent.
        pin.setText("1");
        pin.setText("");
        assertFalse(activate.findViewById(R.id.buttonOk).isEnabled());
        // A wrong PIN on the activation screen also leads to the reset question; this device stays
        // SUSPENDED and the screen stays open.
        pin.setText("1234");
        activate.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.pwd__do_you_want_to_reset), ((TextView) shown().findViewById(android.R.id.message)).getText().toString());
        assertEquals(EnumDeviceState.SUSPENDED, stored(DeviceManager.getDeviceUuid()));
        assertFalse(activate.isFinishing());
    }

    @Test
    public void aSuspendedDeviceChangesNoOtherAndCannotMarkItselfLost() {
        otherDevice("tablet", EnumDeviceState.ACTIVE);
        DeviceManager.suspendDevice();
        ManageDeviceMaterialActivity list = Robolectric.buildActivity(ManageDeviceMaterialActivity.class).setup().get();
        // This device appears with an empty nickname, and while it is suspended its lost controls
        // are INVISIBLE.
        assertEquals(View.INVISIBLE, card(list, "") /* this device, no nickname */.findViewById(R.id.isLostLayout).getVisibility());
        card(list, "tablet").findViewById(R.id.stateBtn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Extra idle so the toast posted after the confirmation exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // With this device suspended, confirming a change to another device only shows the
        // device-suspended toast and the tablet stays ACTIVE.
        assertEquals(app.getString(R.string.device_suspended), ShadowToast.getTextOfLatestToast());
        assertEquals(EnumDeviceState.ACTIVE, stored("uuid-tablet"));
    }
}
