/*
 * A started service that listens to the accelerometer for ten seconds and, on the first shake at
 * or above the level chosen in preferences, shows ShakeAlertWindow if the screen is on. It then
 * stops itself. startShakeService starts it only when the preference is not the disabled value.
 * onStartCommand registers the detector and starts a one-shot timer only when no timer exists. The
 * timer, stopService and onDestroy all go through cancelTimer, which cancels the timer and
 * unregisters the sensor listener.
 */
package com.alnomex.evgenie;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.ShakeDetector;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShakeService extends Service
{
	private final static Logger logger = LoggerFactory.getLogger(ShakeService.class);
	/**
	 * These are read when the class loads, so the application context must already exist before
	 * ShakeService is first touched.
	 */
	private static final String disabledLevel = EvgenieApplication.getAppContext().getString(R.string.shake_level_value_disabled);
	private static final String lowLevel = EvgenieApplication.getAppContext().getString(R.string.shake_level_value_low);
	private static final String mediumLevel = EvgenieApplication.getAppContext().getString(R.string.shake_level_value_medium);
	private static final String highLevel = EvgenieApplication.getAppContext().getString(R.string.shake_level_value_high);

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private ShakeDetector shakeDetector;
	private Timer timer;
	private boolean alertShown;
	
	private boolean listening = false;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * alertShown limits each listening period to one alert. Synchronized guards it against shake
	 * callbacks arriving close together. The service is asked to stop whether or not an alert was
	 * shown.
	 */
	private final synchronized void onShake()
	{
		try{
		if( !alertShown )
		{
			alertShown = true;
			
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			boolean isScreenOn = false;
			// isInteractive exists from API 21; older devices use isScreenOn.
			if (Build.VERSION.SDK_INT >= 21) {
				isScreenOn = powerManager.isInteractive();
			} else {
				isScreenOn = powerManager.isScreenOn();
			}
			if( isScreenOn )
				startService(new Intent(ShakeService.this, ShakeAlertWindow.class));
		}
		
		stopShakeService();
		}
		catch( Exception ex )
		{
			logger.error(ex.getMessage(), ex);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// While a timer is running, repeated starts neither register again nor reset the
		// ten-second timeout.
		if( this.timer == null )
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext());

			String shakeLvl = pref.getString(EvgenieApplication.getAppContext().getResources().getString(R.string.key_pref_shake_start_evgenie_level), disabledLevel);
			boolean shakeEnabled = !shakeLvl.equals(disabledLevel);
			
			if( shakeEnabled )
			{
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				shakeDetector = new ShakeDetector();
				
				final int minLevel;
				// A higher sensitivity accepts a weaker shake: low needs level 4, medium 3 and
				// high 2. Any unrecognised value falls back to 3.
				if( lowLevel.equals(shakeLvl) ) minLevel = 4;
				else if( mediumLevel.equals(shakeLvl) ) minLevel = 3;
				else if( highLevel.equals(shakeLvl) ) minLevel = 2;
				else minLevel = 3;//Catch all
				
				getResources().getString(R.string.key_pref_shake_start_evgenie_level);
				
				shakeDetector.setListener(new ShakeDetector.ShakeListener()
				{
					@Override
					public final void onShake(int level)
					{
						if( level >= minLevel )
							ShakeService.this.onShake();
					}
				});
			}
			
			// The listening flag prevents registering the same detector twice.
			if( shakeEnabled && !listening )
			{
				sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
				listening = true;
			}

			Toast.makeText(ShakeService.this, getString(R.string.shake_within_X_seconds_to_open_evgenie, 10), Toast.LENGTH_LONG).show();
			this.alertShown = false;
			
			this.timer = new Timer();

			TimerTask timeoutTask = new TimerTask()
			{
				@Override
				public final void run()
				{
					// Runs on the timer's thread. The later onDestroy call to cancelTimer then
					// finds timer null and does nothing.
					cancelTimer();
					
					stopShakeService();
				}
			};
			
			// 10000 ms matches the 10 seconds shown in the toast.
			this.timer.schedule(timeoutTask, 10000L);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private synchronized void stopListening()
	{
		try
		{
			if( listening )
			{
				sensorManager.unregisterListener(shakeDetector);
				listening = false;
				
				sensorManager = null;
				accelerometer = null;
				shakeDetector.setListener(null);
				shakeDetector = null;
			}
		}
		catch(Exception ex)
		{
			logger.error(ex.getMessage(), ex);
		}
	}
	
	private void cancelTimer()
	{
		try
		{
			if( timer != null )
			{
				timer.cancel();
				// The sensor listener is released only when a timer existed, which onStartCommand
				// guarantees whenever listening was turned on.
				stopListening();
			}
			
			timer = null;
		}
		catch(Exception ex)
		{
			logger.error(ex.getMessage());
		}
	}
	
	@Override
	public boolean stopService(Intent name)
	{
		// Covers stops requested through this service's own context. stopShakeService uses the
		// application context instead, so there onDestroy does the cleanup.
		cancelTimer();
		return super.stopService(name);
	}

	@Override
	public void onDestroy()
	{
		cancelTimer();
		
		super.onDestroy();
	}
	
	/**
	 * Reads the same preference as onStartCommand, so the service is never started while shaking
	 * is disabled.
	 */
	public static void startShakeService()
	{
		try{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext());

		String shakeLvl = pref.getString(EvgenieApplication.getAppContext().getResources().getString(R.string.key_pref_shake_start_evgenie_level), disabledLevel);
		boolean shake = !shakeLvl.equals(disabledLevel);
		
		if( shake )
			EvgenieApplication.getAppContext().startService(new Intent(EvgenieApplication.getAppContext(), ShakeService.class));
		}
		catch(Exception ex) {logger.error(ex.getMessage(), ex);}
	}
	
	private static void stopShakeService()
	{
		EvgenieApplication.getAppContext().stopService(new Intent(EvgenieApplication.getAppContext(), ShakeService.class));
	}
	
}
