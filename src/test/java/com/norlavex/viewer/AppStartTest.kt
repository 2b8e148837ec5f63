package com.norlavex.viewer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
    }
}
