/*
 * Shares state with its FramerView through the view's fields: each page start may push onto
 * history and call the listener, and each finish may load the URL held in loadingUrl. The
 * noPushHistory flag lets exactly one page start skip the history push, since every start resets
 * it.
 */
package com.garvinix.android;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Fades the progress bar in and out, keeps the view's history, and after the viewport page loads
 * the pending URL.
 */
class FramerWebViewClient extends WebViewClient {
    private final FramerView view;

    FramerWebViewClient(FramerView view) {
        this.view = view;
    }

    private void fadeProgressBar(float alpha) {
        // Starts from the current alpha, so a fade that reverses mid-way does not jump.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view.progressBar, "alpha", view.progressBar.getAlpha(), alpha);
        anim.setDuration(200);
        anim.start();
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        fadeProgressBar(1.0f);

        if (!view.noPushHistory) {
            view.url = url;
            // Drops the forward history, removing from the end.
            for (int i = view.history.size() - 1; i > view.historyIndex; i--)
                view.history.remove(i);
            view.history.add(url);
            // E.g. history [a, b, c] at index 0, then loading d, gives [a, d] with index 1.
            view.historyIndex = view.history.size() - 1;
            if (view.listener != null)
                view.listener.onUrlChanged(view, url, true);
        }
        view.noPushHistory = false;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        fadeProgressBar(0.0f);

        if (!view.loadingUrl.isEmpty()) {
            String pendingUrl = view.loadingUrl;
            // Cleared before loading, so the pending page's own finish does not load it again.
            view.loadingUrl = "";
            view.noPushHistory = !view.addToHistory;
            view.addToHistory = false;
            view.webView.loadUrl(pendingUrl);
        }
    }
}
