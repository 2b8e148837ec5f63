/*
 * Removes a lost studio from ProjectDiscovery's map by service name and passes the removed object
 * itself to each listener's onInstanceRemoved.
 */
package com.garvinix.android.net;

import com.garvinix.android.model.FramerInstance;

/**
 * Listeners are told only when the name was in the map.
 */
class RemoveInstanceTask implements Runnable {
    private final ProjectDiscovery discovery;
    private final String name;

    RemoveInstanceTask(ProjectDiscovery discovery, String name) {
        this.discovery = discovery;
        this.name = name;
    }

    @Override
    public void run() {
        FramerInstance instance = discovery.instances.remove(name);
        // An unknown name, or a second loss of the same one, ends here silently.
        if (instance == null)
            return;
        for (InstanceListener listener : discovery.listeners)
            listener.onInstanceRemoved(instance);
    }
}
