/*
 * Represents a USB-type instance that watches a TCP connection on the local host and runs a
 * callback once that connection ends. port must be set before monitorConnection is called.
 * compareTo orders instances by id alone.
 */
package com.norlavex.viewer

import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread

class USBFramerInstance(
    id: String,
    name: String,
) : FramerInstance(FramerInstance.Type.Usb, id, name) {

    var port: Int = 0
    var socketCheck: Socket? = null
    fun monitorConnection(closedCallback: () -> Any?) {

        // Once a socket has been recorded, later calls return without starting another watcher
        // thread.
        if (socketCheck != null) {
            return
        }

        thread {
            try {
                val socket = Socket(InetAddress.getLocalHost(), port)
                socketCheck = socket
                // Block until the USB connection closes, then close the socket
                socket.use {
                    while(it.getInputStream().read() >= 0) {

                    }
                }
            } catch (e: IOException) {
                Log.d("monitorConnection", e.toString())
            }
            // Runs on the watcher thread after end of stream or after any IOException, including a
            // refused connection.
            closedCallback()
        }
    }

    override fun compareTo(other: FramerInstance): Int {
        return id.compareTo(other.id)
    }
}
