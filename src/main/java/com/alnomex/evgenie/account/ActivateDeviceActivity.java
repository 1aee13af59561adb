/*
 * Asks for the PIN and, when it matches AccountFacade.getPinOrDefault(), updates the logged-in
 * device and moves on to StartActivity. The OK button stays disabled while the password field is
 * empty. A wrong entry shows UiHelper's password dialog instead of leaving.
 */
package com.alnomex.evgenie.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alnomex.evgenie.StartActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.utils.UiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity, die das Gerät nach Eingabe des Passworts aktiviert.
 */
public class ActivateDeviceActivity extends Activity {
    static final Logger logger = LoggerFactory.getLogger(ActivateDeviceActivity.class);
    EditText passwordInput;
    View okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activiate_device_activity);

        // The click listener reads passwordInput, which is assigned further down in onCreate and
        // so is set before any click can happen.
        okButton = findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    final String input = passwordInput.getText().toString();

                    final String pwd = AccountFacade.getPinOrDefault();
                    // Only an exact, case-sensitive match with the stored PIN or its default goes
                    // on.
                    if (input.equals(pwd)) {

                        // The device found by DeviceManager is marked active and then passed to
                        // DataAccess.deleteDevice, before StartActivity opens and this activity
                        // closes.
                        EvgenieDevice device = DeviceManager.findLoggedInDevice();
                        device.setState(EvgenieDevice.EnumDeviceState.ACTIVE);

                        DataAccess dataAccess = DataAccess.getInstance();
                        dataAccess.deleteDevice(device);

                        // everything is fine, continue with the start activity.
                        Intent la = new Intent().setClass(ActivateDeviceActivity.this, StartActivity.class);
                        ActivateDeviceActivity.this.startActivity(la);
                        ActivateDeviceActivity.this.finish();
                    }
                    else{
                        // Cancel activating the device. Tell the user that the password was wrong.
                        UiHelper.showPasswordDialog(ActivateDeviceActivity.this);
                    }


                } catch (Exception ex) {
                    // Any failure is logged and reported to the user, and the activity stays open.
                    logger.error(ex.getMessage(), ex);
                    Toast.makeText(ActivateDeviceActivity.this, "The device could not be activated.", Toast.LENGTH_LONG).show();
                }
            }
        });

        passwordInput = (EditText) this.findViewById(R.id.editTextPassword);
        passwordInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // An empty field disables OK, for example after the last character is deleted; any
                // typed character turns it back on.
                boolean buttonDisabledCondition = passwordInput.length() <= 0;

                if (buttonDisabledCondition) {
                    okButton.setEnabled(false);          // Disable OK Button
                } else {
                    okButton.setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }
}
