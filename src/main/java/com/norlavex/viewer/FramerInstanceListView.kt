package com.norlavex.viewer

/**
 * Log tag shared by the instance cards and adapter in this package.
 */
internal val TAG = "InstanceList"
