/*
 * Implemented by DiscoveryAdapter, which answers all three alike; AddInstanceTask,
 * RemoveInstanceTask and ProjectListListener make the calls.
 */
package com.garvinix.android.net;

import com.garvinix.android.model.FramerInstance;

/**
 * Told on the main thread when a studio is found, lost, or its projects arrive.
 */
public interface InstanceListener {
    void onInstanceAdded(FramerInstance instance);

    void onInstanceRemoved(FramerInstance instance);

    void onInstanceChanged(FramerInstance instance);
}
