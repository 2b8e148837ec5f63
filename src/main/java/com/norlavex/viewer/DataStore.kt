package com.norlavex.viewer

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import java.lang.ref.WeakReference
import java.util.Date

/**
 * The id of the clipboard card in the Recent tab; download ids are UUIDs, so it is never one.
 */
const val CLIPBOARD_ID = "clipboard"

/**
 * How many recent projects are kept.
 */
const val MAX_RECENT_SIZE = 20

/**
 * Process-wide singleton, reached through `current`. The private constructor stops other
 * instances.
 */
class DataStore private constructor() {
    companion object {
        val current = DataStore()
    }

    var currentInstance : FramerInstance? = null
        set(value) {
            field = value
            onChange()
        }

    var currentProject: FramerProject? = null
        set(value) {
            field = value
            onChange()
        }

    var currentLaunch: FramerProject? = null

    interface Listener {
        fun onChange(dataStore: DataStore)
    }

    interface GetDataStore {
        fun getDataStore() : DataStore
    }

    /**
     * Held weakly so registration does not keep a listener alive. Collected entries are skipped in
     * onChange.
     */
    val mListeners = ArrayList<WeakReference<Listener>>()

    val instances = ArrayList<FramerInstance>()

    fun addListener(listener: Listener) {
        mListeners.add(WeakReference(listener))
    }

    fun removeListener(listener: Listener) {
        // WeakReference has no value equality, so match on the referent
        mListeners.removeAll { it.get() == listener }
    }

    fun onChange() {
        mListeners.forEach {
            it.get()?.onChange(this)
        }
    }

    /**
     * Replaces every instance of `type` with `changed`. It then looks up the current instance by
     * id and the current project by url in the new list, so they point at fresh objects, or become
     * null if gone. Each setter also fires onChange.
     */
    fun setInstancesFor(type: FramerInstance.Type, changed: Collection<FramerInstance>) {
        instances.removeAll { it.type == type }
        instances.addAll(changed)
        if (currentInstance?.type != FramerInstance.Type.All) {
            currentInstance?.let { inst ->
                currentInstance = instances.firstOrNull {
                    it.id == inst.id
                }
            }
            currentProject?.let { proj ->
                currentProject = currentInstance?.projects?.firstOrNull {
                    it.getUrl() == proj.getUrl()
                }
            }
        }
        onChange()
    }

    var isUsbCableConnected = false
    var isAdbEnabled = false

    fun getRecentPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("recents", Context.MODE_PRIVATE)
    }

    fun allRecentProjects(recentPreferences: SharedPreferences): List<FramerProject> {
        // Entries that fail to parse are dropped. The rest are sorted newest first by time, so the
        // cut below removes the oldest.
        val recents = recentPreferences.all.map {
            FramerProject.fromJSON(it.value)
        }.filterNotNull().sortedByDescending { it.time }

        // clean up persisted entries past the maximum
        for (idx in MAX_RECENT_SIZE until recents.size) {
            // Recents are keyed by url, the same key justOpenedProject writes.
            recentPreferences.edit().remove(recents[idx].getUrl()).apply()
        }

        return recents.subList(0, Math.min(MAX_RECENT_SIZE, recents.size))
    }

    fun justOpenedProject(context: Context, project: FramerProject) {
        // Update the time in the POJO
        project.time = Date()

        // Localhost projects get a new time but are never persisted to recents.
        if (!project.isLocalhost()) {
            // If it's not a local project, store it in the recents with its new time
            getRecentPreferences(context).edit().putString(project.getUrl(), project.toJSON()).apply()
        }
    }

    fun deletedRecentProject(context: Context, project: FramerProject) {
        getRecentPreferences(context).edit().remove(project.getUrl()).apply()
    }

    fun clearPreferences(context: Context) {
        Log.i(TAG, "clearing all preferences")
        getRecentPreferences(context).edit().clear().apply()
        Downloader.getPreferences(context).edit().clear().apply()
        // Runs after the download preferences are cleared, so the sync sees them empty.
        Downloader.syncDownloadedProjects(context)
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply()
    }
}
