/*
 * Holds one card in the recent list, showing a project's name, its URL or "Downloaded", and an
 * image. setModel must run before any click, because the click handler reads the lateinit
 * mProject. It sets an icon first and replaces it when loadBitmap delivers a bitmap. Clicking
 * opens the project through MainActivity.
 */
package com.norlavex.viewer

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko.sdk25.coroutines.onClick

class RecentCard(
        private val mContext: Context,
        parent: ViewGroup,
        val mAdapter: RecentListAdapter
    )
    : RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recent_project_card, parent, false)) {
    lateinit var mProject: FramerProject

    val mNameView: TextView
    val mUrlView: TextView
    val mImageView: ImageView

    public fun setModel(project: FramerProject) {
        mProject = project
        mNameView.text = mProject.name
        mUrlView.text = if (mProject.isDownloaded()) "Downloaded" else mProject.getUrl()

        // The clipboard entry gets a link icon tinted with the primary dark color instead of the
        // placeholder.
        if (project.id == CLIPBOARD_ID) {
            val clipboardIcon = ContextCompat.getDrawable(mContext, R.drawable.ic_insert_link_black_24dp)!!
            DrawableCompat.setTint(clipboardIcon, ContextCompat.getColor(mContext, R.color.colorPrimaryDark))
            mImageView.setImageDrawable(clipboardIcon)
        } else {
            mImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_placeholder_small))
        }
        // Icons stay unscaled and centered; a loaded bitmap switches the card to CENTER_CROP
        // below.
        mImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE

        // only apply the bitmap if this card still shows the same project
        mProject.loadBitmap(mContext) { bitmap ->
            if (bitmap != null && mProject == project) {
                mImageView.setImageBitmap(bitmap)
                mImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }
    }

    init {
        mNameView = itemView.findViewById(R.id.recent_project_card_text) as TextView
        mUrlView = itemView.findViewById(R.id.recent_project_card_url) as TextView
        mImageView = itemView.findViewById(R.id.recent_project_card_image) as ImageView

        itemView.onClick {
            Log.i(TAG, "Recent project selected " + mProject)
            // For the clipboard entry, a new FramerProject is built from its URL and name and
            // opened instead of the entry itself.
            var project = mProject
            if (mProject.id == CLIPBOARD_ID) {
                project = FramerProject(mProject.getUrl(), mProject.name)
            }
            // Clicks do nothing unless the context is a MainActivity.
            if (mContext is MainActivity) {
                mContext.openProject(project)
            }
        }
    }
}
