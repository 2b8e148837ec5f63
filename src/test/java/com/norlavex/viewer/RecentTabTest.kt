/*
 * Tests of the Recent tab, which lists projects opened on the project screen and a link found on
 * the clipboard. Projects are opened through Host.openProject and Host.finishPage, whose title
 * answer becomes the row's name. recentRows switches to the tab and reads every row.
 */
package com.norlavex.viewer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RecentTabTest {
    private val host = Host()
    private val main = host.startMain()

    @After
    fun close() = host.close()

    /**
     * The name is left empty; the row's name comes from the page title, with ".framer" dropped, as
     * the first test shows.
     */
    private fun open(url: String, title: String) = Host.finishPage(Host.openProject(main, FramerProject(url, "")), title)

    /** The Recent tab's rows: each header's text, and each card's name and url line. */
    private fun recentRows(): List<String> {
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.recent
        Host.idle()
        val list = main.findViewById<RecyclerView>(R.id.list_view)
        // Measuring with spec 0 (unspecified) and laying out 10000 pixels tall gives every row a
        // view holder, which findViewHolderForAdapterPosition needs.
        list.measure(0, 0); list.layout(0, 0, 1080, 10000)
        return (0 until list.adapter!!.itemCount).map {
            ArrayList<String>().apply { Host.collectTexts(list.findViewHolderForAdapterPosition(it)!!.itemView, this) }.joinToString(" | ")
        }
    }

    @Test
    fun openedProjectsShowNewestFirstButNoLocalhost() {
        open("http://127.0.0.1:9/first/", "First.framer")
        Thread.sleep(1100) // stored times keep whole seconds
        open("http://127.0.0.1:9/second/", "Second")
        // Pages on localhost are opened but not listed.
        open("http://localhost:8000/local/", "Local")

        assertEquals(listOf("Second | http://127.0.0.1:9/second/", "First | http://127.0.0.1:9/first/"), recentRows())
    }

    @Test
    fun copiedLinkShowsFirstUnderHeadersAndOpensAsPlainProject() {
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("", "http://127.0.0.1:9/copied/"))
        // With no history there are no headers, only the copied link's card.
        assertEquals(listOf("Copied Link | http://127.0.0.1:9/copied/"), recentRows())

        open("http://127.0.0.1:9/opened/", "Opened")
        // Leaves the tab so that recentRows' selection is a real change of tab.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.live
        val rows = recentRows()
        assertEquals(listOf("Clipboard", "Copied Link | http://127.0.0.1:9/copied/", "History", "Opened | http://127.0.0.1:9/opened/"), rows)

        val list = main.findViewById<RecyclerView>(R.id.list_view)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val launched = DataStore.current.currentLaunch!!
        assertEquals("http://127.0.0.1:9/copied/", launched.getUrl())
        // The clipboard row opens as an ordinary project, not under CLIPBOARD_ID.
        assertFalse(launched.id == CLIPBOARD_ID)
    }

    @Test
    fun capKeepsTheNewestOpenedProjects() {
        val recents = DataStore.current.getRecentPreferences(main)
        for (i in 1..MAX_RECENT_SIZE) {
            // old1 is one minute old and each next one is a minute older, so the last one,
            // old$MAX_RECENT_SIZE, is the oldest.
            val old = FramerProject("http://127.0.0.1:9/old$i/", "old$i").apply { time = Date(System.currentTimeMillis() - i * 60_000L) }
            recents.edit().putString(old.getUrl(), old.toJSON()).commit()
        }
        // One more opened project exceeds the cap, so the oldest entry is dropped from the list
        // and from the preferences.
        open("http://127.0.0.1:9/new/", "New")

        val rows = recentRows()
        assertEquals(MAX_RECENT_SIZE, rows.size)
        assertEquals("New | http://127.0.0.1:9/new/", rows.first())
        assertEquals("old${MAX_RECENT_SIZE - 1} | http://127.0.0.1:9/old${MAX_RECENT_SIZE - 1}/", rows.last())
        assertFalse(recents.contains("http://127.0.0.1:9/old$MAX_RECENT_SIZE/"))
    }
}
