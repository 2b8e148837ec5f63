/*
 * Called by SensorController once per accelerometer reading above 2.5 g.
 */
package com.garvinix.android;

public interface ShakeListener {
    void onShake();
}
