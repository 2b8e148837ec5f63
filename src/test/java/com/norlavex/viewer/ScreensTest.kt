package com.norlavex.viewer

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.norlavex.viewer.settings.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val host = Host()

    @After
    fun close() = host.close()

    @Test
    fun eachTabOpens() {
        val main = host.startMain()
        val navigation = main.findViewById<android.support.design.widget.BottomNavigationView>(R.id.bottom_navigation)
        for ((item, fragment) in listOf(R.id.downloads to DownloadedListFragment::class.java,
                R.id.recent to RecentListFragment::class.java, R.id.live to InstanceListFragment::class.java)) {
            navigation.selectedItemId = item
            Host.idle()
            assertEquals(fragment, main.fragmentManager.findFragmentById(R.id.mainView).javaClass)
        }
        assertEquals("Live", main.title)
    }

    @Test
    fun projectCardOpensProjectScreenAndItsSheet() {
        val project = FramerProject("http://127.0.0.1:9/demo/", "demo")
        val instance = FramerInstance(FramerInstance.Type.Network, "studio", "Studio").apply { projects.add(project) }
        DataStore.current.setInstancesFor(FramerInstance.Type.Network, listOf(instance))
        val main = host.startMain()
        main.showProjectListFor(instance)
        Host.idle()
        val grid = main.findViewById<RecyclerView>(R.id.list_view)
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val intent = shadowOf(main).nextStartedActivity
        assertEquals(FramerViewActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(FramerViewActivity::class.java, intent).setup().get()
        assertTrue(shadowOf(screen.mFramerView.mWebView).lastLoadedUrl.startsWith("data:text/html"))
        assertEquals(project.getUrl(), Host.finishPage(screen, "Demo.framer"))

        Host.threeFingerTap(screen)
        val sheet = screen.supportFragmentManager.findFragmentByTag("sheet") as FramerViewSheetFragment
        val rows = sheet.dialog!!.findViewById<RecyclerView>(R.id.list)
        rows.measure(0, 0); rows.layout(0, 0, 1080, 1920)
        val texts = (0 until rows.adapter!!.itemCount).map {
            rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.text).text.toString()
        }
        assertEquals(listOf("Demo", "Refresh", "Download", "Close"), texts)

        rows.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        Host.idle()
        assertTrue(screen.isFinishing)
        assertFalse(main.isFinishing)
    }

    @Test
    fun settingsEntryClearsRecentsAndDownloads() {
        val main = host.startMain()
        DataStore.current.justOpenedProject(main, FramerProject("http://127.0.0.1:9/a/", "a"))
        val download = FramerProject("http://127.0.0.1:9/b/", "b", "1234")
        Downloader.getPreferences(main).edit().putString("1234", download.toJSON()).commit()
        File(main.filesDir, "1234/framer").mkdirs()

        shadowOf(main).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        settings.findViewById<android.view.View>(R.id.clear_data).performClick()

        assertTrue(DataStore.current.getRecentPreferences(main).all.isEmpty())
        assertTrue(Downloader.getPreferences(main).all.isEmpty())
        assertFalse(File(main.filesDir, "1234").exists())
        assertEquals("All data cleared", ShadowToast.getTextOfLatestToast())
    }
}
