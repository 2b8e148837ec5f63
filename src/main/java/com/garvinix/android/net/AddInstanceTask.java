/*
 * Stores the instance in ProjectDiscovery's map under its service name, then tells every listener.
 * A name already present is replaced, and listeners still hear an add rather than a change.
 */
package com.garvinix.android.net;

import com.garvinix.android.model.FramerInstance;

class AddInstanceTask implements Runnable {
    private final ProjectDiscovery discovery;
    private final String name;
    private final FramerInstance instance;

    AddInstanceTask(ProjectDiscovery discovery, String name, FramerInstance instance) {
        this.discovery = discovery;
        this.name = name;
        this.instance = instance;
    }

    @Override
    public void run() {
        discovery.instances.put(name, instance);
        for (InstanceListener listener : discovery.listeners)
            listener.onInstanceAdded(instance);
    }
}
