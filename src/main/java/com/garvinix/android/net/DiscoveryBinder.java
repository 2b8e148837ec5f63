/*
 * Handed to local clients on bind so they reach the ProjectDiscovery object directly, as
 * DiscoveryServiceConnection does by casting.
 */
package com.garvinix.android.net;

import android.os.Binder;

public class DiscoveryBinder extends Binder {
    private final ProjectDiscovery service;

    DiscoveryBinder(ProjectDiscovery service) {
        this.service = service;
    }

    public ProjectDiscovery getService() {
        return service;
    }
}
