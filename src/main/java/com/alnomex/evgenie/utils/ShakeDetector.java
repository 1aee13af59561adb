/*
 * Accelerometer listener that turns readings into shake counts. Each reading is scaled to units of
 * gravity, and the change in its magnitude feeds a decaying sum. When that sum passes 1.1, the
 * listener gets a running count. Readings are ignored while no listener is set.
 */
package com.alnomex.evgenie.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public final class ShakeDetector implements SensorEventListener {

    private static float threshold = 12.0f;
    private static int minInterval = 200;

    private ShakeListener listener;
    private long lastShakeTime;
    private int shakeCount;
    private long lastTimeA = 0;
    private long lastTimeB = 0;
    private long lastTimeC = 0;
    private long lastTimeD = 0;

    private float valueA = 0.0f;
    private float valueB = 0.0f;
    private float valueC = 0.0f;
    private float valueD = 0.0f;
    private float valueE = 0.0f;
    private float valueF = 0.0f;
    private float valueG = 0.0f;

    private double currentAccel = SensorManager.GRAVITY_EARTH;
    private double previousAccel = SensorManager.GRAVITY_EARTH;
    private double smoothedAccel = 0;


//     Public Methods   //////////////////////////////////////////////////////////

    public interface ShakeListener {
        void onShake(int count);
    }

    public final void setListener(ShakeListener l) {
        listener = l;
    }


//     Inherited Methods   ///////////////////////////////////////////////////////

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {

        if (listener != null) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            x = x / SensorManager.GRAVITY_EARTH;
            y = y / SensorManager.GRAVITY_EARTH;
            z = z / SensorManager.GRAVITY_EARTH;

            previousAccel = currentAccel;
            currentAccel = Math.sqrt(x * x + y * y + z * z);
            // A high-pass filter that keeps 90% of the old sum and adds the latest change in
            // magnitude. For example, a jump from 1.0 g to 2.2 g with a sum of 0 gives 1.2, which
            // passes 1.1.
            smoothedAccel = currentAccel - previousAccel + smoothedAccel * 0.9f;

            if (smoothedAccel > 1.1) {
                long currentTime = System.currentTimeMillis();
                // Triggers within 100 ms of the last counted shake are dropped, so a jolt spanning
                // several readings counts once.
                if (lastShakeTime + 100 > currentTime) {
                    return;
                }
                // A gap of more than 1500 ms starts a new series, so the listener sees 1 again.
                if (lastShakeTime + 1500 < currentTime) {
                    shakeCount = 0;
                }
                lastShakeTime = currentTime;
                shakeCount++;
                listener.onShake(shakeCount);
            }

            // Logging starts at 0.8, below the trigger, so near-misses also show up in the log.
            if (smoothedAccel >= 0.8) {
                Log.i("ShakeDetector", "mAccel : " + smoothedAccel + ", mShakeCount : " + shakeCount);
            }
        }
    }

}
