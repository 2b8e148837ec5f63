/*
 * Tests of the screens around the tabs: the fragment behind each tab, the project screen with its
 * WebView and sheet, FramerViewActivity's permission answers, and the settings entry that clears
 * stored data. Each test gets its own Host, and close() restores the default locale, which one
 * test changes.
 */
package com.norlavex.viewer

import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.support.v7.widget.RecyclerView
import android.webkit.PermissionRequest
import android.widget.TextView
import com.norlavex.viewer.settings.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val host = Host()
    /**
     * Read when the test instance is made, before any test changes it.
     */
    private val locale = Locale.getDefault()

    @After
    fun close() {
        Locale.setDefault(locale)
        host.close()
    }

    @Test
    fun eachTabOpens() {
        val main = host.startMain()
        val navigation = main.findViewById<android.support.design.widget.BottomNavigationView>(R.id.bottom_navigation)
        for ((item, fragment) in listOf(R.id.downloads to DownloadedListFragment::class.java,
                R.id.recent to RecentListFragment::class.java, R.id.live to InstanceListFragment::class.java)) {
            navigation.selectedItemId = item
            Host.idle()
            // Each tab puts its own fragment into mainView of the framework fragment manager.
            assertEquals(fragment, main.fragmentManager.findFragmentById(R.id.mainView).javaClass)
        }
        assertEquals("Live", main.title)
    }

    /**
     * hdpi gives a density of 1.5, which sets the viewport scale, and the DebuggingWebView shadow
     * records the debugging setting.
     */
    @Test
    @Config(qualifiers = "hdpi", shadows = [DebuggingWebView::class])
    fun projectCardOpensProjectScreenAndItsSheet() {
        // Germany writes decimals with a comma, so the scale check below catches locale-dependent
        // formatting.
        Locale.setDefault(Locale.GERMANY)
        val project = FramerProject("http://127.0.0.1:9/demo/", "demo")
        val instance = FramerInstance(FramerInstance.Type.Network, "studio", "Studio").apply { projects.add(project) }
        // The instances are set in the store directly, so the grid needs no discovery.
        DataStore.current.setInstancesFor(FramerInstance.Type.Network, listOf(instance))
        val main = host.startMain()
        main.showProjectListFor(instance)
        Host.idle()
        val grid = main.findViewById<RecyclerView>(R.id.list_view)
        // Laying out the grid creates the holder that the click needs.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val intent = shadowOf(main).nextStartedActivity
        assertEquals(FramerViewActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(FramerViewActivity::class.java, intent).setup().get()
        // false rather than null: creating the screen turned debugging off explicitly.
        assertEquals(false, DebuggingWebView.debugging)
        val web = screen.mFramerView.mWebView
        val client = shadowOf(web).webViewClient
        val viewport = shadowOf(web).lastLoadedUrl
        // scaled to 1 / 1.5 with a decimal point in any locale
        assertTrue(viewport.startsWith("data:text/html") && viewport.contains("initial-scale=0.667,"))
        // the viewport page is no project page: no title is asked of it, and nothing is recorded
        client.onPageFinished(web, viewport)
        assertNull(shadowOf(web).lastEvaluatedJavascriptCallback)
        assertTrue(DataStore.current.getRecentPreferences(main).all.isEmpty())
        // The viewport page is already finished, so finishPage goes straight to the project page.
        assertEquals(project.getUrl(), Host.finishPage(screen, "Demo.framer"))

        // a link whose page redirects before it finishes: back skips the redirecting page
        for (page in listOf("b", "c")) {
            // Each link is started but never finished, as a redirecting page does.
            client.shouldOverrideUrlLoading(web, project.getUrl() + page)
            client.onPageStarted(web, project.getUrl() + page, null)
        }
        // One step back lands on the project page again, which finishPage then replays.
        screen.mFramerView.backOrForward(-1)
        assertEquals(project.getUrl(), Host.finishPage(screen, "Demo.framer"))

        Host.threeFingerTap(screen)
        val sheet = screen.supportFragmentManager.findFragmentByTag("sheet") as FramerViewSheetFragment
        val rows = sheet.dialog!!.findViewById<RecyclerView>(R.id.list)
        rows.measure(0, 0); rows.layout(0, 0, 1080, 1920)
        val texts = (0 until rows.adapter!!.itemCount).map {
            rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.text).text.toString()
        }
        // The first row is the page title without ".framer".
        assertEquals(listOf("Demo", "Refresh", "Download", "Close"), texts)

        // Position 3 is Close.
        rows.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        Host.idle()
        assertTrue(screen.isFinishing)
        assertFalse(main.isFinishing)
    }

    @Test
    fun permissionResultsAllowOnlyWhenEveryAskedPermissionIsGranted() {
        host.startMain()
        // Set so that a FramerViewActivity built with no intent has a project to show.
        DataStore.current.currentLaunch = FramerProject("http://127.0.0.1:9/demo/", "demo")
        val screen = Robolectric.buildActivity(FramerViewActivity::class.java).setup().get()
        val chrome = shadowOf(screen.mFramerView.mWebView).webChromeClient
        val answers = ArrayList<Boolean>()
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:9") { _, allow, _ -> answers.add(allow) }
        // One denied permission out of two is enough: the callback answers false once, and the
        // stored callback is cleared.
        screen.onRequestPermissionsResult(GEO_REQUEST, arrayOf("coarse", "fine"), intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(listOf(false), answers)
        assertEquals(null, screen.mGeolocationCallback)

        // a new screen: the system answers a second pending request at once, denied
        val camera = Robolectric.buildActivity(FramerViewActivity::class.java).setup().get()
        val granted = ArrayList<String>()
        shadowOf(camera.mFramerView.mWebView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = null
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>) { granted.addAll(resources) }
            override fun deny() {}
        })
        // The camera grant passes the requested resource to grant() and clears the pending
        // request.
        camera.onRequestPermissionsResult(CAMERA_REQUEST, arrayOf("camera"), intArrayOf(PERMISSION_GRANTED))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
        assertEquals(null, camera.mPermissionRequest)
    }

    @Test
    fun settingsEntryClearsRecentsAndDownloads() {
        val main = host.startMain()
        // One recent entry, plus one download with both its record and its folder under the id
        // 1234, for the settings screen to clear.
        DataStore.current.justOpenedProject(main, FramerProject("http://127.0.0.1:9/a/", "a"))
        val download = FramerProject("http://127.0.0.1:9/b/", "b", "1234")
        Downloader.getPreferences(main).edit().putString("1234", download.toJSON()).commit()
        File(main.filesDir, "1234/framer").mkdirs()

        shadowOf(main).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // One click clears the recents, the download records and folders, and shows a toast.
        settings.findViewById<android.view.View>(R.id.clear_data).performClick()

        assertTrue(DataStore.current.getRecentPreferences(main).all.isEmpty())
        assertTrue(Downloader.getPreferences(main).all.isEmpty())
        assertFalse(File(main.filesDir, "1234").exists())
        assertEquals("All data cleared", ShadowToast.getTextOfLatestToast())
    }
}
