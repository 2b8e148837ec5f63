package com.norlavex.viewer

/**
 * Module-wide log tag, used by the adapter's Log.d calls.
 */
internal val TAG = "ProjectList"
