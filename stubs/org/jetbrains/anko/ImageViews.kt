// Stand-in for Anko's ImageView.imageResource (Anko is not served): only the setter is called.
package org.jetbrains.anko

import android.widget.ImageView

/**
 * Anko's getter throws AnkoException rather than this exception.
 */
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource has no getter")
    set(value) = setImageResource(value)
