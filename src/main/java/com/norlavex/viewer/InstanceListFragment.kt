/*
 * Hosts the live instance list and an empty-state panel that names the current Wi-Fi network.
 * onCreateView inflates the list, adds the empty panel to the same root, gives the adapter this
 * fragment and fills in the network name. changeEmptyView swaps which of the two is visible.
 * Between onStart and onStop, a connectivity broadcast receiver keeps the network name current.
 */
package com.norlavex.viewer

import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class InstanceListFragment: Fragment() {
    lateinit var mListView: RecyclerView
    lateinit var mEmptyView: View
    lateinit var mNetworkNameView: TextView

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return (inflater!!.inflate(R.layout.instance_list_view, container, false) as ViewGroup).apply {
            mListView = findViewById<View>(R.id.instance_list_view) as RecyclerView
            // The panel is inflated with the root as parent to get its layout params but is not
            // attached yet; it is added explicitly on the next line so it sits beside the list.
            mEmptyView = inflater.inflate(R.layout.empty_state_live, this, false)
            addView(mEmptyView)

            mListView.layoutManager = LinearLayoutManager(context)
            mListView.adapter = FramerInstanceListAdapter(context, this@InstanceListFragment)

            mNetworkNameView = mEmptyView.findViewById(R.id.empty_network_name)

            updateWifiName()
        }
    }

    /**
     * The SSID is shown only when Wi-Fi is on and the supplicant state maps to connected or
     * obtaining an address; every other case falls through to the placeholder text.
     */
    fun updateWifiName() {
        (activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).apply {
            if (isWifiEnabled) {
                val wifiInfo = connectionInfo
                if (wifiInfo != null) {
                    val state = WifiInfo.getDetailedStateOf(wifiInfo.supplicantState)
                    if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        val wifiName = wifiInfo.ssid
                        // Android reports UTF-8 SSIDs wrapped in double quotes, so a quoted Office
                        // is shown as plain Office; a value without quotes at both ends is left
                        // unchanged.
                        mNetworkNameView.text = wifiName.removeSurrounding("\"")
                        return
                    }
                }
            }
        }

        mNetworkNameView.text = "(No Wi-Fi Connection)"
    }

    fun changeEmptyView(isEmpty: Boolean ) {
        mEmptyView.visibility     = if (isEmpty) View.VISIBLE else View.GONE
        mListView.visibility      = if (isEmpty) View.GONE else View.VISIBLE

        (activity as? MainActivity)?.updateUsbSnackbar()
    }

    val broadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateWifiName()
        }
    }

    override fun onStart() {
        super.onStart()
        activity.title = getString(R.string.live)
        // This registration is paired with the unregister in onStop. onCreateView has already run
        // by onStart, so mNetworkNameView is set whenever the receiver fires.
        activity.registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onStop() {
        super.onStop()
        activity.unregisterReceiver(broadcastReceiver)
    }
}
