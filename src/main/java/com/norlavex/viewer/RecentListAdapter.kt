package com.norlavex.viewer

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.ViewGroup

import java.util.ArrayList

class RecentListAdapter(val mContext: Context, val mFragment: RecentListFragment)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mProjects = ArrayList<FramerProject>()
    /**
     * View type ids: HEADER is 0 and PROJECT is 1.
     */
    private var HEADER: Int = 0
    private val PROJECT = HEADER + 1

    public fun updateProjects(changedProjects: Collection<FramerProject>): Unit {
        // Newest first; the incoming collection replaces the list rather than merging into it.
        val reordered: List<FramerProject> = changedProjects.sortedByDescending { it.time }
        mProjects = ArrayList(reordered)
        notifyDataSetChanged()
        Log.d(TAG, "updated instances: " + mProjects.size)
        // The empty state is shown only when no projects remain.
        mFragment.changeEmptyView(mProjects.size == 0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // create a new view
        if (viewType == HEADER) {
            return RecentHeader(mContext, parent, this)
        } else {
            return RecentCard(mContext, parent, this)
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        val itemViewType = holder.getItemViewType()
        if (itemViewType == PROJECT) {
            var index = position
            // More rows than projects means the two headers are present at positions 0 and 2.
            if (getItemCount() > mProjects.size){
                // when the list includes the headers, transform position to the index in the list of projects
                index = if (position > 1) position - 2 else 0
            }
            val view = (holder as RecentCard)
            val item = mProjects[index]
            view.setModel(item)
        } else if (itemViewType == HEADER) {
            if (position == 0) { // header
                (holder as RecentHeader).setText(R.string.clipboard_header)
            } else if (position == 2) { 
                (holder as RecentHeader).setText(R.string.history_header)
            }
        }
    }

    override fun getItemCount(): Int {
        val projectsCount = mProjects.size
        // Headers appear only when the newest project is the clipboard entry and at least one
        // other project exists. A clipboard entry alone shows none.
        val hasClipboardCard: Boolean = 
            projectsCount > 0 
            && mProjects.first().id == CLIPBOARD_ID
            && projectsCount > 1
        
        val totalCount = 
            if (hasClipboardCard) {
                    // header + clipboard + header + recent projects
                    projectsCount + 2
            }
            else {
                    projectsCount
            }

        return totalCount
    }

    override fun getItemViewType(unadjustedPosition: Int): Int {
        
        // if there are any headers to be shown, return header view type for the position to be used to choose the appropriate view
        if (getItemCount() > mProjects.size) {
            // These header positions must match the index mapping and header labels in
            // onBindViewHolder.
            return when (unadjustedPosition) {
                0 -> HEADER
                2 -> HEADER
                else -> PROJECT
            }
        } else {
            return PROJECT;
        }
    }
}
