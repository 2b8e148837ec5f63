/*
 * Handles a failed project list request by logging it under the FramerDiscovery tag; the instance
 * keeps the projects it had and no listener is told.
 */
package com.garvinix.android.net;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ProjectListErrorListener implements Response.ErrorListener {
    private final ProjectDiscovery discovery;

    ProjectListErrorListener(ProjectDiscovery discovery) {
        this.discovery = discovery;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("FramerDiscovery", "Could not list projects: " + error);
    }
}
