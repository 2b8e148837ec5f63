/*
 * Volley GET request that delivers the raw response body unchanged as bytes, with cache entries
 * derived from the response headers.
 */
package com.norlavex.viewer

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

class ByteArrayRequest(url: String, val listener: Response.Listener<ByteArray>, el: Response.ErrorListener) : Request<ByteArray>(Method.GET, url, el) {
    override fun deliverResponse(response: ByteArray?) {
        listener.onResponse(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
        // The body is returned as is, with no charset decoding or parsing.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
    }
}
