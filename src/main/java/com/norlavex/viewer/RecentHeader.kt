/*
 * Section header row whose text is set from a string resource.
 */
package com.norlavex.viewer

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

class RecentHeader(
        private val mContext: Context,
        parent: ViewGroup,
        val mAdapter: RecentListAdapter
    )
    : RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recent_header, parent, false)) {

    /**
     * textResourceId must be a string resource.
     */
    public fun setText(textResourceId: Int){
        // Casts the inflated root to TextView, so the recent_header layout's root must be a
        // TextView or this throws.
        val itemView = itemView as TextView
        itemView.setText(itemView.context.getString(textResourceId))
    }
}
