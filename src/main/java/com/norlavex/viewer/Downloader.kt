/*
 * Downloads a prototype's manifest and every file it lists into a private directory named by a
 * fresh UUID, then records the project as JSON in the "prototypes" shared preferences. start
 * fetches the manifest, processManifest filters and queues its entries, and downloadSome keeps up
 * to CONCURRENT_DOWNLOADS requests in flight. Each successful request writes its file through
 * openFile and then pulls the next path. mStatus tracks progress and turns negative on the first
 * error, which also empties the queue. The companion functions keep the preferences and the files
 * directory in step.
 */
package com.norlavex.viewer

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import com.android.volley.Response
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class Downloader(val mUrl: String, name: String) {
    companion object {
        /**
         * Children are deleted before the directory itself. The recursive call sits left of && so
         * every child is still attempted after a failure, and the result is false if any delete
         * failed.
         */
        private fun deleteRecursive(fileOrDirectory: File): Boolean {
            var r = true;
            if (fileOrDirectory.isDirectory)
                for (child in fileOrDirectory.listFiles())
                    r = deleteRecursive(child) && r;

            return fileOrDirectory.delete() && r;
        }

        fun getPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences("prototypes", Context.MODE_PRIVATE)

        /**
         * Each preference value is parsed as a project; values that fail to parse, or parse
         * without an id, are dropped.
         */
        fun allDownloadedProjects(preferences: SharedPreferences): List<FramerProject> =
            preferences.all.entries.mapNotNull { FramerProject.fromJSON(it.value) }.filter { it.id != null }

        fun deleteDownloadedProject(context: Context, project: FramerProject) {
            getPreferences(context).edit().remove(project.id).apply()
            if (!deleteRecursive(File(context.filesDir, project.id))) {
                Log.w(TAG, "error deleting file: ${project.id}")
            }
            DataStore.current.deletedRecentProject(context, project)
        }

        /**
         * Reconciles storage both ways: files whose name matches no stored project id are deleted,
         * and stored projects without a directory lose their preference entry. The projects that
         * remain are only logged.
         */
        fun syncDownloadedProjects(context: Context) {
            val preferences = getPreferences(context)
            val prototypes = allDownloadedProjects(preferences)
            for (file in context.fileList()) {
                if (!prototypes.any { it.id == file }) {
                    Log.i(TAG, "deleting unknown file: $file")
                    if (!deleteRecursive(File(context.filesDir, file))) {
                        Log.w(TAG, "error deleting file: $file")
                    }
                }
            }
            val existingPrototypes = prototypes.filter {
                if (File(context.filesDir, it.id).isDirectory) {
                    true
                } else {
                    preferences.edit().remove(it.id).apply()
                    false
                }
            }
            Log.i(TAG, "HAVE${existingPrototypes.map { "${it.id}: ${it.name}" }}")
        }
    }

    /**
     * For example, .../proto/index.html becomes .../proto, the base that the manifest and file
     * paths are joined to; a URL without that suffix is used unchanged.
     */
    val projectRootUrl = mUrl.removeSuffix("/index.html")
    /**
     * A random id gives each download its own directory and preference key, so downloading the
     * same URL again does not collide with an earlier copy.
     */
    val data = FramerProject(projectRootUrl, name, UUID.randomUUID().toString())
    /**
     * 0.0 before start, 0.01 after it, 0.02 once the manifest arrives, 1.0 when done and -1.0
     * after an error.
     */
    var mStatus: Double = 0.0
    val mToDownload = ArrayList<String>()
    lateinit var mContext: Context
    /**
     * Count of file requests sent but not yet answered successfully.
     */
    var mDownloading = 0

    fun error(msg: String, notAuthorizedError: Boolean = false) {
        Log.e(TAG, msg)
        mToDownload.clear()
        // Only the first error changes the status and shows a toast; later failures from
        // concurrent requests are only logged.
        if (mStatus < 0) {
            return
        }
        mStatus = -1.0
        if (notAuthorizedError) {
            Toast.makeText(mContext, "Unable to Download: Not Authorized", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(mContext, "Error Downloading", Toast.LENGTH_SHORT).show()
        }
    }

    fun done() {
        Log.i(TAG, "Downloaded ${data.id}: ${data.name}")
        mStatus = 1.0
        // The project is recorded only here, so an interrupted download leaves no preference entry
        // and syncDownloadedProjects later deletes its directory.
        getPreferences(mContext).edit().putString(data.id, data.toJSON()).apply()
        Toast.makeText(mContext, "Download Complete", Toast.LENGTH_SHORT).show()
    }

    fun status() = mStatus

    fun start(context: Context, cookie: String? = "") {
        mContext = context
        mStatus = 0.01
        val url = joinPath(projectRootUrl, MANIFEST)
        val req = ByteArrayRequest(
            url,
            Response.Listener { processManifest(String(it)) },
            Response.ErrorListener {
                // A missing status code counts as 0, so only a 4xx response such as 403 shows the
                // not-authorized message.
                error("error downloading manifest: $url - ${it?.networkResponse?.statusCode}", it?.networkResponse?.statusCode ?: 0 in 400..499)
            }
        )
        // Null or blank cookies leave the queue's cookies untouched; otherwise the cookie is set
        // before the request is queued.
        if (cookie != null && cookie.isNotBlank()) {
            RequestQueue.getInstance(context).setCookie(projectRootUrl, cookie)
        }
        RequestQueue.getInstance(context).add(req)
        Toast.makeText(context, "Downloading…", Toast.LENGTH_SHORT).show()
    }

    fun processManifest(manifest: String) {
        // Blank lines, the manifest itself, backup folders and .psd, .sketch and framer.js.map
        // files are not fetched.
        val toDownload = NLREGEX.split(manifest).map { it.trim() }.filter {
            when {
                it.isEmpty() || it == MANIFEST || it.contains("/backups/") || it.endsWith(".psd") || it.endsWith(".sketch") || it.endsWith("framer.js.map") -> false
                else -> true
            }
        }
        Log.d(TAG, "downloading: ${toDownload.size}")
        mStatus += 0.01
        // The raw manifest is saved first; if that fails, error has already run and nothing is
        // queued.
        if (!writeFile(MANIFEST, manifest)) return
        mToDownload.addAll(toDownload)
        // Each call starts one chain of requests, because every success calls downloadSome again,
        // which keeps up to CONCURRENT_DOWNLOADS requests running. On a short list, the extra
        // calls just find the queue empty.
        for (i in 0 until CONCURRENT_DOWNLOADS) {
            downloadSome()
        }
    }

    fun downloadSome() {
        if (mToDownload.size == 0) {
            // Finish only once the queue is empty, no request is still pending and no error came.
            if (mDownloading == 0 && mStatus > 0) {
                done()
            }
            return
        }
        // Paths are taken from the front, so requests start in manifest order.
        val filePath = mToDownload.removeAt(0)
        mDownloading++
        val url = joinPath(projectRootUrl, filePath)
        val req = ByteArrayRequest(
            url,
            Response.Listener {
                mDownloading--
                if (!writeFile(filePath, it)) return@Listener
                Log.v(TAG, "Downloaded: $url")
                downloadSome()
            },
            Response.ErrorListener {
                error("error downloading: $url - ${it?.networkResponse?.statusCode}")
            }
        )
        RequestQueue.getInstance(mContext).add(req)
    }

    fun openFile(path: String): FileOutputStream? {
        val base = File(mContext.filesDir, data.id)
        val file = File(mContext.filesDir, "${data.id}/$path")
        val dir = file.parentFile
        try {
            // Comparing canonical paths rejects entries that resolve outside the project
            // directory, such as ../x. The trailing separator stops a sibling directory named the
            // id plus extra characters from passing the prefix test.
            if (!file.canonicalPath.startsWith(base.canonicalPath + File.separator)) {
                error("Invalid file path: $path")
                return null
            }
            when {
                !dir.exists() -> {
                    if (!dir.mkdirs()) {
                        error("Unable to create directory: $dir")
                        return null
                    }
                }
                !dir.isDirectory -> {
                    error("Directory already exists as file: $dir")
                    return null
                }
            }
            // Existing files are never overwritten, so a manifest that lists the same path twice
            // fails the download.
            if (file.exists()) {
                error("File already exists: $file")
                return null
            }
            return FileOutputStream(file)
        }
        catch (e: Exception) {
            error("Creating file: $path $e")
            return null
        }
    }

    fun writeFile(path: String, data: ByteArray): Boolean {
        val file = openFile(path) ?: return false
        try {
            // use closes the stream even when write throws.
            file.use { it.write(data) }
            return true
        }
        catch (e: Exception) {
            error("Unable to write file: $path $e")
            return false
        }
    }

    fun writeFile(path: String, data: String): Boolean = writeFile(path, data.toByteArray())
}
