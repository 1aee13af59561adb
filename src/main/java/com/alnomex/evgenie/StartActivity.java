/*
 * Runs the splash screen. It starts the frame animation, shows the release name, and on first run
 * stores default sync preferences. If the device is lost or suspended, it hands off to the
 * matching setup screen. Otherwise it schedules the initial config insert when it has not been
 * saved yet and opens the main view after a delay. Each block catches and logs its own exceptions,
 * so a failure in one does not stop the next.
 */
package com.alnomex.evgenie;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnomex.evgenie.account.ActivateDeviceActivity;
import com.alnomex.evgenie.account.DeviceFoundActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.mainView.MainViewMaterialActivity;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.task.BackgroundTask;

import java.util.Arrays;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartActivity extends Activity {
	
	final static Logger log = LoggerFactory.getLogger(StartActivity.class);
	
	/**
	 * Created with the activity, so runnables posted here run on the thread that created it.
	 */
	Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evgenie_start_activity);
		
		try {
			ImageView iv = (ImageView) findViewById(R.id.imageViewEvgenie);
			iv.setBackgroundResource(R.drawable.splash_screen_bg);
			// The cast needs splash_screen_bg to be an animation drawable; otherwise the outer
			// catch logs it and none of the later steps run.
			AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
			frameAnimation.start();
			
			try {
				Toast.makeText(this, "EvGenie release " + ResourceFacade.getVersionName(), Toast.LENGTH_LONG).show();
				TextView tvRelease = (TextView) findViewById(R.id.textRelease);
				tvRelease.setText("Release " + ResourceFacade.getVersionName());
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext());
				// set default values for connectivity and power, only on first execution
				if (prefs.getBoolean(EvgenieApplication.getAppContext().getResources().getString(R.string.key_pref_first_execution), true)) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext()).edit();
					HashSet<String> tempSet = new HashSet<String>(Arrays.asList(EvgenieApplication.getAppContext().getResources().getStringArray(R.array.pref_power_states_values)));
					editor.putStringSet(EvgenieApplication.getAppContext().getResources().getString(R.string.key_pref_allowed_power_for_sync), tempSet);
					tempSet = new HashSet<String>(Arrays.asList(EvgenieApplication.getAppContext().getResources().getStringArray(R.array.pref_connectivity_states_values)));
					editor.putStringSet(EvgenieApplication.getAppContext().getResources().getString(R.string.key_pref_allowed_connectivity_for_sync), tempSet);
					editor.putBoolean(EvgenieApplication.getAppContext().getResources().getString(R.string.key_pref_first_execution), false);
					editor.commit();
				}
			} catch (Exception ignored) {
				log.error(ignored.getMessage(), ignored);
			}

			// True means a setup screen replaced the splash, so no config or main-view scheduling
			// happens.
			boolean deviceSetup = routeToDeviceSetup();
			if (!deviceSetup) {
				// load initial config if it was not saved yet
				boolean done = ResourceFacade.getBooleanPreference("key_initial_config_saved");
				log.info("config saved:" + done);
				if (!done) {
					new BackgroundTask() {

						@Override
						public void run() {
							try {
								// The insert is posted to the handler, so it runs on the handler's
								// thread 500 ms later, wherever run() itself executes.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										new ConfigStore().insertInitialConfig();
									}
								}, 500);

							} catch (Exception ex) {
								log.error(ex.getMessage(), ex);
							}
						}
					}.execute();
				}

				// The main view opens after 1500 ms, or after 3000 ms when the initial config
				// still had to be inserted, which leaves room after the 500 ms insert.
				int delay = 1500;
				if (!done) {
					delay = 3000;
				}

				new BackgroundTask() {
					public void run() {
						try {
							// Called only for their side effects; the return values are discarded.
							EvgenieApplication.getInstance();
							EvgenieApplication.getVersionCode();
						} catch (Exception ex) {
							log.error(ex.getMessage(), ex);
						}
					}
				}.execute();


				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivity(new Intent()
								.setClass(StartActivity.this,
										MainViewMaterialActivity.class));
						// Finishing removes the splash, so Back from the main view does not return
						// here.
						finish();
					}
				}, delay);
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Checks lost state first and suspension only when not lost. It returns true if either holds,
	 * even when starting the setup screen threw and was only logged.
	 */
	private boolean routeToDeviceSetup() {
		boolean deviceSetup = DeviceManager.isLostState();
		if (deviceSetup) {
			// found device
			try {
				startActivity(new Intent().setClass(StartActivity.this,
						DeviceFoundActivity.class));
				finish();
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		} else {
			deviceSetup = DeviceManager.isSuspended();
			if (deviceSetup) {
				// activate
				try {
					startActivity(new Intent().setClass(StartActivity.this,
							ActivateDeviceActivity.class));
					finish();
				} catch (Exception ex) {
					log.error(ex.getMessage(), ex);
				}
			}
		}
		return deviceSetup;
	}

}
