/*
 * Prepares the Robolectric process for the app's activities and offers the helpers the tests drive
 * them with. Constructing a Host sends the sticky battery broadcast and registers binders for a
 * ProjectDiscovery and a USBService that it creates. It must therefore come before any activity
 * that binds them; close() destroys both and runs the looper. The companion's helpers are static:
 * they run the main looper, play WebView callbacks and touches, and lay out, capture and read
 * screens.
 */
package com.norlavex.viewer

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.druk.dnssd.DNSSDBindable
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part under Robolectric: the system's sticky battery broadcast, and the services that
 * a bind would create, created here and handed to the binds.
 */
class Host(status: Int? = BatteryManager.BATTERY_STATUS_DISCHARGING) {
    val app = RuntimeEnvironment.getApplication()!!
    val discovery: ProjectDiscovery = Robolectric.buildService(ProjectDiscovery::class.java).create().get()
    val usb: USBService = Robolectric.buildService(USBService::class.java).create().get()

    init {
        // A null status sends nothing, leaving no sticky battery intent at all.
        status?.let { battery(it) }
        bind(ProjectDiscovery::class.java, discovery.onBind(Intent())!!)
        bind(USBService::class.java, usb.onBind(Intent())!!)
    }

    /** The system's sticky battery broadcast with this status. */
    fun battery(status: Int) {
        // Because the broadcast is sticky, receivers registered later still get it; a new call
        // replaces the status they get.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status))
    }

    /** Hands the binder to each bind of an explicit intent for the service class. */
    fun bind(service: Class<*>, binder: IBinder) {
        // A bind receives this binder when its intent names the service class, as Intent(app,
        // service) does.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, service), ComponentName(app, service), binder)
    }

    /**
     * Ends what this host started: the services (which empty their part of the process-wide
     * DataStore) and the dnssd stand-in's setting. Statics such as DataStore.current and the
     * RequestQueue outlive a test; call this in @After.
     */
    fun close() {
        // Tests set this property to announce services to the discovery; clearing it lets the next
        // test start with none.
        System.clearProperty(DNSSDBindable.SERVICES_PROPERTY)
        discovery.onDestroy()
        usb.onDestroy()
        idle()
    }

    /** Starts MainActivity as the launcher does. */
    fun startMain(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    companion object {
        /** Opens the project as a card does and starts the project screen that it asks for. */
        fun openProject(main: MainActivity, project: FramerProject): FramerViewActivity {
            main.openProject(project)
            val intent = shadowOf(main).nextStartedActivity
            return Robolectric.buildActivity(FramerViewActivity::class.java, intent).setup().get()
        }

        /**
         * Plays the WebView: the viewport page, if it was last asked for, finishes, then the project
         * page that it asks for starts and finishes, and its script answers the title query with
         * `title`. Returns the project page's url.
         */
        fun finishPage(activity: FramerViewActivity, title: String? = null): String {
            val webView = activity.mFramerView.mWebView
            val shadow = shadowOf(webView)
            // The screen first loads a data: viewport page; finishing it makes the screen load the
            // project page, which then becomes the last loaded URL.
            if (shadow.lastLoadedUrl.startsWith("data:")) shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
            val url = shadow.lastLoadedUrl
            shadow.webViewClient.onPageStarted(webView, url, null)
            shadow.webViewClient.onPageFinished(webView, url)
            // The script's result arrives as JSON: a quoted string, or null when no title is
            // given.
            shadow.lastEvaluatedJavascriptCallback.onReceiveValue(title?.let { "\"$it\"" } ?: "null")
            idle()
            return url
        }

        /** A three-finger tap: three pointers down, then one lifts. */
        fun threeFingerTap(activity: Activity) {
            val time = SystemClock.uptimeMillis()
            val properties = Array(3) { MotionEvent.PointerProperties().apply { id = it } }
            val coords = Array(3) { MotionEvent.PointerCoords().apply { x = 100f * (it + 1); y = 500f } }
            for ((action, at) in listOf(MotionEvent.ACTION_POINTER_DOWN to time, MotionEvent.ACTION_POINTER_UP to time + 100)) {
                // Pointer index 2, shifted into the action, marks the third pointer as the one
                // going down and then up. Both events carry all three pointers, at x 100, 200 and
                // 300.
                activity.dispatchTouchEvent(MotionEvent.obtain(time, at, action or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                        3, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
            }
            idle()
        }

        /**
         * Runs the main looper's due tasks; delayed ones wait until a test moves the looper's
         * clock, as LiveTabTest does with idleFor.
         */
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the main looper until the condition holds, for at most ten seconds. */
        fun waitFor(what: String, condition: () -> Boolean) {
            // The deadline is wall time because the awaited work runs on other threads. The
            // condition is checked before the deadline, so one that holds in the last round still
            // passes, and the 20 ms sleep gives those threads time between rounds.
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                idle()
                if (condition()) return
                if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
                Thread.sleep(20)
            }
        }

        /** Lays out the screen, saves a screenshot to target/<name>.png, prints and returns the texts. */
        fun show(activity: Activity, name: String): List<String> {
            val root = activity.window.decorView
            // An exact 1080 by 1920 measure gives every run the same screen size; the PNG goes
            // under the working directory, and a repeated name overwrites it.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val texts = ArrayList<String>()
            collectTexts(root, texts)
            println("$name screen (target/$name.png): $texts")
            return texts
        }

        fun collectTexts(view: View, texts: MutableList<String>) {
            // A view that is not VISIBLE hides its whole subtree. Texts come depth-first in child
            // order, so they follow the view tree, and empty texts are left out.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
            if (view is ViewGroup) (0 until view.childCount).forEach { collectTexts(view.getChildAt(it), texts) }
        }
    }
}
