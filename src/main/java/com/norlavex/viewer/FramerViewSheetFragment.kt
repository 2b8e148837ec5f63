/*
 * Shows a bottom-sheet list of actions and reports the chosen one to its host. newInstance stores
 * a title and extra action tags in the arguments, and onViewCreated hands them to ItemAdapter. The
 * adapter builds a title row, a refresh row, the extras and a close row. Tapping a row sends its
 * tag to the Listener found in onAttach and then dismisses the sheet; onDismiss then tells that
 * Listener the sheet closed.
 */
package com.norlavex.viewer

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import kotlinx.android.synthetic.main.framer_view_sheet.*
import org.jetbrains.anko.imageResource

class FramerViewSheetFragment: BottomSheetDialogFragment() {

    /**
     * onAttach casts the host to this interface, so a host that does not implement it fails with a
     * ClassCastException when the sheet attaches.
     */
    interface Listener {
        fun onSheetItemClicked(tag: String)
        fun onSheetDismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.framer_view_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        list.layoutManager = LinearLayoutManager(context)
        // The double-bang on arguments means the sheet must be built through newInstance, or some
        // other path that sets both keys, before it is shown.
        list.adapter = ItemAdapter(arguments!!.getString(ARG_TITLE), arguments!!.getStringArrayList(ARG_ITEMS))
    }

    private var mListener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A parent fragment is preferred over the activity as listener, so a sheet shown from a
        // child fragment manager reports to that fragment.
        parentFragment?.let {
            mListener = it as Listener
        } ?: run {
            mListener = context as Listener
        }
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // This also runs for the dismiss that follows an item click, so the host gets
        // onSheetDismiss after onSheetItemClicked.
        mListener?.onSheetDismiss()
        super.onDismiss(dialog)
    }

    inner class ViewHolder(inflater: LayoutInflater, layout: Int, parent: ViewGroup):
            RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {

        private var mText: TextView? = null
        private var mImage: ImageView? = null
        /**
         * The title row is never tagged, so its empty tag makes the click listener ignore taps
         * there. Title rows have their own view type, so a recycled action holder never brings a
         * leftover tag into that slot.
         */
        internal var tag = ""

        var text: CharSequence?
            get() = mText?.text
            set(value) { mText?.text = value }

        fun setIcon(resource: Int) {
            mImage?.imageResource = resource
        }

        init {
            itemView.setOnClickListener { _ ->
                mListener?.let {
                    if (tag == "") return@let
                    it.onSheetItemClicked(tag)
                    dismiss()
                }
            }
            mText = itemView.findViewById(R.id.text)
            mImage = itemView.findViewById(R.id.image)
        }
    }

    private inner class ItemAdapter(private val mTitle: String, private val mExtraItems: ArrayList<String>): RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // viewType is the layout resource id returned by getItemViewType, so it can be
            // inflated directly.
            return ViewHolder(LayoutInflater.from(parent.context), viewType, parent)
        }

        // Title row, refresh row and close row around the extra items
        override fun getItemCount() = mExtraItems.size + 3

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (position == 0) {
                holder.text = mTitle
            } else {
                // With two extra items the count is 5: position 1 is refresh, positions 2 and 3
                // map to mExtraItems[0] and [1], and position 4 is close.
                val tag = when (position) {
                    1 -> REFRESH_ITEM_TAG
                    itemCount - 1 -> CLOSE_ITEM_TAG
                    else -> mExtraItems[position - 2]
                }

                holder.tag = tag ?: return
                // Label and icon are looked up by name. For tag download, the string
                // sheet_action_download is the label, and the value of string
                // sheet_action_download_icon is the name of a drawable.
                holder.text = getString(resources.getIdentifier("sheet_action_" + tag, "string", context!!.packageName))
                holder.setIcon(resources.getIdentifier(getString(resources.getIdentifier( "sheet_action_" + tag + "_icon", "string", context!!.packageName)), "drawable", context!!.packageName))
            }
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> R.layout.framer_view_sheet_title_item
                else -> R.layout.framer_view_sheet_item
            }
        }
    }

    companion object {
        /**
         * The adapter adds only refresh and close itself; the other tags appear only when passed
         * in extraItemTags.
         */
        const val REFRESH_ITEM_TAG = "refresh"
        const val DELETE_ITEM_TAG = "delete"
        const val CLOSE_ITEM_TAG = "close"
        const val DOWNLOAD_ITEM_TAG = "download"

        internal const val ARG_ITEMS = "items"
        internal const val ARG_TITLE = "title"

        fun newInstance(title: String, extraItemTags: ArrayList<String>): FramerViewSheetFragment {
            return FramerViewSheetFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putStringArrayList(ARG_ITEMS, extraItemTags)
                }
            }
        }
    }
}
