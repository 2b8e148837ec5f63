/*
 * Created per fade with the direction it went; both directions refresh the back buttons, but only
 * a fade-out removes the overlay.
 */
package com.garvinix.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * After the overlay's fade, hides an overlay faded out and updates the back buttons.
 */
class OverlayAnimatorListener extends AnimatorListenerAdapter {
    private final Viewer viewer;
    private final boolean visible;

    OverlayAnimatorListener(Viewer viewer, boolean visible) {
        this.viewer = viewer;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Hidden only after the fade ends, so the fade-out stays visible.
        if (!visible)
            viewer.urlOverlay.setVisibility(View.GONE);
        viewer.updateBackButtons();
    }
}
