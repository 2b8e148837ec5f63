/*
 * A Robolectric shadow for WebView that records the last value passed to the static
 * setWebContentsDebuggingEnabled; a test turns it on through @Config(shadows).
 */
package com.norlavex.viewer;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's WebView, which also keeps whether a view turned remote debugging of its pages on. */
@Implements(WebView.class)
public class DebuggingWebView extends ShadowWebView {
    /**
     * Stays null until some view makes the call.
     */
    public static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }
}
