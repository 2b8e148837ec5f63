/*
 * Bound to the main looper, so messages sent from any thread, delayed or not, call setFullscreen
 * on the UI thread.
 */
package com.garvinix.android.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Applies a scheduled fullscreen change, the mode given by the message's "f" value.
 */
class HideHandler extends Handler {
    private final Viewer viewer;

    HideHandler(Viewer viewer) {
        super(Looper.getMainLooper());
        this.viewer = viewer;
    }

    @Override
    public void handleMessage(Message msg) {
        // A message without "f" reads as false.
        viewer.setFullscreen(msg.getData().getBoolean("f"));
    }
}
