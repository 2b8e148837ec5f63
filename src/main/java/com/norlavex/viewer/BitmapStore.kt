/*
 * Loads preview bitmaps by url through an in-memory cache that keeps every decoded bitmap for the
 * life of the process; previewUrl derives the image location from a project url.
 */
package com.norlavex.viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.android.volley.Response

/**
 * The preview image of a project that is not downloaded: the same file a download stores.
 */
fun previewUrl(url: String): String = joinPath(url.removeSuffix("/index.html"), "framer/preview.png")

/**
 * Preview bitmaps fetched through the app's RequestQueue and kept in memory by url. Callbacks run
 * on the main thread, with null when the bitmap cannot be had.
 */
object bitmapStore {
    private val mBitmaps = HashMap<String, Bitmap>()

    fun loadBitmap(context: Context, url: String, callback: (Bitmap?) -> Unit) {
        // A hit calls back synchronously, before loadBitmap returns; a miss calls back later, from
        // the request's response.
        mBitmaps[url]?.let { return callback(it) }
        val request = ByteArrayRequest(url,
                Response.Listener { data ->
                    val bitmap = data?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    // Undecodable data is not cached, so a later call fetches it again.
                    bitmap?.let { mBitmaps[url] = it }
                    callback(bitmap)
                },
                Response.ErrorListener { callback(null) })
        RequestQueue.getInstance(context).add(request)
    }
}
