/*
 * Fetches a URL with a GET through Volley and turns the JSON body into an instance of mClass with
 * Gson. Successful results go to mListener, while decoding or JSON syntax failures become a
 * ParseError for the error listener.
 */
package com.norlavex.viewer

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class GsonRequest<T>(url: String, private val mClass: Class<T>, private val mListener: Response.Listener<T>, errorListener: Response.ErrorListener):
        Request<T>(Request.Method.GET, url, errorListener) {

    private val mGson = Gson()

    override fun deliverResponse(response: T) {
        mListener.onResponse(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        try {
            // The charset comes from the response's Content-Type header, with UTF8 as the fallback
            // when none is given; the cache entry is built from the same headers.
            val json = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF8")))
            return Response.success(mGson.fromJson(json, mClass), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            return Response.error(ParseError(e))
        } catch (e: JsonSyntaxException) {
            return Response.error(ParseError(e))
        }
    }
}
