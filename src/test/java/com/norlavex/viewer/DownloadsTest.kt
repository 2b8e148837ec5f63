package com.norlavex.viewer

import android.graphics.Bitmap
import android.net.Uri
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.webkit.WebResourceRequest
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import studio.StudioServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DownloadsTest {
    val host = Host()
    val app = host.app
    val root = Files.createTempDirectory("studio").toFile()
    /**
     * Port 0 lets the server take any free port, which project() reads back from studio.port.
     */
    val studio = StudioServer(0, root).apply { start() }
    /**
     * A getter, so each use asks Downloader for the preferences anew.
     */
    val prefs get() = Downloader.getPreferences(app)

    @After
    fun close() {
        studio.stop()
        root.deleteRecursively()
        host.close()
    }

    /**
     * Each listed path, and the manifest itself, gets a file whose text is its own path, so a
     * served file shows where it came from. canonicalFile resolves "..", so "../evil.js" lands
     * beside the project folder. The manifest is written last, over its placeholder.
     */
    fun project(name: String, manifest: String): String {
        for (path in manifest.lines() + "framer/manifest.txt")
            File(root, "$name/$path").canonicalFile.apply { parentFile.mkdirs(); if (!exists()) writeText(path) }
        File(root, "$name/framer/manifest.txt").writeText(manifest)
        return "http://127.0.0.1:${studio.port}/$name/"
    }

    fun downloadsTab(main: MainActivity): DownloadedCard? {
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.downloads
        Host.idle()
        Host.show(main, "downloads")
        // Null when no holder exists for position 0, as with an empty list.
        return main.findViewById<RecyclerView>(R.id.list_view).findViewHolderForAdapterPosition(0) as DownloadedCard?
    }

    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun downloadFromSheetListsAndOpensOffline() {
        // Of the eight manifest entries, only app.js, index.html and the two framer files are
        // expected on disk afterwards.
        val url = project("p", "index.html\napp.js\nframer/preview.png\nframer/manifest.txt\nframer/backups/a.js\nb.psd\nc.sketch\nframer/framer.js.map")
        File(root, "p/framer/preview.png").outputStream().use {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val main = host.startMain()
        val screen = Host.openProject(main, FramerProject(url, "p"))
        Host.threeFingerTap(screen)
        val sheet = screen.supportFragmentManager.findFragmentByTag("sheet") as FramerViewSheetFragment
        // Position 2 is the sheet's Download row.
        sheet.dialog!!.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        Host.waitFor("download") { ShadowToast.getTextOfLatestToast() == "Download Complete" }

        // single() also checks that exactly one download was recorded; its key names the folder.
        val id = prefs.all.keys.single()
        val dir = File(app.filesDir, id)
        assertEquals(listOf("app.js", "framer/manifest.txt", "framer/preview.png", "index.html"),
                dir.walk().filter { it.isFile }.map { it.relativeTo(dir).path }.sorted().toList())
        val card = downloadsTab(main)!!
        assertEquals("p", card.mNameView.text)
        assertEquals(ImageView.ScaleType.CENTER_CROP, card.mImageView.scaleType)

        card.itemView.performClick()
        val offline = Robolectric.buildActivity(FramerViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val loaded = Host.finishPage(offline)
        val webView = offline.mFramerView.mWebView
        val client = shadowOf(webView).webViewClient
        assertEquals("https://_downloaded_/$id/", loaded)
        // The served body is "index.html", the text that project() wrote into that file.
        assertEquals("index.html", client.shouldInterceptRequest(webView, request(loaded)).data.reader().readText())
        // A path that climbs out of the downloads root with ".." gets a 404, not the preferences
        // file.
        assertEquals(404, client.shouldInterceptRequest(webView, request("https://_downloaded_/../shared_prefs/prototypes.xml")).statusCode)
    }

    @Test
    fun deleteMarkedCardsInEditMode() {
        val project = FramerProject("http://127.0.0.1:1/p/", "p", "d1")
        prefs.edit().putString("d1", project.toJSON()).commit()
        File(app.filesDir, "d1/index.html").apply { parentFile.mkdirs(); writeText("") }
        DataStore.current.justOpenedProject(app, project)
        val main = host.startMain()
        val card = downloadsTab(main)!!
        // A long click starts edit mode with this card marked. The title counts the marked cards,
        // and each click toggles the mark: 1, then 0, then 1.
        card.itemView.performLongClick()
        val mode = card.mAdapter.mEditMode!!
        assertEquals("1", mode.title)
        card.itemView.performClick()
        assertEquals("0", mode.title)
        card.itemView.performClick()
        assertEquals("1", mode.title)

        mode.menu.performIdentifierAction(R.id.delete, 0)
        Host.idle()
        assertTrue(Host.show(main, "downloads").contains("No downloaded projects"))
        assertFalse(File(app.filesDir, "d1").exists())
        assertTrue(prefs.all.isEmpty() && DataStore.current.getRecentPreferences(app).all.isEmpty())
    }

    @Test
    fun failedDownloadsRecordNothing() {
        // Three failures, each with its own toast: a listed file the server no longer has, a
        // manifest reaching outside the project with "../evil.js", and a folder with no manifest.
        val cases = listOf(project("missing", "index.html\ngone.js").also { File(root, "missing/gone.js").delete() } to "Error Downloading",
                project("escape", "../evil.js\nindex.html\napp.js\n1\n2\n3\n4\n5") to "Error Downloading",
                "http://127.0.0.1:${studio.port}/escape/nested/" to "Unable to Download: Not Authorized")
        for ((url, message) in cases) {
            Downloader(url, "x").start(app)
            Host.waitFor(message) { ShadowToast.getTextOfLatestToast() == message }
        }
        assertTrue(prefs.all.isEmpty())
        assertFalse(File(app.filesDir, "evil.js").exists())
    }

    @Test
    fun syncAtStartDropsStrayFoldersAndEntries() {
        // "kept" has a record and a folder, "gone" only a record, and "stray" only a folder;
        // starting MainActivity keeps just the pair that matches.
        prefs.edit().putString("kept", FramerProject("http://a/", "a", "kept").toJSON())
                .putString("gone", FramerProject("http://b/", "b", "gone").toJSON()).commit()
        File(app.filesDir, "kept").mkdirs()
        File(app.filesDir, "stray/x").apply { parentFile.mkdirs(); writeText("") }
        host.startMain()
        assertEquals(setOf("kept"), prefs.all.keys)
        assertEquals(listOf("kept"), app.fileList().toList())
    }
}
