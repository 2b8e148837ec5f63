/*
 * Posting instead of calling keeps map updates and listener calls on the main thread, as
 * InstanceListener promises.
 */
package com.garvinix.android.net;

import java.util.TimerTask;

/**
 * Runs on the refresh timer's thread and re-queries all instances on the main thread.
 */
class RefreshTask extends TimerTask {
    private final ProjectDiscovery discovery;

    RefreshTask(ProjectDiscovery discovery) {
        this.discovery = discovery;
    }

    @Override
    public void run() {
        discovery.mainHandler.post(discovery::queryAllInstances);
    }
}
