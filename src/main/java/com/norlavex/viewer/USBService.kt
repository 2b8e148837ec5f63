/*
 * Runs a bound, sticky service that tracks servers on localhost ports, each held in mInstances
 * under a name-version-port key. onStartCommand reads name, port and framerVersion from the start
 * intent, creates or reuses a USBFramerInstance, and arms its connection monitor so the entry is
 * dropped later. It then pushes the map to mDataStore and requests the server's project list over
 * HTTP. The response is merged into the instance's cached projects. mDataStore stays null until a
 * bound client sets it, so updates made before then are silently skipped.
 */
package com.norlavex.viewer

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import java.net.MalformedURLException
import java.net.URL

class USBService : Service() {
    companion object {
        var TAG = USBService::class.java.simpleName
    }

    inner class ServiceBinder : Binder() {
        val service: USBService
            get() = this@USBService
    }

    public val mInstances = HashMap<String, USBFramerInstance>()
    public var mDataStore: DataStore? = null

    /**
     * Main-looper handler, so removals coming from the connection monitor run on the same thread
     * as onStartCommand.
     */
    public val mMainHandler = Handler(Looper.getMainLooper())

    private var mBinder = ServiceBinder()

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand()")
        // START_STICKY restarts can deliver a null intent, which this check ignores.
        if (intent?.extras != null) {
            var name = intent.extras?.get("name") as? String
            var port = intent.extras?.get("port") as? Int
            var framerVersion = intent.extras?.get("framerVersion") as? String

            Log.d(TAG, "name: $name, port: $port")

            if (name != null && port != null) {
                // The key is built before any display suffix is added, e.g. "Phone", "beta/1",
                // 8080 gives "Phone-beta/1-8080"; a missing version gives "Phone-null-8080".
                var key = "$name-$framerVersion-$port"

                // Only the display name changes, e.g. "Phone" with "beta/2" becomes "Phone
                // (Beta)".
                framerVersion?.let { version ->
                    if (version.startsWith("beta/")) {
                        name += " (Beta)"
                    }
                    if (version.startsWith("local")) {
                        name += " (Dev)"
                    }
                }

                // A reused instance keeps its cached projects and original name; only its port and
                // monitor are refreshed.
                var instance = mInstances.get(key)
                if (instance == null) {
                    instance = USBFramerInstance(key, name!!)
                }
                instance.port = port
                // The callback is posted to the main looper so the map is changed and republished
                // there.
                instance.monitorConnection {
                    mMainHandler.post {
                        mInstances.remove(key)
                        updateDataStore()
                    }
                }
                mInstances.put(key, instance)
                updateDataStore()

                updateInstance(instance)
            }
        }

        // Asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy()")
        mInstances.clear()
        // This only drops queued messages with what == 0; posted Runnables are not targeted by
        // this call.
        mMainHandler.removeMessages(0)
        updateDataStore()
        mDataStore = null
    }

    override fun onCreate() {
        Log.i(TAG, "onCreate()")

    }

    fun updateDataStore() {
        mDataStore?.setInstancesFor(FramerInstance.Type.Usb, mInstances.values)
    }

    private fun updateInstance(instance: USBFramerInstance) {
        // Port 0 means no server to query.
        if (instance.port == 0) {
            return
        }
        try {
            val port = instance.port
            val baseUrl = URL("http", "localhost", port, "/")
            // The listed project urls are relative and are resolved against baseUrl below.
            val listUrl = URL(baseUrl, "/_server/api/list").toExternalForm()
            val request = GsonRequest<ListProjectResponse>(
                listUrl,
                ListProjectResponse::class.java,
                Response.Listener<ListProjectResponse> {
                    val list = it.getResult() ?: return@Listener
                    // Null entries are dropped, and the set lets matched entries be removed as
                    // they are found.
                    val latestProjects = HashSet<FramerProject>(list.filterNotNull())
                    val projectsToDelete = ArrayList<FramerProject>()
                    // Mark projects in the list cached that should be deleted.
                    for (project in instance.projects) {
                        // Listed urls are relative to the server; a cached project's url was
                        // resolved against baseUrl.
                        val latest = latestProjects.firstOrNull { URL(baseUrl, it.getUrl()).toExternalForm() == project.getUrl() }
                        // A matched entry is removed from the set, so only projects not yet cached
                        // remain for the add loop.
                        if (latest != null) {
                            // This project is cached already, don't add it.
                            latestProjects.remove(latest)
                        } else {
                            // This project is no longer listed, mark for deletion.
                            projectsToDelete.add(project)
                        }
                    }

                    // Remove projects from the cache list.
                    instance.projects.removeAll(projectsToDelete)

                    // Add remaining projects to the cache list.
                    for (project in latestProjects) {
                        if (!project.saved) {
                            // Don't add projects that are not saved.
                            continue
                        }
                        try {
                            val urlString = URL(baseUrl, project.getUrl())
                                .toExternalForm()
                            var projectName: String = project.name
                            // Strips the 7-character ".framer" suffix, e.g. "Demo.framer" becomes
                            // "Demo".
                            if (projectName.endsWith(".framer")) {
                                projectName = projectName.substring(
                                    0,
                                    projectName.length - 7
                                )
                            }
                            instance.projects.add(
                                FramerProject(urlString, projectName)
                            )
                        } catch (e: MalformedURLException) {
                            Log.wtf(TAG, e)
                        }
                    }
                    // Listeners are notified once, after all removals and additions.
                    mDataStore?.onChange()
                },
                Response.ErrorListener {
                    Log.e(TAG, "Could not list projects: $it")
                })

            // Caching is turned off so each call returns the server's current list.
            request.setShouldCache(false)
            // Timeout of 5000 ms with one retry.
            request.setRetryPolicy(
                DefaultRetryPolicy(
                    5 * 1000, 1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            RequestQueue.getInstance(applicationContext).add(request)
        } catch (e: MalformedURLException) {
            Log.wtf(TAG, e)
        }
    }

    private class ListProjectResponse {
        /**
         * Starts empty, but deserialization may set it to null, which the listener treats as no
         * response.
         */
        private var result: ArrayList<FramerProject?>? = ArrayList()
        fun getResult(): ArrayList<FramerProject?>? {
            return result
        }

        fun setResult(result: ArrayList<FramerProject?>?) {
            this.result = result
        }

        override fun toString(): String {
            return if (result != null) {
                result.toString()
            } else {
                "[]"
            }
        }
    }
}
