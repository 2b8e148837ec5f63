/*
 * Feeds a RecyclerView of downloaded projects, one DownloadedCard per entry, and runs a
 * multi-select delete mode over them. The owning fragment pushes fresh lists through
 * updateProjects, which sorts them and tells the fragment whether to show its empty view. During
 * edit mode each project's saved flag doubles as selection state: startEditMode marks every entry
 * saved, entries later set to false count as selected, and the delete action removes those through
 * Downloader.
 */
package com.norlavex.viewer

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup

class DownloadedListAdapter(val mContext: Context, val mFragment: DownloadedListFragment): RecyclerView.Adapter<DownloadedCard>() {
    var mProjects: ArrayList<FramerProject> = ArrayList()
    var mEditMode: ActionMode? = null
    var inEditMode: Boolean = false

    fun startEditMode() {
        if (inEditMode) {
            return
        }
        inEditMode = true
        // Clears any earlier selection, so nothing is chosen when the mode opens and a stale false
        // flag cannot cause a deletion.
        mProjects.forEach { it.saved = true }
        mFragment.activity.startActionMode(object: ActionMode.Callback {
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.delete -> {
                        mProjects.forEach {
                            if (!it.saved){
                                Log.i(TAG, "deleting $it")
                                Downloader.deleteDownloadedProject(mContext, it);
                            }
                        }
                        mode.finish()
                        return true

                    }
                    else -> return false
                }
            }

            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                mode.menuInflater.inflate(R.menu.download_delete_action, menu)
                mEditMode = mode
                return true
            }

            // Returning false tells the framework the menu was left unchanged.
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode?) {
                mEditMode = null
                inEditMode = false
                // Rebinds every card so they leave their edit-mode look whenever the mode ends,
                // whether by delete or by cancelling.
                notifyDataSetChanged()
            }
        })
    }

    fun updateEditMode() {
        if (!inEditMode) {
            return
        }

        // The title shows the selected count; for example, three entries with saved false give
        // "3".
        val itemsSelected = mProjects.count { !it.saved }
        mEditMode?.setTitle(itemsSelected.toString())
    }

    fun updateProjects(changedProjects: Collection<FramerProject>) {
        // Sorted case-insensitively by name, so "beta", "Alpha" become "Alpha", "beta"; the old
        // list is replaced, not merged.
        mProjects = ArrayList(changedProjects.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) {
            it.name
        }))
        notifyDataSetChanged()
        Log.d(TAG, "updated instances: ${mProjects.size}")
        mFragment.changeEmptyView(mProjects.size == 0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadedCard {
        return DownloadedCard(mContext, parent, this);
    }

    override fun onBindViewHolder(holder: DownloadedCard, position: Int) {
        holder.setModel(mProjects[position])
    }

    override fun getItemCount(): Int {
        return mProjects.size
    }

}
