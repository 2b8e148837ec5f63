/*
 * Forwards the WebView's load progress, 0 to 100, straight to the FramerView's progress bar, and
 * returns the view's blank bitmap as the default video poster.
 */
package com.garvinix.android;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class FramerChromeClient extends WebChromeClient {
    private final FramerView view;

    FramerChromeClient(FramerView view) {
        this.view = view;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        view.progressBar.setProgress(newProgress);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return view.blankBitmap;
    }
}
