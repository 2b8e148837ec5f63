/*
 * Hosts a WebView with a thin progress bar on top, and keeps the navigation state that its web and
 * chrome clients share through package-visible fields. loadUrl normalizes the address and records
 * it in loadingUrl with its history flag. It then loads an empty page whose viewport is scaled to
 * the display density. navigate moves an index through the history list and reloads the entry it
 * lands on without adding it again. A FramerListener can be attached with setListener.
 */
package com.garvinix.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FramerView extends FrameLayout {
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Visited URLs in order; historyIndex points at the entry navigate last loaded, and is -1
     * before any entry.
     */
    ArrayList<String> history = new ArrayList<>();
    int historyIndex = -1;
    boolean noPushHistory = false;
    String loadingUrl = "";
    boolean addToHistory = false;
    ProgressBar progressBar;

    String url = "";

    WebView webView;
    FramerListener listener;
    Bitmap blankBitmap;

    private Context context;
    private boolean loading = false;

    /**
     * Each constructor calls init, so every way of creating the view builds the same WebView and
     * progress bar.
     */
    public FramerView(Context context) {
        super(context);
        init(context);
    }

    public FramerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FramerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FramerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    // Adds "http://" when the URL has no scheme; input that does not match is returned unchanged
    public static String normalizeUrl(String url) {
        String trimmed = url.trim();
        Pattern p = Pattern.compile("^([^:]+://)?.+$");
        Matcher m = p.matcher(trimmed);
        if (m.matches()) {
            if (m.group(1) == null)
                url = "http://" + trimmed;
            else
                url = trimmed;
        }
        return url;

    }

    /**
     * delta is added to the current index, and a result outside the list does nothing. With three
     * entries at index 2, navigate(-1) selects entry 1 and loads it with addToHistory false, so
     * the list is not extended. A delta of 0 reloads the current entry without a toast.
     */
    public void navigate(int delta) {
        int index = historyIndex + delta;
        if (index >= 0 && index < history.size()) {
            if (delta < 0)
                Toast.makeText(context, "back", Toast.LENGTH_SHORT).show();
            else if (delta > 0)
                Toast.makeText(context, "forward", Toast.LENGTH_SHORT).show();
            historyIndex = index;
            String newUrl = history.get(historyIndex);
            loadUrl(newUrl, false);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {
        this.context = context;

        // Remote debugging of the page only in a debuggable build.
        WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // A 1x1 bitmap, fully transparent.
        blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        blankBitmap.eraseColor(Color.TRANSPARENT);

        webView = new WebView(context);
        webView.setWebViewClient(new FramerWebViewClient(this));
        webView.setWebChromeClient(new FramerChromeClient(this));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The bar is 4 dp tall; at density 2.0 that is 8 pixels, truncated by the int cast.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int)(4.0f * context.getResources().getDisplayMetrics().density));
        progressBar.setLayoutParams(params);
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar));
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        // Starts invisible; the max of 100 matches the percent scale of WebView load progress.
        progressBar.setAlpha(0.0f);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Added after the WebView, so the bar draws on top of the page in this FrameLayout.
        addView(webView);
        addView(progressBar);
    }

    public void loadUrl(String url, boolean addToHistory) {
        // Normalized before it is logged and stored, so loadingUrl carries a scheme whenever the
        // input was non-blank.
        url = normalizeUrl(url);

        Log.i("FramerView", "Loading URL " + url);

        loading = true;
        loadingUrl = url;
        this.addToHistory = addToHistory;

        // The page viewport is scaled by 1/density, so one CSS pixel maps to one device pixel. At
        // density 2.625 this gives 0.381; "#.###" keeps at most three decimals, with a point in
        // every locale.
        float framerScale = 1.0f / getResources().getDisplayMetrics().density;
        DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        String scaleStr = df.format(framerScale);

        // Loads an empty page whose viewport is scaled to the display density; the target URL is kept in loadingUrl
        noPushHistory = true;
        webView.loadUrl("data:text/html," +
            "<!DOCTYPE html><html><head>" +
            "<meta name=\"viewport\" content=\"width=device-width, height=device-height, initial-scale="+scaleStr+", maximum-scale="+scaleStr+", user-scalable=no\">" +
            "</head><body></body></html>");
    }

    public boolean isLoading() {
        return loading;
    }

    public void reload() {
        // Sets the same flag as loadUrl, so the reloaded page enters no history.
        noPushHistory = true;
        webView.reload();
    }

    public String getURL() {
        return url;
    }

    public void setListener(FramerListener listener) {
        this.listener = listener;
    }
}
