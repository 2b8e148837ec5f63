/*
 * Robolectric tests that drive the Viewer end to end: URL entry through the viewport page, saved
 * suggestions, shake and three-finger gestures under their preferences, and studio discovery on
 * loopback. Each test gets a fresh ProjectDiscovery and Host, starts the Viewer through start so
 * its bind receives that service, and plays the WebView's and the network's parts by hand with
 * pageLoads and findAndResolve. close restores the locale and destroys the service after every
 * test.
 */
package com.garvinix.android.activity

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.TextView
import com.garvinix.android.model.FramerInstance
import com.garvinix.android.net.InstanceListener
import com.garvinix.android.net.ProjectDiscovery
import com.google.gson.Gson
import com.norlavex.viewer.DebuggingWebView
import com.norlavex.viewer.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import studio.StudioServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Built by Robolectric rather than bound, so tests can call its NSD callbacks and onDestroy
     * directly.
     */
    private val discovery = Robolectric.buildService(ProjectDiscovery::class.java).create().get()
    private val host = Host()
    /**
     * Saved so a test that changes the default locale cannot leak it into the next.
     */
    private val locale = Locale.getDefault()

    @After
    fun close() {
        Locale.setDefault(locale)
        discovery.onDestroy()
        host.close()
    }

    /** Starts the Viewer by its explicit intent; its bind gets the ProjectDiscovery, as the host would create it. */
    private fun start(): Viewer {
        // Registered before setup runs the activity's lifecycle, whose bind needs the service.
        host.bind(ProjectDiscovery::class.java, discovery.onBind(Intent()))
        val viewer = Robolectric.buildActivity(Viewer::class.java, Intent(app, Viewer::class.java)).setup().get()
        // Idles so work posted during startup has run before the test looks.
        Host.idle()
        return viewer
    }

    /**
     * Assumes the WebView is the framer's first child.
     */
    private val Viewer.web get() = framer.getChildAt(0) as WebView
    private val Viewer.loaded get() = shadowOf(web).lastLoadedUrl

    /** Plays the WebView's part: the last page loaded starts and finishes. */
    private fun Viewer.pageLoads() {
        val client = shadowOf(web).webViewClient
        // The same URL starts and finishes; a finish may load a pending URL, so loaded can name
        // the next page afterwards.
        client.onPageStarted(web, loaded, null)
        client.onPageFinished(web, loaded)
    }

    private fun Viewer.go(text: String) {
        urlEdit.setText(text)
        urlEdit.onEditorAction(EditorInfo.IME_ACTION_GO)
        Host.idle()
    }

    private fun Viewer.open(url: String) {
        go(url)
        // Twice: first the viewport page, whose finish loads the real URL, then that URL itself.
        pageLoads()
        pageLoads()
        // Long enough for the overlay fade to end and hide it, as the first test checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /**
     * Parses the saved "suggestions" preference into its list, newest first.
     */
    private fun suggestions() = Gson().fromJson(prefs.getString("suggestions", null), SuggestionsJsonHolder::class.java).suggestions

    @Test
    @Config(qualifiers = "hdpi", shadows = [DebuggingWebView::class])
    fun submittedUrlLoadsAfterViewportPageHidesOverlayAndBackShowsIt() {
        // German formatting uses a decimal comma, which the scale check below must not pick up.
        Locale.setDefault(Locale.GERMANY)
        val viewer = start()
        assertEquals(false, DebuggingWebView.debugging)
        // Without no_welcome set, starting the Viewer launches Nux.
        assertEquals(Nux::class.java.name, shadowOf(viewer).nextStartedActivity.component!!.className)

        viewer.go("  ")
        assertNull(viewer.loaded)
        assertTrue(viewer.overlayVisible)

        viewer.go("studio.test/a")
        // scaled to 1 / 1.5 with a decimal point in any locale
        assertTrue(viewer.loaded.startsWith("data:text/html,") && viewer.loaded.contains("initial-scale=0.667,"))
        viewer.pageLoads()
        assertEquals("http://studio.test/a", viewer.loaded)
        viewer.pageLoads()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.GONE, viewer.urlOverlay.visibility)
        assertEquals(listOf("studio.test/a"), suggestions())

        // Back shows the overlay again, with the current URL minus its scheme in the edit field.
        viewer.onBackPressed()
        assertEquals(View.VISIBLE, viewer.urlOverlay.visibility)
        assertEquals("studio.test/a", viewer.urlEdit.text.toString())
    }

    @Test
    fun suggestionSurvivesRestartShowsAsRowAndItsTapLoadsIt() {
        prefs.edit().putBoolean("no_welcome", true).commit()
        // The first Viewer saves both visits; the second start reads them back from preferences.
        start().apply { open("studio.test/a"); open("studio.test") }

        val viewer = start()
        assertNull(shadowOf(viewer).nextStartedActivity)
        // the exact match is left out, so the one row is the longer suggestion
        viewer.urlEdit.setText("studio.test")
        // Filtering runs asynchronously, so the test waits for rows instead of checking at once.
        Host.waitFor("a suggestion row") { viewer.suggestionsView.childCount == 1 }
        val row = viewer.suggestionsView.getChildAt(0) as TextView
        assertEquals("studio.test/a", row.text.toString())
        row.performClick()
        viewer.pageLoads()
        assertEquals("http://studio.test/a", viewer.loaded)

        // a suggestion used again moves first: each row is tagged with the suggestion it shows
        viewer.urlEdit.setText("studio.t")
        Host.waitFor("two rows") { viewer.suggestionsView.childCount == 2 }
        viewer.onUrlChanged(viewer.framer, "http://studio.test/a", true)
        // Changing the text refilters, which rebuilds the rows in the new order.
        viewer.urlEdit.setText("studio.te")
        Host.waitFor("the new order") { (viewer.suggestionsView.getChildAt(0) as TextView).text.toString() == "studio.test/a" }
        assertEquals(listOf("studio.test/a", "studio.test"), (0 until 2).map { viewer.suggestionsView.getChildAt(it).tag })
    }

    private fun touch(viewer: Viewer, action: Int, n: Int, x: Float, y: Float) {
        // Pointer ids 0 to n-1, each finger 50 px right of the one before, all at the same y.
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { this.x = x + 50 * it; this.y = y } }
        // Times 0 and 100 ms, unit precision, and zero for meta state, buttons, device, edges,
        // source and flags.
        viewer.dispatchTouchEvent(MotionEvent.obtain(0, 100, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun tap(viewer: Viewer, x: Float, y: Float) {
        touch(viewer, MotionEvent.ACTION_DOWN, 1, x, y)
        touch(viewer, MotionEvent.ACTION_UP, 1, x, y)
        Host.idle()
    }

    @Test
    fun shakeShowsOverlayAndThreeFingerTapReloadsWhilePrefsOnTapOutsideBarHides() {
        prefs.edit().putBoolean("no_welcome", true).commit()
        val sensors = app.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val viewer = start()
        Host.show(viewer, "viewer-gestures")
        viewer.open("studio.test/a")
        // 30, 5 and 9.8 m/s² give about 32 m/s², roughly 3.3 g, above the 2.5 g threshold.
        val shake = { shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(30f, 5f, 9.8f)).build()) }
        // Fingers go down one by one and the third lifts; the index shifted into each action names
        // the pointer that changed.
        val tap3 = {
            touch(viewer, MotionEvent.ACTION_DOWN, 1, 300f, 1500f)
            touch(viewer, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 300f, 1500f)
            touch(viewer, MotionEvent.ACTION_POINTER_DOWN or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3, 300f, 1500f)
            touch(viewer, MotionEvent.ACTION_POINTER_UP or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3, 300f, 1500f)
        }

        // With both gestures off, neither the shake nor the tap may act.
        prefs.edit().putBoolean("gesture_ctrl_shake", false).putBoolean("gesture_refresh_tap3", false).commit()
        shake()
        tap3()
        assertFalse(viewer.overlayVisible)
        assertEquals(0, shadowOf(viewer.web).reloadInvocations)

        prefs.edit().putBoolean("gesture_ctrl_shake", true).putBoolean("gesture_refresh_tap3", true).commit()
        shake()
        assertTrue(viewer.overlayVisible)
        tap3()
        assertEquals(1, shadowOf(viewer.web).reloadInvocations)

        val bar = IntArray(2).also { viewer.urlBar.getLocationOnScreen(it) }
        // The point comes from the bar's on-screen location, 20 px below its top at mid-width, so
        // it lands inside for any layout.
        tap(viewer, bar[0] + viewer.urlBar.width / 2f, bar[1] + 20f)
        assertTrue(viewer.overlayVisible)
        tap(viewer, 540f, 1800f)
        assertFalse(viewer.overlayVisible)
    }

    @Test
    fun suggestionsNewestFirstCappedCaseInsensitiveReplaceAndPrefDefaults() {
        val viewer = start()
        // The defaults passed are the opposite of the expected values, so these pass only if the
        // Viewer stored the preference defaults.
        assertTrue(prefs.getBoolean("gesture_ctrl_shake", false))
        assertTrue(prefs.getBoolean("gesture_refresh_tap3", false))
        assertFalse(prefs.getBoolean("no_welcome", true))

        for (i in 1..60) viewer.onUrlChanged(viewer.framer, "http://s.test/$i", true)
        // Differs from s.test/55 only in case.
        viewer.onUrlChanged(viewer.framer, "http://S.test/55", true)
        val saved = suggestions()
        // Trace: the 60 URLs are kept without scheme, newest first; the case variant replaces
        // s.test/55 and moves to the front, and entries past the cap are dropped, leaving 49 that
        // end at s.test/12.
        assertEquals(49, saved.size)
        assertEquals(listOf("S.test/55", "s.test/60", "s.test/59"), saved.take(3))
        assertEquals("s.test/12", saved.last())
        assertEquals(1, saved.count { it.equals("s.test/55", true) })
    }

    /**
     * Port 0 leaves the info without host or port, as a found service; a port also sets the
     * loopback host, as after resolve.
     */
    private fun service(name: String, port: Int = 0) = NsdServiceInfo().apply {
        serviceName = name
        serviceType = "_framerstudio._tcp."
        if (port != 0) {
            host = InetAddress.getLoopbackAddress()
            this.port = port
        }
    }

    /** Plays the network's part: the studio is found and resolved to the port on loopback. */
    private fun findAndResolve(name: String, port: Int) {
        discovery.onServiceFound(service(name))
        Host.idle()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // Answers through the resolve listeners ProjectDiscovery gave the NSD shadow for this
        // service; the !! fails the test if none were given.
        nsd.getResolveListeners(service(name))!!.forEach { it.onServiceResolved(service(name, port)) }
    }

    @Test
    fun studioFoundOnLoopbackListsItsProjectsTapLoadsOneAndLostLeaves() {
        prefs.edit().putBoolean("no_welcome", true).commit()
        val folder = Files.createTempDirectory("studio").toFile()
        File(folder, "Demo").mkdirs()
        val studio = StudioServer(0, folder).apply { start() }
        // A port opened and closed at once, so nothing listens and the list request to it fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        val viewer = start()
        try {
            // Down fails its list request yet stays listed, with no project rows.
            findAndResolve("Down", closedPort)
            findAndResolve("Studio", studio.port)
            // Three rows: Down, Studio, and Studio's one project Demo, from the Demo folder.
            Host.waitFor("the projects") { viewer.discoveryList.adapter!!.itemCount == 3 }
            Host.waitFor("the failed list") { ShadowLog.getLogsForTag("FramerDiscovery").any { it.msg.startsWith("Could not list") } }
            assertEquals(listOf("Down", "Studio", "Demo"), Host.show(viewer, "viewer-discovery"))

            // Row 2 is Demo; its click selects it, and the loaded URL is the resolved loopback
            // address plus Demo/.
            viewer.discoveryList.getChildAt(2).performClick()
            viewer.pageLoads()
            assertEquals("http://127.0.0.1:${studio.port}/Demo/", viewer.loaded)

            discovery.onServiceLost(service("Studio"))
            Host.idle()
            // Studio and its project go; only Down's row is left.
            assertEquals(1, viewer.discoveryList.adapter!!.itemCount)
        } finally {
            studio.stop()
        }
    }

    @Test
    fun instancesKeyedByServiceNameAndRemovalTellsListeners() {
        val removed = ArrayList<String>()
        discovery.addListener(object : InstanceListener {
            override fun onInstanceAdded(instance: FramerInstance) {}
            override fun onInstanceChanged(instance: FramerInstance) {}
            override fun onInstanceRemoved(instance: FramerInstance) { removed.add(instance.name) }
        })
        // A found twice stays a single entry, keyed by service name.
        listOf("A", "B", "A").forEach { discovery.onServiceFound(service(it)) }
        // C was never found, so its loss reaches no listener; only A's removal is recorded.
        discovery.onServiceLost(service("C"))
        discovery.onServiceLost(service("A"))
        Host.idle()
        assertEquals(listOf("A"), removed)
        assertEquals(listOf("B"), discovery.getInstances().map { it.name })
    }
}
