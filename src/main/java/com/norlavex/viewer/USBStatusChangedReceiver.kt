/*
 * Passes each broadcast's action to updateUsbStatus, or null if no intent; it ignores calls
 * without a context.
 */
package com.norlavex.viewer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class USBStatusChangedReceiver() : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            return
        }

        updateUsbStatus(context, intent?.action)
    }


}
