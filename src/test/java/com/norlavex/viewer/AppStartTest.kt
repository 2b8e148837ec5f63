/*
 * Robolectric tests that start the app's two entry activities and check their first screens. Each
 * test builds a Host first, so the battery broadcast and the service binders are in place before
 * any activity is created. The texts and a screenshot come from Host.show. The host is closed
 * before the asserts run, so the services are destroyed even when an assertion fails.
 */
package com.norlavex.viewer

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.garvinix.android.activity.Nux
import com.garvinix.android.activity.Viewer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the launcher does, prints the texts on screen and saves a screenshot under
 * target/ (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun launcherStartShowsLiveEmptyStateAndTabs() {
        val host = Host()
        val activity = host.startMain()
        val texts = Host.show(activity, "main-activity")
        host.close()

        assertEquals("Live", activity.title)
        assertTrue(texts.contains("(No Wi-Fi Connection)"))
        assertTrue(texts.containsAll(listOf("Live", "Downloads", "Recent")))
        // The checked tab's label shows on the white bar, in a colour of its own.
        val nav = activity.findViewById<View>(R.id.bottom_navigation)
        // findViewsWithText matches views whose text contains the label, ignoring case; single()
        // makes the check fail unless exactly one view in the bar matches.
        fun labelColor(label: String) = ArrayList<View>().also { nav.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
                .map { (it as TextView).currentTextColor }.single()
        assertTrue(labelColor("Live") != Color.WHITE && labelColor("Live") != labelColor("Downloads"))
    }

    /** Starts the Viewer by its explicit intent, and the welcome screen that its first resume asks for. */
    @Test
    fun viewerStartsByItsIntentWithWelcome() {
        val host = Host()
        // The Viewer binds this other ProjectDiscovery class, which Host does not create, so one
        // is made here, handed to its bind, and destroyed at the end.
        val discovery = Robolectric.buildService(com.garvinix.android.net.ProjectDiscovery::class.java).create().get()
        host.bind(com.garvinix.android.net.ProjectDiscovery::class.java, discovery.onBind(Intent()))
        val viewer = Robolectric.buildActivity(Viewer::class.java, Intent(host.app, Viewer::class.java)).setup().get()
        Host.idle()
        Host.show(viewer, "viewer")
        val welcome = shadowOf(viewer).nextStartedActivity
        val texts = Host.show(Robolectric.buildActivity(Nux::class.java, welcome).setup().get(), "viewer-welcome")
        discovery.onDestroy()
        host.close()

        assertEquals(Nux::class.java.name, welcome.component!!.className)
        assertTrue(texts.contains("Get started"))
    }
}
