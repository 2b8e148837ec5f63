/*
 * Restores the DISAPPEARING animation on the Viewer's suggestions layout when run;
 * getLayoutTransition returns null when none is set, so that view must carry one.
 */
package com.garvinix.android.activity;

import android.animation.LayoutTransition;

/**
 * Turns the suggestions' disappearing transition back on after clearURLEdit.
 */
class ClearRunnable implements Runnable {
    private final Viewer viewer;

    ClearRunnable(Viewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void run() {
        viewer.suggestionsView.getLayoutTransition().enableTransitionType(LayoutTransition.DISAPPEARING);
    }
}
