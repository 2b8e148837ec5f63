/*
 * Keeps a RecyclerView list of projects in step with a DataStore, sorted by name ignoring case.
 * When the context supplies a store, the adapter registers as its listener at construction, and
 * each change rebuilds the list, refreshes every row and tells the fragment whether to show its
 * empty view.
 */
package com.norlavex.viewer

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.ViewGroup

class FramerProjectListAdapter(val mContext: Context, val mFragment: ProjectListFragment):
        RecyclerView.Adapter<FramerProjectCard>(),
        DataStore.Listener
{
    private var mProjects = ArrayList<FramerProject>()

    init {
        if (mContext is DataStore.GetDataStore) {
            mContext.getDataStore().addListener(this)
            // Called once right away so the list is filled before the first change arrives.
            onChange(mContext.getDataStore())
        }
    }

    override fun onChange(store: DataStore) {
        val current = store.currentInstance
        // An instance of type All merges the projects of every instance.
        if (current != null && current.type == FramerInstance.Type.All) {
            val projects = store.instances.flatMap { i -> i.projects }
            updateProjects(projects)
        } else {
            val projects = store.currentInstance?.projects
            if (projects != null) {
                updateProjects(projects)
            } else {
                updateProjects(ArrayList<FramerProject>())
                if (mFragment.isRunning) {
                    mFragment.fragmentManager.popBackStack()
                }
            }
        }
    }

    fun updateProjects(changedProjects: Collection<FramerProject>) {
        // For example, names "beta" and "Alpha" sort as "Alpha", "beta".
        mProjects = ArrayList(changedProjects.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER, { i -> i.name })))
        notifyDataSetChanged()
        Log.d(TAG, "updated instances: ${mProjects.size}")
        mFragment.changeEmptyView(mProjects.size == 0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FramerProjectCard {
        return FramerProjectCard(mContext, parent)
    }

    override fun onBindViewHolder(holder: FramerProjectCard, position: Int) {
        holder.setModel(mProjects[position])
    }

    override fun getItemCount(): Int {
        return mProjects.size
    }

}
