/*
 * One per instance to resolve; only success leads on to the project query, so a failed resolve
 * sets nothing on the instance and is only logged.
 */
package com.garvinix.android.net;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.garvinix.android.model.FramerInstance;

/**
 * Sets the resolved address and port on the instance and queries its projects.
 */
class ResolveListener implements NsdManager.ResolveListener {
    private final ProjectDiscovery discovery;
    private final FramerInstance instance;

    ResolveListener(ProjectDiscovery discovery, FramerInstance instance) {
        this.discovery = discovery;
        this.instance = instance;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Log.e("FramerDiscovery", "Resolve failed: " + serviceInfo + " Error code:" + errorCode);
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        instance.hostAddress = serviceInfo.getHost().getHostAddress();
        instance.port = serviceInfo.getPort();
        // Called after both fields are set, so the query sees the resolved address and port.
        discovery.queryProjects(instance);
    }
}
