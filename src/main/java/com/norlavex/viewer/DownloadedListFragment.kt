/*
 * Shows downloaded projects in a grid and keeps that list in step with Downloader's shared
 * preferences. onCreateView builds the list, the empty-state view and the adapter. onStart then
 * loads the current projects and listens for preference changes. onStop removes the listener and
 * closes any open delete mode, and the adapter calls back into changeEmptyView after each update.
 */
package com.norlavex.viewer

import android.app.Fragment
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class DownloadedListFragment: Fragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    lateinit var mListView: RecyclerView
    lateinit var mAdapter: DownloadedListAdapter
    lateinit var mEmptyView: View

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.project_list_view, container, false)
        // The root must be a ViewGroup because the empty-state view is added into it below.
        if (!(view is ViewGroup)) {
            throw Exception("cannot find project_list_view as RecyclerView")
        }
        mListView = view.findViewById(R.id.list_view) as RecyclerView

        mEmptyView = inflater.inflate(R.layout.empty_state_download, container, false)
        view.addView(mEmptyView)

        val context = view.context
        val gridLayout = GridLayoutManager(context, cardColumns())

        mListView.layoutManager = gridLayout

        mAdapter = DownloadedListAdapter(context, this)

        mListView.adapter = mAdapter

        return view
    }

    fun changeEmptyView(isEmpty: Boolean) {
        mEmptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        mListView.visibility = if (!isEmpty) View.VISIBLE else View.GONE
    }

    override fun onStart() {
        super.onStart()
        activity.setTitle(getString(R.string.downloads))
        val context = view.context
        val prefs = Downloader.getPreferences(context)
        prefs.registerOnSharedPreferenceChangeListener(this)
        // Reloads on every start, since changes made while the fragment was stopped reached no
        // listener.
        mAdapter.updateProjects(Downloader.allDownloadedProjects(prefs))
    }

    override fun onStop() {
        super.onStop()
        val context = view.context
        Downloader.getPreferences(context).unregisterOnSharedPreferenceChangeListener(this)
        // Ends a pending delete mode without deleting anything; its destroy callback resets the
        // adapter's edit state.
        mAdapter.mEditMode?.finish()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String) {
        // A change to any key reloads the whole list, because the key is never checked.
        mAdapter.updateProjects(Downloader.allDownloadedProjects(preferences))
    }
}
