package com.norlavex.viewer

/**
 * Log tag used by the adapter's logging calls.
 */
val TAG = "DownloadList"
