/*
 * Keeps one Volley request queue per process, backed by a 50 MB disk cache and a cookie manager
 * that accepts every cookie. getInstance builds it lazily, and the constructor starts the queue at
 * once. Cookies passed to setCookie go into the same store that the process-wide CookieHandler
 * serves to HttpURLConnection.
 */
package com.norlavex.viewer

import android.content.Context
import com.android.volley.Request
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI

class RequestQueue private constructor(context: Context) {

    companion object {
        private var sInstance: RequestQueue? = null
        fun getInstance(context: Context): RequestQueue {
            // Locking the companion keeps concurrent first calls from making two queues; only the
            // first caller's context is ever used.
            synchronized (this) {
                sInstance?.also {
                    return it
                }
                return RequestQueue(context).also {
                    sInstance = it
                }
            }
        }
    }

    private val mQueue: com.android.volley.RequestQueue
    val mCookieStore: CookieStore

    init {
        // 50 * 1024 * 1024 = 52,428,800 bytes of cache under the app cache directory.
        val cache = DiskBasedCache(context.cacheDir, 50 * 1024 * 1024)
        val network = BasicNetwork(HurlStack())
        val manager = CookieManager()
        manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        mCookieStore = manager.cookieStore
        // Sets the handler for every HttpURLConnection in the process, which HurlStack uses, so
        // all requests share mCookieStore.
        CookieHandler.setDefault(manager)
        mQueue = com.android.volley.RequestQueue(cache, network).apply {
            start()
        }
    }

    // Add a request to the queue
    fun <T> add(request: Request<T>): Request<T> {
        return mQueue.add(request)
    }

    fun setCookie(url: String, cookie: String) {
        val uri = URI(url)
        // One header string can parse into several cookies, and each is stored under the same URI;
        // a malformed URL or cookie throws instead.
        for (httpCookie in HttpCookie.parse(cookie)) {
            mCookieStore.add(uri, httpCookie)
        }
    }
}
