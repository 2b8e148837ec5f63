/*
 * Built per list request with the instance asked and the base URL to resolve against; a response
 * rebuilds each project with an absolute url, stores the new list on the instance and tells every
 * listener the instance changed.
 */
package com.garvinix.android.net;

import android.util.Log;

import com.android.volley.Response;
import com.garvinix.android.model.FramerInstance;
import com.garvinix.android.model.FramerProject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Replaces the instance's projects with those listed, each url resolved against the studio's base.
 */
class ProjectListListener implements Response.Listener<ProjectDiscovery.ListProjectResponse> {
    private final ProjectDiscovery discovery;
    private final FramerInstance instance;
    private final URL base;

    ProjectListListener(ProjectDiscovery discovery, FramerInstance instance, URL base) {
        this.discovery = discovery;
        this.instance = instance;
        this.base = base;
    }

    @Override
    public void onResponse(ProjectDiscovery.ListProjectResponse response) {
        ArrayList<FramerProject> projects = new ArrayList<>();
        for (FramerProject project : response.result) {
            try {
                projects.add(new FramerProject(new URL(base, project.url).toExternalForm(), project.path, project.handle));
            } catch (MalformedURLException ex) {
                // A project whose url cannot be resolved is logged and left out; the rest are
                // kept.
                Log.wtf("FramerDiscovery", ex);
            }
        }
        // Replaced whole, so projects no longer listed disappear.
        instance.projects = projects;
        for (InstanceListener listener : discovery.listeners)
            listener.onInstanceChanged(instance);
    }
}
