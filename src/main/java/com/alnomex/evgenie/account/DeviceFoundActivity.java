/*
 * Shows a choice screen for a found device: confirming opens the animated account-authentication
 * screen and closes this one, the not-owner button only shows a toast, and typing in the email
 * field switches the not-owner button on or off.
 */
package com.alnomex.evgenie.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.content.Intent;

import com.alnomex.evgenie.app.R;

/**
 * DeviceFoundActivity.
 * 
 * 1.check device found
 * 2.check not device owner
 */
public class DeviceFoundActivity extends Activity {
	/**
	 * Kept as fields so the text watcher below can reach the button and read the field's length
	 * after onCreate returns.
	 */
	View notOwnerButton;
	EditText emailEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_found_activity);

		findViewById(R.id.buttonFound).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent().setClass(DeviceFoundActivity.this, AccountAuthenticationAnimatedActivity.class);
				startActivity(intent);
				// Finishing here keeps this screen off the back stack, so Back from the
				// authentication screen does not return to it.
				DeviceFoundActivity.this.finish();
			}
		});

		notOwnerButton = findViewById(R.id.buttonNotOwner);
		notOwnerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(DeviceFoundActivity.this, "Not implemented", Toast.LENGTH_LONG).show();
			}
		});
		
		emailEdit = (EditText) findViewById(R.id.editTextEmailNumber);
		emailEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit: clearing the last character leaves length 0 and disables
				// the button, and typing one character enables it again.
				if (emailEdit.length()<=0) {
					notOwnerButton.setEnabled(false);
				} else {
					notOwnerButton.setEnabled(true);
				}
			}
		});
	}
}
