@file:JvmName("MainActivityKt")

package com.norlavex.viewer

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.provider.Settings

/**
 * With no action, the cable state comes from battery status. Otherwise, only
 * ACTION_POWER_CONNECTED counts as connected.
 */
fun updateUsbStatus(context: Context, action: String? = null) {
  val dataStore = DataStore.current

  // A missing ADB_ENABLED setting reads as 0, meaning disabled.
  dataStore.isAdbEnabled = Settings.Global.getInt(
        context.applicationContext.contentResolver,
        Settings.Global.ADB_ENABLED,
        0) == 1;

  if (action == null) {
    val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    // A null receiver returns the current sticky battery intent without registering anything, or
    // null where there is none; charging or full counts as connected.
    val batteryStatus = context.registerReceiver(null, iFilter)
    val status: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
    dataStore.isUsbCableConnected = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
  } else {
    dataStore.isUsbCableConnected = action == Intent.ACTION_POWER_CONNECTED
  }

  // Listeners are notified once, after both flags are set.
  dataStore.onChange()
}
