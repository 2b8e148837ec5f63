package com.norlavex.viewer

/**
 * Log tag shared across the module, not just this file.
 */
internal const val TAG = "RecentList"
