package com.norlavex.viewer

/**
 * Milliseconds a lost service may reappear before its instance is dropped.
 */
val REMOVAL_DELAY = 1000L
