package com.norlavex.viewer

import kotlin.text.Regex

internal val TAG = "Downloader"
internal val NLREGEX = Regex("[\r\n]")
internal var MANIFEST = "framer/manifest.txt"
internal var CONCURRENT_DOWNLOADS = 5

/**
 * Join the path segments together, making sure there is always one and only one path separator '/'
 * between each segment.
 */
fun joinPath(vararg segments: String): String {
    // joinPath("a/", "/b", "c") gives "a/b/c". Any empty segments at the start are replaced by the
    // first non-empty one.
    var result = ""
    for (segment in segments) {
        if (result.isEmpty()) {
            result = segment
        } else if (result.endsWith("/")) {
            if (segment.startsWith("/")) {
                result += segment.substring(1)
            } else {
                result += segment
            }
        } else if (segment.startsWith("/")) {
            result += segment
        } else {
            result += "/" + segment
        }
    }

    return result
}
