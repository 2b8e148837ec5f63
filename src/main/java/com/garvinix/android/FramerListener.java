/*
 * FramerWebViewClient, the caller shown, always passes added as true.
 */
package com.garvinix.android;

/**
 * Told by a FramerView when a page enters its history.
 */
public interface FramerListener {
    void onUrlChanged(FramerView view, String url, boolean added);
}
