/*
 * Turns accelerometer readings into ShakeListener calls: start registers at UI rate with the given
 * SensorManager, each reading's magnitude in g is tested against the threshold, and stop
 * unregisters. The manager is kept only so stop can unregister, and stop before start does
 * nothing.
 */
package com.garvinix.android;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer while started and reports a firm shake: an acceleration of more
 * than 2.5 g.
 */
public class SensorController implements SensorEventListener {
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;

    private final ShakeListener listener;
    private SensorManager sensorManager;

    public SensorController(ShakeListener listener) {
        this.listener = listener;
    }

    public void start(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        sensorManager = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        // At rest gravity alone gives about 1 g; a reading of (30, 5, 9.8) m/s² is about 32.0
        // m/s², or 3.3 g, a shake. Each reading above the threshold calls again, so one long shake
        // can report several times.
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD_GRAVITY)
            listener.onShake();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
