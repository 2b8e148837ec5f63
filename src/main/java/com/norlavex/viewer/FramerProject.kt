/*
 * Describes a viewer project by URL and name, read and written as JSON with Gson. A non-empty id
 * other than CLIPBOARD_ID marks a downloaded copy. For such a copy, getUrl points to a local
 * scheme and loadBitmap reads preview.png under the app's files directory; otherwise the preview
 * comes through bitmapStore from the project URL. Sorting uses name then URL, but equality and
 * hashing use the URL alone.
 */
package com.norlavex.viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import java.io.File
import java.util.Date

data class FramerProject (private val url: String, var name: String, val id: String? = ""): Comparable<FramerProject>  {

    companion object {
        fun fromJSON(json: Any?): FramerProject? {
            // Non-String input, null included, returns null.
            if (json is String) {
                return Gson().fromJson(json, FramerProject::class.java)
            } else {
                return null
            }
        }
    }

    /**
     * These are declared in the body, so the data class's generated toString, copy and component
     * functions leave them out.
     */
    var time = Date()
    var saved = true

    fun isDownloaded(): Boolean {
        return id != null && id.length > 0 && id != CLIPBOARD_ID
    }

    fun isLocalhost(): Boolean {
        return url.startsWith("http://localhost")
    }

    fun isWebProject(): Boolean {
        return url.contains("norlavex.com/p")
    }

    fun getUrl(): String {
        if (isDownloaded()) {
            return "https://_downloaded_/${this.id}/"
        } else {
            return this.url
        }
    }

    override fun compareTo(other: FramerProject): Int {
        val nameCompare = this.name.compareTo(other.name)
        if (nameCompare != 0) {
            return nameCompare
        }
        return this.url.compareTo(other.url)
    }

    override fun equals(other: Any?): Boolean {
        val otherProject = other as? FramerProject ?: return false
        return this.url == otherProject.url
    }

    override fun hashCode(): Int {
        return this.url.hashCode()
    }

    fun loadBitmap(context: Context, callback: (Bitmap?) -> Unit) {
        if (this.isDownloaded()) {
            val baseDir = context.filesDir
            val imgFile = File(baseDir, joinPath(this.id!!, "framer/preview.png"))
            callback(BitmapFactory.decodeFile(imgFile.absolutePath))
        } else {
            bitmapStore.loadBitmap(context, previewUrl(this.url), callback)
        }
    }

    fun toJSON(): String {
        return Gson().toJson(this)
    }
}
