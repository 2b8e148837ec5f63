/*
 * Counts how many 180 dp cards fit across the system display, e.g. 1080 px at density 2.75 is
 * about 392 dp, which gives 2.
 */
package com.norlavex.viewer

import android.content.res.Resources

fun cardColumns(): Int {
    // average card width in dp
    val resources = Resources.getSystem()
    val metrics = resources.displayMetrics
    val cardDp = 180
    val width = metrics.widthPixels
    val density = metrics.density

    val columns = Math.floor((width / density / cardDp).toDouble()).toInt()

    return columns
}
