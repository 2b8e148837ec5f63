/*
 * Holds a sorted copy of the data store's instances for a RecyclerView of FramerInstanceCard rows.
 * If the context provides a DataStore, init subscribes and loads the current instances at once.
 * Each change re-sorts, prepends an All entry, redraws the whole list and tells the fragment
 * whether it is empty.
 */
package com.norlavex.viewer

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.ViewGroup

class FramerInstanceListAdapter(private val mContext: Context, private val mFragment: InstanceListFragment) : RecyclerView.Adapter<FramerInstanceCard>(), DataStore.Listener {

    private var mInstances = ArrayList<FramerInstance>()

    init {
        // Any other context leaves the list empty until updateInstances is called directly.
        when (mContext) {
            is DataStore.GetDataStore -> {
                mContext.getDataStore().addListener(this)
                onChange(mContext.getDataStore())
            }
        }
    }

    override fun onChange(model: DataStore) {
        updateInstances(model.instances)
    }

    fun updateInstances(changedInstances: Collection<FramerInstance>) {
        val comparator = compareBy<FramerInstance>({ it.type })
        val caseInsensitiveOrder: Comparator<String> = String.CASE_INSENSITIVE_ORDER
        // Orders by type first and, within one type, by case-insensitive name, so "alpha" comes
        // before "Beta".
        val collection = changedInstances.sortedWith(
                object : Comparator<FramerInstance> {
                    override fun compare(o1: FramerInstance?, o2: FramerInstance?): Int {
                        val result = comparator.compare(o1!!, o2!!)
                        return if (result == 0) caseInsensitiveOrder.compare(o1.name, o2.name) else result
                    }
                })
        mInstances = ArrayList(collection)
        // Empty input stays at zero rows, with no lone All row, so the empty view can show; three
        // instances become four rows with All at position 0.
        if (mInstances.size > 0) {
            mInstances.add(0, FramerInstance(FramerInstance.Type.All, "all", "All"))
        }

        notifyDataSetChanged()

        Log.d(TAG, "updated instances: ${mInstances.size}")
        mFragment.changeEmptyView(mInstances.size == 0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FramerInstanceCard {
        return FramerInstanceCard(mContext, parent)
    }

    override fun onBindViewHolder(holder: FramerInstanceCard, position: Int) {
        holder.setModel(mInstances.get(position))
    }

    override fun getItemCount(): Int {
        return mInstances.size
    }

}
