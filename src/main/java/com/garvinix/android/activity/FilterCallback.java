/*
 * Refreshes the Viewer's suggestion rows each time an asynchronous filter pass completes, ignoring
 * the match count it is given.
 */
package com.garvinix.android.activity;

import android.widget.Filter;

class FilterCallback implements Filter.FilterListener {
    private final Viewer viewer;

    FilterCallback(Viewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onFilterComplete(int count) {
        viewer.refreshSuggestions();
    }
}
