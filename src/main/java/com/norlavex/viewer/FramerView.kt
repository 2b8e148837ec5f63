/*
 * Hosts a WebView and a thin progress bar, keeps a private back/forward history of visited URLs,
 * serves files from the app's files directory for requests to the "_downloaded_" host, and passes
 * page geolocation and camera/microphone requests on to the hosting activity. Every load() first
 * loads an inline data: page that sets the viewport scale from the screen density.
 * Client.onPageFinished then loads the real URL held in mPendingURL. Client.onPageStarted records
 * a URL in history unless the one-shot mNoPushHistory flag is set. When a real page finishes, its
 * title is read through JavaScript and saved as the project name in the activity's data store.
 */
package com.norlavex.viewer

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern

class FramerView : FrameLayout {
    /**
     * Bound to the main looper; it runs the delayed second injection of sInjectJS.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    internal lateinit var mContext: FramerViewActivity
    internal lateinit var mWebView: WebView
    private lateinit var mProgressBar: ProgressBar
    /**
     * A 1x1 transparent bitmap that the chrome client returns as the default video poster, so
     * video elements show no placeholder graphic.
     */
    private lateinit var mVideoPoster: Bitmap
    /**
     * Only load() sets this, and always to true; nothing here clears it.
     */
    private var mHasPage: Boolean = false
    /**
     * Visited URLs, oldest first; mHistoryIndex points at the current entry and is -1 while the
     * list is empty.
     */
    private val mHistory: ArrayList<String> = ArrayList<String>()
    private var mHistoryIndex: Int = -1
    private var mListener: Listener? = null
    /**
     * One-shot flag read and then cleared by the next onPageStarted; while true, that page start
     * adds nothing to history.
     */
    private var mNoPushHistory: Boolean = false
    /**
     * The URL waiting behind the viewport page; an empty string means nothing is pending.
     */
    private var mPendingURL: String = ""
    private var mPendingNoPushHistory: Boolean = false

    /**
     * Every constructor casts its context to FramerViewActivity, so inflating this view under any
     * other Context throws ClassCastException.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initFramerView(context as FramerViewActivity)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initFramerView(context as FramerViewActivity)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initFramerView(context as FramerViewActivity)
    }

    constructor(context: FramerViewActivity) : super(context) {
        initFramerView(context)
    }

    private fun initFramerView(context: FramerViewActivity) {
        mContext = context
        // remote debugging of the page only in a debuggable build
        WebView.setWebContentsDebuggingEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        mVideoPoster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        mVideoPoster.eraseColor(Color.TRANSPARENT)

        mWebView = WebView(context)
        mWebView.setWebViewClient(Client())
        mWebView.setWebChromeClient(WebChromeClient())
        mProgressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
        // The bar is 4 dp tall, truncated to whole pixels: a density of 2.625 gives 10.5, which
        // becomes 10 px.
        val height = (4 * context.resources.displayMetrics.density).toInt()
        mProgressBar.setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, height))
        mProgressBar.setProgressDrawable(context.resources.getDrawable(R.drawable.progress_bar))
        mProgressBar.isIndeterminate = false
        mProgressBar.setMax(100)
        // The bar starts invisible and is faded in and out by onPageStarted and onPageFinished.
        mProgressBar.alpha = 0f

        val webSettings = mWebView.settings
        webSettings.javaScriptEnabled = true
        // Plain file URLs stay blocked; local content reaches the page only through the
        // "_downloaded_" host in shouldInterceptRequest.
        webSettings.allowFileAccess = false
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        // This lets sInjectJS call play() on videos without a user tap.
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        webSettings.setGeolocationEnabled(true)
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.userAgentString += " FramerMobile/28"

        // The progress bar is added second, so it draws over the top edge of the WebView.
        addView(mWebView)
        addView(mProgressBar)
    }

    fun hasPage(): Boolean = mHasPage

    interface Listener {
        fun onFramerViewDidLoadURL(framerView: FramerView, url: String, success: Boolean)
    }

    /**
     * A load takes two steps: the viewport page loads now, and onPageFinished loads the real URL
     * from mPendingURL. The noPushHistory argument applies only to that second page.
     */
    fun load(url_: String, noPushHistory: Boolean) {
        val url = maybePrependHttp(url_)

        Log.i(TAG, "Loading URL " + url);

        mHasPage = true
        mPendingURL = url
        mPendingNoPushHistory = noPushHistory

        // Locale.US forces a dot as the decimal separator inside the meta tag. A density of 3
        // gives "0.333", and a density of 2 gives "0.5".
        val df = DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        val scale = df.format(1 / resources.displayMetrics.density)
        // Keeps the data: viewport page out of history.
        mNoPushHistory = true
        mWebView.loadUrl("data:text/html,<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, height=device-height, initial-scale="+scale+", maximum-scale="+scale+", user-scalable=no\"></head><body></body></html>")
    }

    private inner class WebChromeClient: android.webkit.WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // Progress runs from 0 to 100, which matches setMax(100).
            mProgressBar.setProgress(newProgress)
        }

        override fun getDefaultVideoPoster(): Bitmap? {
            return mVideoPoster
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            Log.i(TAG, consoleMessage.message())
            return true
        }

        /**
         * Location is allowed and remembered only when both location permissions are already
         * granted. Otherwise the origin and callback are stored on the activity, and the page gets
         * its answer only when the activity answers that callback after the GEO_REQUEST result
         * arrives.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            Log.i(TAG, "geo permission request");

            val toCheck = arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            );
            val missing = ArrayList<String>()
            for (permission in toCheck) {
                if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission)
                }
            }
            if (missing.isEmpty()) {
                callback.invoke(origin, true, true);
            } else {
                mContext.mGeolocationOrigin = origin
                mContext.mGeolocationCallback = callback
                ActivityCompat.requestPermissions(mContext, missing.toTypedArray(), GEO_REQUEST);
            }
        }

        /**
         * The same three device permissions are checked whatever the page asked for. When all
         * three are granted, exactly the requested resources are granted. Otherwise the request
         * stays pending on the activity under CAMERA_REQUEST.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            Log.i(TAG, "permission request: " + request.getResources().joinToString(", "));

            val toCheck = arrayOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.CAMERA
            );
            val missing = ArrayList<String>()
            for (permission in toCheck) {
                if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission)
                }
            }
            if (missing.isEmpty()) {
                request.grant(request.getResources());
            } else {
                mContext.mPermissionRequest = request
                ActivityCompat.requestPermissions(mContext, missing.toTypedArray(), CAMERA_REQUEST);
            }
        }
    }

    inner class Client : WebViewClient() {
        /**
         * Per-load state: onPageStarted resets both fields, onReceivedError and onPageFinished set
         * them, and shouldOverrideUrlLoading reads loadingFinished.
         */
        private var loadingFinished: Boolean = false
        private var success: Boolean = false
        var url: String = ""
            private set

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url
            // The URL path is mapped under filesDir: "/proj/index.html" on this host becomes
            // filesDir/proj/index.html.
            if (url.host == "_downloaded_") {
                val path = request.url.path
                // The MIME type comes from the extension only; any unlisted extension is served as
                // text/html.
                var mimeType: String = when {
                    path.endsWith(".html") -> "text/html"
                    path.endsWith(".css") -> "text/css"
                    path.endsWith(".jpg") -> "image/jpg"
                    path.endsWith(".png") -> "image/png"
                    path.endsWith(".webp") -> "image/webp"
                    path.endsWith(".xml") -> "application/xml"
                    path.endsWith(".js") -> "application/javascript"
                    path.endsWith(".json") -> "application/json"
                    else -> "text/html"
                }

                val baseDir = mContext.filesDir.canonicalFile
                var file = File(baseDir, path).canonicalFile
                // Canonical paths resolve ".." and symlinks, so "/../shared_prefs/x" lands outside
                // filesDir and gets a 404. The separator suffix stops a sibling directory such as
                // "filesX" from matching the "files" prefix.
                if (file != baseDir && !file.path.startsWith(baseDir.path + File.separator)) {
                    val notFound = "404".toByteArray().inputStream()
                    return WebResourceResponse("text/html", "UTF8", 404, "Not Found", null, notFound)
                }
                // A directory is served as its index.html, and the MIME type is forced to
                // text/html whatever the path ended with.
                if (file.isDirectory) {
                    file = File(file, "index.html")
                    mimeType = "text/html"
                }
                // A missing or unreadable file, or one that fails to open, falls through to the
                // plain 404 below.
                if (file.exists() && file.canRead()) {
                    try {
                        val body = FileInputStream(file)
                        return WebResourceResponse(mimeType, "UTF8", 200, "Ok", null, body)
                    } catch (ex: Exception) {
                        Log.w(TAG, "unable to access: " + file)
                    }
                }
                val body = "404".toByteArray().inputStream()
                return WebResourceResponse("text/html", "UTF8", 404, "Not Found", null, body)
            }
            // Requests to any other host get WebView's default handling.
            return super.shouldInterceptRequest(view, request)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            success = true
            loadingFinished = false

            // The fade starts from the current alpha, so a fade-out that is still running reverses
            // smoothly instead of jumping.
            val anim = ObjectAnimator.ofFloat(mProgressBar, "alpha", mProgressBar.alpha, 1.0f);
            anim.duration = 200
            anim.start()

            // A new page drops the forward entries before it is appended. For example, history
            // [A,B,C] at index 0 becomes [A,D] at index 1 when D starts. The url property changes
            // only when an entry is pushed.
            if (!mNoPushHistory) {
                this.url = url
                // drop the forward history, removing from the end
                for (i in mHistory.size - 1 downTo mHistoryIndex + 1) {
                    mHistory.removeAt(i)
                }
                mHistory.add(url)
                mHistoryIndex = mHistory.size - 1
            }
            mNoPushHistory = false
        }

        override fun onPageFinished(view: WebView, url: String) {
            loadingFinished = true

            val anim = ObjectAnimator.ofFloat(mProgressBar, "alpha", mProgressBar.alpha, 0.0f);
            anim.duration = 200
            anim.start()

            // The listener fires on every finish, including the data: viewport page, and gets
            // success=false if onReceivedError ran during this load.
            mListener?.onFramerViewDidLoadURL(this@FramerView, url, success)

            // force video preloading now and once more after a delay
            view.evaluateJavascript(sInjectJS, null)
            // The second run 5 s later reaches videos added after load. It runs on whatever page
            // is showing by then and is never cancelled.
            mHandler.postDelayed({ mWebView.evaluateJavascript(sInjectJS, null) }, 5000)

            // The first finish after load() belongs to the viewport page. Clearing mPendingURL
            // here means the next finish takes the title path below.
            if (!mPendingURL.isEmpty()) {
                val url = mPendingURL
                mPendingURL = ""
                mNoPushHistory = mPendingNoPushHistory
                mPendingNoPushHistory = false
                mWebView.loadUrl(url)
                // the viewport page is no project page: its title is not asked
                return
            }

            // evaluateJavascript returns a JSON value, so a string title arrives wrapped in quotes
            // and a JavaScript null arrives as the text "null".
            mWebView.evaluateJavascript("window.FramerStudioInfo ? window.FramerStudioInfo.documentTitle : null", object : ValueCallback<String>{
                override fun onReceiveValue(title: String?) {
                    val activity = mContext
                    var name: String? = title
                    // The activity's opened project is used when there is one; otherwise a new
                    // project is built from this URL and the raw title.
                    var project = activity.mOpenedProject
                    if (project == null) {
                        project = FramerProject(url, name ?: "")
                    }
                    if (project.isWebProject()) {
                        name = "Framer Web project"
                    }

                    // "null" is checked as text because that is how the JavaScript null arrives.
                    // In that case the WebView's own page title is used instead.
                    if (name == null || name.isBlank() || name == "null") {
                        name = mWebView.title
                    }
                    if (name == null || name.isBlank()) {
                        name = project.name
                    } else {
                        // using title as name
                        name = name.trim('"', '\'', ' ', '\r', '\n', '\t')
                        if (name.endsWith(".framer")) {
                            name = name.substring(0, name.length - ".framer".length)
                        }
                        if (name.isBlank()) {
                            name = project.name
                        }
                        // Fullscreen is entered whenever some title was found, even if trimming
                        // left it blank and the project name took its place.
                        activity.goFullscreen()
                    }
                    project.name = name
                    activity.mDataStore.justOpenedProject(activity, project)
                }
            })
        }

        /**
         * A navigation that starts before the page finished counts as a redirect. For example,
         * [A,B] at index 1 where B redirects to C becomes [A] at index 0, and onPageStarted then
         * makes it [A,C]. Returning false lets the WebView load the URL itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // a redirect before the page finished replaces the redirecting entry
            if (!loadingFinished && mHistoryIndex >= 0) {
                mHistory.removeAt(mHistoryIndex)
                mHistoryIndex -= 1
            }
            return false // continue loading
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            // Setting loadingFinished also stops later navigations from this failed page from
            // being treated as redirects.
            success = false
            loadingFinished = true
        }
    }

    /**
     * steps is relative to the current entry, and a target outside the list is ignored. With 3
     * entries at index 2, steps -1 moves to index 1. The revisit goes through the viewport page
     * again without pushing history, and steps 0 reloads the current entry with no toast.
     */
    fun backOrForward(steps: Int) {
        val index = mHistoryIndex + steps
        if (index < 0 || index >= mHistory.size) {
            return;
        }
        if (steps < 0) {
            Toast.makeText(mContext, "back" , Toast.LENGTH_SHORT).show()
        } else if (steps > 0) {
            Toast.makeText(mContext, "forward" , Toast.LENGTH_SHORT).show()
        }
        mHistoryIndex = index
        val url = mHistory[mHistoryIndex]
        load(url, true)
    }

    fun setListener(listener: Listener) {
        mListener = listener
    }

    /**
     * The history stays unchanged, and this path skips the viewport page.
     */
    fun reload() {
        mNoPushHistory = true
        mWebView.reload()
    }

    companion object {
        fun maybePrependHttp(url: String): String {
            // trim spaces and control characters from both ends
            val trimmed = url.trim { it <= ' ' }
            val pattern = Pattern.compile("^([^:]+://)?.+\$");
            val matcher = pattern.matcher(trimmed)
            // Empty or whitespace-only input fails the match and is returned untrimmed.
            if (!matcher.matches()) {
                return url;
            }
            return if (matcher.group(1) == null) "http://" + trimmed else trimmed
        }

        /**
         * Each video without autoplay is started and then paused at its first 'playing' event,
         * which makes the browser begin fetching it. The same pass repeats inside every iframe's
         * document.
         */
        internal val sInjectJS =  """(function() {
      var forcePreloadVideo = function(video) {
            if (!video.autoplay) {
                  var f = function() {
                        video.pause();
                        video.removeEventListener('playing', f);
                  };

                  video.addEventListener('playing', f);
                  video.play();
            }
      };
      var forcePreloadDocument = function(doc) {
            var videos = doc.getElementsByTagName('video');
            for (var i = 0; i < videos.length; i++) {
                  forcePreloadVideo(videos[i]);
            }

            var iframes = doc.getElementsByTagName('iframe');
            for (var i = 0; i < iframes.length; i++) {
                  forcePreloadDocument(iframes[i].contentDocument);
            }
      };

forcePreloadDocument(document);
})();"""
    }
}
