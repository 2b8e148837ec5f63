// Stand-in for the Kotlin Android Extensions synthetic view of layout framer_view_sheet (the
// compiler plugin behind it exists for Gradle only): the fragment's view `list`.
package kotlinx.android.synthetic.main.framer_view_sheet

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import com.norlavex.viewer.R

/**
 * With no view this throws, where the plugin's property gives null.
 */
val Fragment.list: RecyclerView
    get() = view!!.findViewById(R.id.list)
