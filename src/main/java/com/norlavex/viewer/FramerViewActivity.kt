/*
 * Shows a FramerView on DataStore's current launch, finishing at once when there is none. Every
 * touch passes through a three-tap MultiTapDetector before normal dispatch; a detection opens the
 * action sheet, whose items reload, download, delete or close, and dismissing it restores
 * immersive mode. Permission results go to the geolocation callback or WebView permission request
 * held in the fields, each cleared after one use.
 */
package com.norlavex.viewer

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.widget.Toast

/**
 * Request codes onRequestPermissionsResult uses to pick the pending request; they only need to
 * differ.
 */
const val GEO_REQUEST = 1
const val CAMERA_REQUEST = 2

/**
 * The project screen: a FramerView on the launched project. A three-finger tap opens the sheet of
 * actions.
 */
class FramerViewActivity : AppCompatActivity(), MultiTapDetector.Listener, FramerViewSheetFragment.Listener,
        FramerView.Listener {
    val mDataStore = DataStore.current
    var mOpenedProject: FramerProject? = null
    /**
     * Held while a geolocation permission request is pending; both are cleared when its result
     * arrives.
     */
    var mGeolocationOrigin: String? = null
    var mGeolocationCallback: GeolocationPermissions.Callback? = null
    var mPermissionRequest: PermissionRequest? = null
    lateinit var mFramerView: FramerView
    private val mTapDetector = MultiTapDetector(3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val project = mDataStore.currentLaunch
        // Finishing before setContentView leaves mFramerView uninitialized, so nothing after this
        // may touch it.
        if (project == null) {
            finish()
            return
        }
        mOpenedProject = project
        setContentView(R.layout.activity_framer_view)
        mFramerView = findViewById(R.id.framer_view)
        mFramerView.setListener(this)
        mTapDetector.setListener(this)
        mFramerView.load(project.getUrl(), false)
    }

    fun goFullscreen() {
        // Sticky immersive mode: both bars hide, layout runs beneath them, and a swipe reveals
        // them only briefly.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as for a cancelled request, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            GEO_REQUEST -> {
                // Same value for allow and retain, so a grant is also remembered for the origin.
                mGeolocationCallback?.invoke(mGeolocationOrigin, granted, granted)
                mGeolocationCallback = null
                mGeolocationOrigin = null
            }
            CAMERA_REQUEST -> {
                // Grants every resource the page asked for, or denies the whole request.
                mPermissionRequest?.let { if (granted) it.grant(it.resources) else it.deny() }
                mPermissionRequest = null
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Fed first, its return ignored, so the WebView still gets every touch, taps included.
        mTapDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onMultiTap(nTap: Int) {
        val project = mOpenedProject ?: return
        // Delete for a downloaded project, download otherwise, never both.
        val extras = arrayListOf(if (project.isDownloaded()) FramerViewSheetFragment.DELETE_ITEM_TAG
                else FramerViewSheetFragment.DOWNLOAD_ITEM_TAG)
        FramerViewSheetFragment.newInstance(project.name, extras).show(supportFragmentManager, "sheet")
    }

    override fun onSheetItemClicked(tag: String) {
        val project = mOpenedProject ?: return
        when (tag) {
            FramerViewSheetFragment.REFRESH_ITEM_TAG -> mFramerView.reload()
            FramerViewSheetFragment.DOWNLOAD_ITEM_TAG -> {
                val url = project.getUrl()
                Downloader(url, project.name).start(this, CookieManager.getInstance().getCookie(url))
            }
            FramerViewSheetFragment.DELETE_ITEM_TAG -> {
                Downloader.deleteDownloadedProject(this, project)
                finish()
            }
            FramerViewSheetFragment.CLOSE_ITEM_TAG -> finish()
        }
    }

    override fun onSheetDismiss() {
        goFullscreen()
    }

    override fun onFramerViewDidLoadURL(framerView: FramerView, url: String, success: Boolean) {
        if (!success) {
            Toast.makeText(this, "Unable to load $url", Toast.LENGTH_SHORT).show()
        }
    }
}
