/*
 * Binds one downloaded project to a RecyclerView card and sends taps either to opening the project
 * or to marking it for deletion. The adapter's inEditMode flag decides which. A long press puts
 * the adapter into edit mode and marks the pressed card, and after that taps on the card or on its
 * overlay toggle the mark. The mark is stored as the project's saved flag, where false means
 * marked.
 */
package com.norlavex.viewer

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onLongClick

/**
 * Custom RecyclerView ViewHolder that has a click listener to select a project,
 * a long click to enter "delete" mode
 */
class DownloadedCard(private val mContext: Context, parent: ViewGroup, val mAdapter: DownloadedListAdapter) :
        RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.project_card, parent, false)) {
    lateinit var mProject : FramerProject
    val mNameView = itemView.findViewById(R.id.project_card_text) as TextView
    val mImageView = itemView.findViewById(R.id.project_card_image) as ImageView
    val mOverlay = itemView.findViewById(R.id.project_card_delete_overlay) as View

    init {
        itemView.onLongClick {
            Log.i(TAG, "Starting Edit Mode")
            mAdapter.startEditMode()
            if (!mAdapter.inEditMode)
                throw Exception("PSPEPEPEP")
            toggleDeleteMark()
        }
        itemView.onClick {
            // When in "delete" mode, a tap means "mark for delete"
            if (mAdapter.inEditMode) {
                Log.i(TAG, "downloaded project marked for deletion " + mProject)
                toggleDeleteMark()
            } else {
                Log.i(TAG, "downloaded project selected " + mProject)
                if (mContext is MainActivity) {
                    mContext.openProject(mProject)
                }
            }
        }

        mOverlay.onClick {
            Log.i(TAG, "downloaded project unmarked for deletion " + mProject)
            toggleDeleteMark()
        }
    }


    fun toggleDeleteMark() {
        if (!mAdapter.inEditMode) return;
        // Flipping saved is the mark itself, and both the overlay below and the adapter's
        // updateEditMode read it afterwards.
        mProject.saved = !mProject.saved

        mOverlay.visibility = if (mProject.saved) View.GONE else View.VISIBLE

        mAdapter.notifyItemChanged(adapterPosition)
        mAdapter.updateEditMode()
    }

    fun setModel(project: FramerProject) {
        mProject = project
        mNameView.text = project.name
        // Outside edit mode the overlay stays hidden even when saved is false.
        mOverlay.visibility = if (mAdapter.inEditMode && !mProject.saved) View.VISIBLE else View.GONE

        // The placeholder is set first, so a recycled card does not show the previous project's
        // image while the bitmap loads.
        mImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_placeholder))
        mImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        project.loadBitmap(mContext) {

            // The card may be rebound to another project before this callback runs, so a bitmap
            // for a project this card no longer shows is dropped.
            if ((it != null) && (mProject == project)) {
                mImageView.setImageBitmap(it)
                mImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }
    }
}
