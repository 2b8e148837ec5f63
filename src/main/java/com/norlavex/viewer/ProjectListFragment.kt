/*
 * Shows projects in a grid RecyclerView and swaps it with an empty-state view. onCreateView
 * inflates the layout, adds the empty view to the root, and wires a GridLayoutManager sized by
 * cardColumns() plus an adapter that receives this fragment. changeEmptyView toggles between the
 * two views, onStart titles the activity after the current instance, and isRunning is true only
 * between onResume and onPause.
 */
package com.norlavex.viewer

import android.app.Fragment
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class ProjectListFragment : Fragment() {
    lateinit var mListView: RecyclerView
    lateinit var mEmptyView: View
    var isRunning = false

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater!!.inflate(R.layout.project_list_view, container, false)

        // The root must be a ViewGroup so the empty view can be added to it; any other root type
        // throws.
        if (layout is ViewGroup) {
            mListView = layout.findViewById(R.id.list_view) as RecyclerView
            mEmptyView = inflater.inflate(R.layout.empty_state_projects, container, false)
            layout.addView(mEmptyView)

            val context = layout.getContext()
            val columns = cardColumns()
            mListView.setLayoutManager(GridLayoutManager(context, columns))
            mListView.setAdapter(FramerProjectListAdapter(context, this))

        } else {
            throw Exception("cannot find project_list_view as RecyclerView")
        }

        return layout
    }

    /**
     * Requires onCreateView to have run first, since both views are lateinit.
     */
    fun changeEmptyView(isEmpty: Boolean) {
        mEmptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        mListView.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }
    override fun onStart() {
        super.onStart()
        val current = DataStore.current.currentInstance
        getActivity().title = current?.name
    }

    override fun onResume() {
        super.onResume()
        isRunning = true
    }

    override fun onPause() {
        super.onPause()
        isRunning = false
    }
}
