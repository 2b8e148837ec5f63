/*
 * Tests the Live tab against a StudioServer that serves a temp folder holding the projects alpha
 * and beta. The network path announces the server through the DNSSDBindable.SERVICES_PROPERTY
 * system property. The USB path starts USBService with the server's port. Both fill
 * DataStore.current's instances, which the tests read directly. The store is process-wide, so
 * tearDown stops the server, closes every host made through host(), and clears the store's
 * listeners and current instance.
 */
package com.norlavex.viewer

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import com.github.druk.dnssd.DNSSDBindable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import studio.StudioServer
import java.io.File
import java.time.Duration

/** The Live tab against the studio stand-in: its network and USB paths, the project grid, and their rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveTabTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Started in setUp, because the rule's folder exists only once the rule has run.
     */
    lateinit var studio: StudioServer
    val hosts = ArrayList<Host>()
    val store = DataStore.current

    @Before fun setUp() {
        // Both projects exist before any listing is asked for.
        project("alpha"); project("beta")
        studio = StudioServer(0, folder.root).apply { start() }
    }

    @After fun tearDown() {
        studio.stop()
        hosts.forEach { it.close() }
        store.mListeners.clear()
        store.currentInstance = null
    }

    /** A project folder with a preview image; ".unsaved" marks it unsaved. */
    fun project(name: String, unsaved: Boolean = false) {
        // Only framer/preview.png is written, as a one-pixel PNG; the marker file sits in the
        // project folder itself.
        val dir = File(folder.root, "$name/framer").apply { mkdirs() }
        File(dir, "preview.png").outputStream().use { Bitmap.createBitmap(intArrayOf(0xFF3366CC.toInt()), 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (unsaved) File(dir.parentFile, ".unsaved").createNewFile()
    }

    fun host(status: Int? = BatteryManager.BATTERY_STATUS_DISCHARGING) = Host(status).also { hosts.add(it) }

    /**
     * The first instance with exactly this name, or null.
     */
    fun instance(name: String) = store.instances.firstOrNull { it.name == name }

    /**
     * Starts the app, then announces the stand-in on the network (on a device the bind creates the
     * discovery service, so nothing is found before it connects), and waits for its listing.
     */
    fun network(): Pair<Host, MainActivity> {
        val host = host()
        val main = host.startMain()
        // Set only after MainActivity has started; the value has the form name@host:port.
        System.setProperty(DNSSDBindable.SERVICES_PROPERTY, "Studio@127.0.0.1:${studio.port}")
        Host.waitFor("the network listing") { instance("Studio")?.projects?.size == 2 }
        return host to main
    }

    /**
     * The framerVersion extra gives the USB instance the name "Studio (Beta)", as the waits below
     * show.
     */
    fun usbStart(host: Host) = host.usb.onStartCommand(Intent(host.app, USBService::class.java)
            .putExtra("name", "Studio").putExtra("port", studio.port).putExtra("framerVersion", "beta/1"), 0, 1)

    /** The studio leaves the network and is found again, which lists its projects anew. */
    fun findAgain(host: Host) {
        // Clearing the property loses the studio, which discovery keeps in mRecentlyLost; setting
        // it again finds the studio and takes the name out. Each step is awaited before the next.
        System.clearProperty(DNSSDBindable.SERVICES_PROPERTY)
        Host.waitFor("the loss") { "Studio" in host.discovery.mRecentlyLost }
        System.setProperty(DNSSDBindable.SERVICES_PROPERTY, "Studio@127.0.0.1:${studio.port}")
        Host.waitFor("the find") { "Studio" !in host.discovery.mRecentlyLost }
    }

    /**
     * Clicks the first laid-out row whose visible texts hold exactly this text, so "Studio" does
     * not match "Studio (Beta)"; it throws if no row matches.
     */
    fun click(list: RecyclerView, text: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { ArrayList<String>().apply { Host.collectTexts(it, this) }.contains(text) }.performClick().also { Host.idle() }

    /**
     * Only the children laid out now, not every adapter item.
     */
    fun cards(main: MainActivity) = main.findViewById<RecyclerView>(R.id.list_view).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) } }

    @Test
    fun networkStudioIsListedUnderAll() {
        val (host, main) = network()
        val texts = Host.show(main, "live-network")
        // Filtering keeps screen order, so the All row must come before the studio's row.
        assertEquals(listOf("All", "Studio"), texts.filter { it == "All" || it == "Studio" })
        // the system restarts the sticky service with no intent
        assertEquals(Service.START_STICKY, (host.discovery as Service).onStartCommand(null, 0, 1))
    }

    @Test
    fun studioCardOpensItsProjectGridWithPreviewsAndUpReturns() {
        val (host, main) = network()
        usbStart(host)
        Host.waitFor("the USB listing") { instance("Studio (Beta)")?.projects?.size == 2 }
        Host.show(main, "live")
        click(main.findViewById(R.id.instance_list_view), "Studio")
        // Waits until both cards are laid out with the CENTER_CROP scale type.
        Host.waitFor("the previews") { cards(main).size == 2 && cards(main).all {
            it.findViewById<ImageView>(R.id.project_card_image).scaleType == ImageView.ScaleType.CENTER_CROP } }
        assertEquals("Studio", main.title)
        assertEquals(listOf("alpha", "beta"), Host.show(main, "live-grid").take(2))

        File(folder.root, "beta").deleteRecursively()
        findAgain(host)
        Host.waitFor("the new listing") { instance("Studio")!!.projects.size == 1 }
        // With beta gone the grid holds only alpha, so the next text collected is the Live tab's
        // label.
        assertEquals(listOf("alpha", "Live"), Host.show(main, "live-grid").take(2))

        shadowOf(main).clickMenuItem(android.R.id.home)
        Host.idle()
        assertEquals("Live", main.title)
        click(main.findViewById(R.id.instance_list_view), "All")
        // All lists every instance's projects: alpha from Studio, now relisted, plus alpha and
        // beta from Studio (Beta), whose listing was not renewed.
        assertEquals(listOf("alpha", "alpha", "beta"), Host.show(main, "live-all").take(3))
    }

    @Test
    fun usbStartAddsStudioRowUntilItsSocketCloses() {
        val host = host()
        val main = host.startMain()
        usbStart(host)
        Host.waitFor("the USB listing") { instance("Studio (Beta)")?.projects?.size == 2 }
        assertTrue(Host.show(main, "live-usb").containsAll(listOf("All", "Studio (Beta)")))

        // An emptied folder and a new USB start give an empty listing, which the grid shows as
        // empty_projects.
        folder.root.listFiles()!!.forEach { it.deleteRecursively() }
        usbStart(host)
        Host.waitFor("the new listing") { instance("Studio (Beta)")!!.projects.isEmpty() }
        click(main.findViewById(R.id.instance_list_view), "Studio (Beta)")
        assertTrue(Host.show(main, "live-usb-grid").contains(main.getString(R.string.empty_projects)))
        // Stopping the server ends the USB link, which drops the instance and returns the screen
        // to Live.
        studio.stop()
        Host.waitFor("the drop") { instance("Studio (Beta)") == null }
        assertEquals("Live", main.title)
    }

    @Test
    fun newListingKeepsHeldProjectsAddsSavedNewOnesAndDropsGoneOnes() {
        val (host, _) = network()
        usbStart(host)
        Host.waitFor("the USB listing") { instance("Studio (Beta)")?.projects?.size == 2 }
        // Each instance's alpha object before the new listings, kept to check below that relisting
        // keeps the same object rather than an equal copy.
        val held = store.instances.associate { i -> i.name to i.projects.first { it.name == "alpha" } }
        File(folder.root, "beta").deleteRecursively()
        // After this, beta is gone, gamma is new and saved, and delta is new but unsaved, so each
        // listing should become alpha and gamma.
        project("gamma"); project("delta", unsaved = true)
        usbStart(host)
        findAgain(host)
        Host.waitFor("the new listings") { store.instances.all { i -> i.projects.any { it.name == "gamma" } } }
        assertEquals(setOf("Studio", "Studio (Beta)"), store.instances.map { it.name }.toSet())
        store.instances.forEach { i ->
            assertEquals(listOf("alpha", "gamma"), i.projects.map { it.name }.sorted())
            assertSame(held[i.name], i.projects.first { it.name == "alpha" })
        }
    }

    @Test
    fun lostStudioIsDroppedAfterRemovalDelayUnlessFoundAgain() {
        val (host, _) = network()
        val looper = shadowOf(Looper.getMainLooper())
        findAgain(host)
        // Found again before the delay ran out, the studio stays listed.
        looper.idleFor(Duration.ofMillis(REMOVAL_DELAY))
        assertNotNull(instance("Studio"))

        System.clearProperty(DNSSDBindable.SERVICES_PROPERTY)
        Host.waitFor("the loss") { "Studio" in host.discovery.mRecentlyLost }
        // The drop comes exactly REMOVAL_DELAY after the loss on the looper's clock: one
        // millisecond short, the studio is still listed.
        looper.idleFor(Duration.ofMillis(REMOVAL_DELAY - 1))
        assertNotNull(instance("Studio"))
        looper.idleFor(Duration.ofMillis(1))
        assertNull(instance("Studio"))
    }

    @Test
    fun usbDebuggingSnackbarShowsWithCableInAndDebuggingOff() {
        // a device with no battery status: the cable counts as out
        val host = host(null)
        val settings = host.app.contentResolver
        assertNull(host.startMain().mSnackbar)
        // The cable now counts as in, but with USB debugging on no snackbar shows.
        host.battery(BatteryManager.BATTERY_STATUS_CHARGING)
        Settings.Global.putInt(settings, Settings.Global.ADB_ENABLED, 1)
        val main = host.startMain()
        assertNull(main.mSnackbar)
        Settings.Global.putInt(settings, Settings.Global.ADB_ENABLED, 0)
        // With debugging off, a disconnect still leaves the snackbar hidden.
        host.app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        Host.idle()
        assertNull(main.mSnackbar)
        // Connecting power with debugging off shows it. A fresh start shows it too, from the
        // sticky charging status.
        host.app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        Host.idle()
        assertTrue(main.mSnackbar!!.isShownOrQueued)
        assertTrue(host.startMain().mSnackbar!!.isShownOrQueued)
    }
}
