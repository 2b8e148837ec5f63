/*
 * Shows one FramerInstance as a card with its name and a type-based icon, and forwards taps to
 * MainActivity. setModel stores the instance that the click handler later reads, so it has to run
 * before the card can be tapped.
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

class FramerInstanceCard(private val mContext: Context, parent: ViewGroup)
    : RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.instance_card, parent, false)) {
    lateinit var mInstance: FramerInstance
    val mImageView: ImageView = itemView.findViewById(R.id.network_card_image)

    val mNameView: TextView = itemView.findViewById(R.id.network_card_text)

    init {
        // Set up once per holder; because holders are recycled, each tap acts on whatever instance
        // the latest setModel stored.
        itemView.onClick {
            Log.i(TAG, "framer instance selected: $mInstance")

            val main = mContext
            if (main is MainActivity)
                main.showProjectListFor(mInstance)
        }
    }

    fun setModel(instance: FramerInstance) {
        mInstance = instance

        // A NetworkFramerInstance with an empty name shows its IPv4 address instead; other types
        // keep the empty name.
        var name = instance.name
        if (name.isEmpty() && instance is NetworkFramerInstance) {
            name = instance.ip4address
        }

        mNameView.setText(name)
        // Type All is the synthetic row the list adapter puts first; any type other than All or
        // Usb gets the Wi-Fi icon.
        if (instance.type == FramerInstance.Type.All) {
            mImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_all))
        } else if (instance.type == FramerInstance.Type.Usb) {
            mImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_usb))
        } else {
            // all other instances are basically over the network
            mImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_wifi))
        }
    }
}
