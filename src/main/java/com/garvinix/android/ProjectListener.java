/*
 * Notified with the FramerProject chosen from a list of found projects.
 */
package com.garvinix.android;

import com.garvinix.android.model.FramerProject;

public interface ProjectListener {
    void onProjectSelected(FramerProject project);
}
