/*
 * Shows one FramerProject as a card and opens it through MainActivity when tapped. setModel first
 * shows the name with a centred placeholder. Once loadBitmap delivers an image, it swaps in the
 * preview with centre-crop scaling.
 */
package com.norlavex.viewer

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko.sdk25.coroutines.onClick

class FramerProjectCard (private val mContext: Context, parent: ViewGroup)
    : RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.project_card, parent, false)) {

    lateinit var mProject: FramerProject

    val mNameView: TextView = itemView.findViewById(R.id.project_card_text)

    val mImageView: ImageView = itemView.findViewById(R.id.project_card_image)

    init {
        itemView.onClick {
            Log.i(TAG, "frame project selected $mProject")

            val main = mContext
            if (main is MainActivity)
                main.openProject(mProject)
        }
    }

    fun setModel(project: FramerProject) {
        mProject = project
        mNameView.setText(project.name)
        mImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_placeholder))
        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)

        // the card may have been rebound to another project before the bitmap arrives
        mProject.loadBitmap(mContext) {
            // Equality here compares URLs, so a card rebound to another object with the same URL
            // still takes the bitmap. A null bitmap keeps the placeholder and its centred scaling.
            if (it != null && mProject == project) {
                mImageView.setImageBitmap(it)
                mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
            }
        }
    }

}
