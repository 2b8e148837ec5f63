/*
 * Runs as a bound Android service that browses the local network over DNS-SD for SERVICE_TYPE. It
 * resolves each found service to a host and port, then queries that host's A and AAAA records. It
 * keeps one NetworkFramerInstance per service name in mInstances, and the whole map is pushed to
 * mDataStore after each change. DNS-SD callbacks post their map changes to mMainHandler, so
 * mInstances and mRecentlyLost are changed on the main thread. Once an instance has an IPv4
 * address and port, updateInstance asks that server over HTTP for its project list and reconciles
 * the instance's projects with it.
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
import com.github.druk.dnssd.BrowseListener
import com.github.druk.dnssd.DNSSDBindable
import com.github.druk.dnssd.DNSSDException
import com.github.druk.dnssd.DNSSDService
import com.github.druk.dnssd.QueryListener
import com.github.druk.dnssd.ResolveListener
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.URL

/**
 * Delay in milliseconds between a serviceLost report and the instance's removal; a service found
 * again within this window keeps its instance.
 */
val REMOVAL_DELAY = 1000L

class ProjectDiscovery : Service() {
    var mDataStore: DataStore? = null

    /**
     * Names reported lost whose delayed removal is still pending; serviceFound clears a name here
     * to cancel its removal.
     */
    val mRecentlyLost = HashSet<String>()
    /**
     * Keyed by the service name from the browse callback, not the resolved full name; each value
     * also holds the resolver that last produced it.
     */
    val mInstances = hashMapOf<String, NetworkFramerInstance>()
    val mMainHandler = Handler(Looper.getMainLooper())

    private lateinit var mDNSSD: DNSSDBindable
    private lateinit var mBrowseService: DNSSDService

    private val mBinder: IBinder = ServiceBinder()

    /**
     * Binding returns the service object itself, so a bound component calls its members and sets
     * mDataStore directly.
     */
    inner class ServiceBinder : Binder() {
        val service: ProjectDiscovery
            get() = this@ProjectDiscovery
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy()")
        // The guard is needed because browse can throw in onCreate, which leaves mBrowseService
        // unset.
        if (::mBrowseService.isInitialized) mBrowseService.stop()

        mInstances.values.forEach { it.activeResolver?.stop() }
        mInstances.clear()

        mMainHandler.removeMessages(0)

        // The map was just cleared, so the store receives an empty collection before its reference
        // is dropped.
        mDataStore?.setInstancesFor(FramerInstance.Type.Network, mInstances.values)
        mDataStore = null
    }

    override fun onCreate() {
        Log.i(TAG, "onCreate()")

        mDNSSD = DNSSDBindable(applicationContext)
        try {
            // The handle returned by browse is kept only so onDestroy can stop browsing.
            mBrowseService = mDNSSD.browse(SERVICE_TYPE, object: BrowseListener {
                override fun serviceFound(browser: DNSSDService, flags: Int, ifIndex: Int, serviceName: String, regType: String, domain: String) {
                    Log.i(TAG, "Service found: $serviceName -- threads: ${Thread.activeCount()}")
                    // Resolving starts at once, while clearing the lost mark is posted; a pending
                    // delayed removal then finds no mark and keeps the instance.
                    startResolve(flags, ifIndex, serviceName, regType, domain)

                    mMainHandler.post {
                        mRecentlyLost.remove(serviceName)
                    }
                }

                override fun serviceLost(browser: DNSSDService, flags: Int, ifIndex: Int, serviceName: String, regType: String, domain: String) {
                    Log.i(TAG, "Lost $serviceName -- threads: ${Thread.activeCount()}")
                    mMainHandler.post {
                        mRecentlyLost.add(serviceName)

                        // Only drop the instance if it has not been found again within the delay.
                        mMainHandler.postDelayed({
                            // Example: lost at 0 ms and found again at 400 ms, the name is gone
                            // from the set by 1000 ms, so nothing is removed.
                            if (mRecentlyLost.contains(serviceName)) {
                                mRecentlyLost.remove(serviceName)
                                val instance = mInstances.remove(serviceName)
                                // The store is updated before the removed instance's resolver is
                                // stopped.
                                mDataStore?.setInstancesFor(FramerInstance.Type.Network, mInstances.values)

                                instance?.activeResolver?.stop()
                            }
                        }, REMOVAL_DELAY)
                    }
                }

                override fun operationFailed(service: DNSSDService, errorCode: Int) {
                    Log.e(TAG, "error: $errorCode")
                }
            })
        } catch (e: DNSSDException) {
            Log.e(TAG, "error", e)
        }
    }

    internal fun startResolve(flags: Int, ifIndex: Int, serviceName: String, regType: String, domain: String) {
        try {
            mDNSSD.resolve(flags, ifIndex, serviceName, regType, domain, object : ResolveListener {
                override fun serviceResolved(resolver: DNSSDService, resolvedFlags: Int, resolvedIfIndex: Int, fullName: String, hostName: String, port: Int,
                    txtRecord: Map<String, String>) {
                    Log.d(TAG, "Resolved $hostName")
                    // serviceName from the browse callback is passed on instead of fullName, so
                    // answers land under the same mInstances key.
                    startQueryRecords(resolver, resolvedFlags, resolvedIfIndex, serviceName, regType, domain, hostName, port, txtRecord)
                }

                override fun operationFailed(service: DNSSDService, errorCode: Int) {
                    Log.e(TAG, "error: $errorCode")
                }
            })
        } catch (e: DNSSDException) {
            Log.e(TAG, e.stackTrace.toString())
        }
    }

    private fun startQueryRecords(resolver: DNSSDService, flags: Int, ifIndex: Int, serviceName: String, regType: String, domain: String,
                                  hostName: String, port: Int, txtRecord: Map<String, String>) {
        // A single listener serves both the A and the AAAA query, so both answers share the same
        // resolver and serviceName.
        val queryListener = object : QueryListener {
            override fun queryAnswered(query: DNSSDService, flags: Int, ifIndex: Int, fullName: String, rrtype: Int, rrclass: Int,
                    rdata: InetAddress, ttl: Int) {
                Log.d(TAG, "Query address $fullName ip: ${rdata.hostAddress} port: $port")
                // Each query is stopped after its first answer, so a host with several addresses
                // records only one per family.
                query.stop()

                mMainHandler.post {
                    // An existing instance is reused so that the other address family and its
                    // projects are kept; a new one uses serviceName for both constructor
                    // arguments.
                    val instance: NetworkFramerInstance = mInstances.get(serviceName) ?: NetworkFramerInstance(serviceName, serviceName)

                    instance.port = port

                    when (rdata) {
                        is Inet4Address -> {
                            instance.ip4address = rdata.hostAddress

                            // Only an IPv4 answer triggers a project request; an IPv6 answer just
                            // records the address.
                            instance.updateInstance()
                        }

                        is Inet6Address -> {
                            instance.ip6address = rdata.hostAddress
                        }
                    }

                    // The A and AAAA answers carry the same resolver and pass this check, while a
                    // resolver left from an earlier resolve is stopped before being replaced.
                    if (instance.activeResolver != null && instance.activeResolver != resolver) {
                        Log.w(TAG, "instance already has an active query; stopping")
                        instance.activeResolver?.stop()
                    }

                    instance.activeResolver = resolver
                    mInstances[serviceName] = instance
                    mDataStore?.setInstancesFor(FramerInstance.Type.Network, mInstances.values)
                }
            }

            override fun operationFailed(service: DNSSDService?, errorCode: Int) {
                Log.e(TAG, "error: $errorCode")
            }
        }

        // Query both A (1) and AAAA (28) records in class IN (1).
        mDNSSD.queryRecord(0, ifIndex, hostName, 1, 1, queryListener)
        mDNSSD.queryRecord(0, ifIndex, hostName, 28, 1, queryListener)
    }

    /**
     * Defined as a member extension so it can read the receiver's address, port and projects and
     * still reach applicationContext and mDataStore.
     */
    fun NetworkFramerInstance.updateInstance() {
        // Without both a port and an IPv4 address no URL can be built, so nothing is requested.
        if (port == 0 || ip4address == "") {
            return
        }

        try {
            val baseURL = URL("http", ip4address, port, "/")
            val listURL = URL(baseURL, "/_server/api/list")

            val request = GsonRequest(
                    listURL.toExternalForm(), ListProjectResponse::class.java,
                    Response.Listener { response ->
                        if (response.result == null) {
                            return@Listener
                        }

                        // Null entries are dropped; the remaining fresh projects are removed from
                        // this set as they are matched to held ones.
                        val freshProjects = response.result!!.filterNotNull().toHashSet()
                        val removeItems= ArrayList<FramerProject>()

                        // A held project stays if a listed project resolves to the same absolute
                        // URL, and otherwise is queued for removal; unmatched listed projects are
                        // left over as new.
                        this.projects.forEach { project ->
                            // Listed urls are relative to the server; a held project's url was
                            // resolved against baseURL.
                            val fresh = freshProjects.firstOrNull { URL(baseURL, it.getUrl()).toExternalForm() == project.getUrl() }
                            if (fresh != null) {
                                freshProjects.remove(fresh)
                            } else {
                                removeItems.add(project)
                            }
                        }

                        // Removal is done after the loop, not inside forEach, so the collection is
                        // not modified while it is iterated.
                        this.projects.removeAll(removeItems)

                        // Only new projects with saved set are added; unsaved new ones are
                        // skipped.
                        freshProjects.forEach { project ->
                            if (project.saved) {
                                try {
                                    val url = URL(baseURL, project.getUrl()).toExternalForm()

                                    // Strip the ".framer" extension from the display name.
                                    val name = if (project.name.endsWith(".framer")) {
                                        // Example: "Demo.framer" becomes "Demo", while "Demo" is
                                        // kept as it is.
                                        project.name.substring(0, project.name.length - ".framer".length)
                                    } else {
                                        project.name
                                    }

                                    this.projects.add(FramerProject(url, name))
                                } catch (e: MalformedURLException) {
                                    Log.wtf(TAG, e)
                                    // Should not happen.
                                }
                            }
                        }

                        // The store is told of the change without a new collection, because this
                        // instance's projects were changed in place.
                        mDataStore?.onChange()
                    },
                    Response.ErrorListener { error -> Log.e(TAG, "Could not list projects: $error") })

            request.setShouldCache(false)
            // The request uses a 5000 ms timeout, allows one retry and uses the default backoff
            // multiplier.
            request.setRetryPolicy(DefaultRetryPolicy(PROJECT_POLL_INTERVAL_MS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

            RequestQueue.getInstance(applicationContext).add(request)
        }
        catch (e: MalformedURLException) {
            Log.wtf(TAG, e)
            // Should not happen.
        }
    }

    /**
     * Gson fills this from the list response; result starts as an empty list but becomes null if
     * the JSON sets it to null, which the listener checks.
     */
    private class ListProjectResponse() {
        var result: ArrayList<FramerProject>? = ArrayList<FramerProject>()
        override fun toString() = result?.toString() ?: "[]"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Asks the system to recreate the service if its process is killed; it is then restarted
        // with a null intent.
        return Service.START_STICKY
    }

    companion object {
        internal var TAG: String = "FramerDiscovery"
        private var SERVICE_TYPE: String = "_framerstudio._tcp."
        /**
         * Used here only as the per-request timeout in milliseconds for the project list request.
         */
        private var PROJECT_POLL_INTERVAL_MS: Int = 5000
    }
}
