/*
 * Shows recently opened projects as a single-column list and swaps in an empty-state view when
 * told the list is empty. onCreateView builds both views and the adapter. onResume then loads the
 * stored recents, adds a clipboard link entry and starts listening for preference changes. onStop
 * stops that listening, and each preference change reloads the recents into the adapter.
 */
package com.norlavex.viewer

import android.app.Fragment
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil

class RecentListFragment : Fragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    lateinit var mListView: RecyclerView
    lateinit var mEmptyView: View
    lateinit var mAdapter: RecentListAdapter

    /**
     * Keeps exactly one of the two views visible; GONE also removes the hidden one from layout.
     */
    fun changeEmptyView(isEmpty: Boolean) {
        mEmptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        mListView.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.project_list_view, container, false)
        // The empty-state view is added as a child below, so the root must be a ViewGroup; any
        // other root makes this throw.
        if (rootView !is ViewGroup) {
            throw Exception("cannot find project_list_view as RecyclerView")
        }
        mListView= rootView.findViewById(R.id.list_view) as RecyclerView
        // Inflated against container for layout params but not attached, then added to rootView
        // explicitly.
        mEmptyView = inflater.inflate(R.layout.empty_state_recents, container, false)
        rootView.addView(mEmptyView)
        val context = rootView.context
        // A span count of 1 gives one item per row.
        mListView.layoutManager = GridLayoutManager(context,1)
        mAdapter = RecentListAdapter(context, this)
        mListView.adapter = mAdapter

        return rootView
    }

    override fun onStart() {
        super.onStart()
        activity.setTitle(getString(R.string.recent))
    }

    override fun onResume() {
        super.onResume()
        val preferences = DataStore.current.getRecentPreferences(view.context)
        // Paired with the unregister call in onStop, so updates arrive only while the fragment is
        // started.
        preferences.registerOnSharedPreferenceChangeListener(this)
        val projects = DataStore.current.allRecentProjects(preferences).toMutableList()
        val clip = (view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        // Only the first clip item is read; with no clip the list stays as the stored recents.
        val item = clip?.getItemAt(0)
        if (item != null) {
            val url = item.coerceToText(view.context).toString()
            if (URLUtil.isValidUrl(url)) {
                // The clipboard entry goes after all stored recents and is marked with
                // CLIPBOARD_ID.
                projects.add(FramerProject(url, getString(R.string.copied_link), CLIPBOARD_ID))
            }
        }
        mAdapter.updateProjects(projects)
    }

    override fun onStop() {
        super.onStop()
        val preferences = DataStore.current.getRecentPreferences(view.context)
        preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String) {
        // Rebuilds the adapter data from the stored recents alone, with no clipboard check.
        mAdapter.updateProjects(DataStore.current.allRecentProjects(preferences))
    }
}
