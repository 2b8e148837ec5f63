// Stand-in for Anko's View.onClick and View.onLongClick (Anko is not served): plain listeners
// that run the handler on the main thread. A long click is consumed, so no click follows it.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View

fun View.onClick(handler: (v: View?) -> Unit) = setOnClickListener { handler(it) }

/**
 * Anko returns its returnValue argument, false by default, rather than always true.
 */
fun View.onLongClick(handler: (v: View?) -> Unit) = setOnLongClickListener { handler(it); true }
