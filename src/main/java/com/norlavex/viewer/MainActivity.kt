/*
 * Hosts the main screen: a bottom navigation bar switches the mainView container between the
 * instance, download and recent lists, and choosing an instance pushes a project list onto the
 * back stack under the name "PROJECT_LIST". Shared state lives in one DataStore, which the
 * activity hands to the discovery and USB services when they bind, and which openProject fills
 * before starting FramerViewActivity. The top-level updateUsbStatus writes the ADB setting and the
 * cable state into DataStore.current and then calls onChange. updateUsbSnackbar compares those two
 * flags with the last pair it saw, and asks the user to enable USB debugging when a cable is
 * connected but ADB is off.
 */
package com.norlavex.viewer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AppCompatActivity
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.norlavex.viewer.settings.SettingsActivity

class MainActivity : AppCompatActivity(), DataStore.GetDataStore,
  android.support.design.widget.BottomNavigationView.OnNavigationItemSelectedListener {
  override fun getDataStore() = mDataStore
  /**
   * Holds whatever DataStore.current returns when the activity is constructed; this same object is
   * returned by getDataStore and given to both bound services.
   */
  val mDataStore = DataStore.current

  private val mDiscoveryConnection = object : ServiceConnection {
    // The cast expects the discovery service's onBind to return a ProjectDiscovery.ServiceBinder;
    // any other binder throws ClassCastException here.
    override fun onServiceConnected(name: ComponentName, binding: IBinder) {
      (binding as ProjectDiscovery.ServiceBinder).service.mDataStore = mDataStore
    }

    override fun onServiceDisconnected(name: ComponentName) {

    }
  }

  private val mUSBServiceConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binding: IBinder) {
      // updateDataStore runs only after the store is assigned, so the USB service writes its state
      // into the activity's store rather than into one it held before.
      val usbService = (binding as USBService.ServiceBinder).service
      usbService.mDataStore = mDataStore
      usbService.updateDataStore()
    }

    override fun onServiceDisconnected(name: ComponentName) {

    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_main)

    // The bottom navigation is found through the content root's first child, and every step is
    // null-safe, so a missing view leaves navigation unwired instead of crashing.
    val rootView = findViewById<View>(android.R.id.content) as? ViewGroup
    val content = rootView?.getChildAt(0)
    val navigationView = content?.let { it.findViewById<BottomNavigationView>(R.id.bottom_navigation) }

    navigationView?.setOnNavigationItemSelectedListener(this);

    fragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
      override fun onBackStackChanged() {
        // The Up arrow is shown exactly while the back stack is non-empty, which is only while a
        // project list is pushed.
        supportActionBar?.setDisplayHomeAsUpEnabled(fragmentManager.backStackEntryCount != 0)
      }
    })

    // A sync failure is only logged, so activity creation continues without the downloaded
    // projects being synced.
    try {
      Downloader.syncDownloadedProjects(this)
    }
    catch (e: Exception) {
      Log.d("Downloader", "failed to sync ${e}")
    }

    // After recreation the fragment manager restores the fragment in mainView, so the instance
    // list is added only on a fresh start.
    if (fragmentManager.findFragmentById(R.id.mainView) == null) {
      showInstanceList();
    }

    // No action is passed, so the cable state is read from the sticky battery intent.
    updateUsbStatus(this)

    if (runningInEmulator()) {
      // Fills the data store with dummy instances for testing in the emulator.
      fun addDummyInstances() {
        val instances = mutableListOf<FramerInstance>()
        listOf("dana", "kim", "robin", "sam", "tess").forEach {
          val instance = FramerInstance(FramerInstance.Type.Dummy, it, it)
          instances.add(instance)
          // Every name except "kim" gets five test projects, which leaves one dummy instance with
          // an empty project list.
          if (it != "kim") {
            instance.projects.add(FramerProject("http://192.168.0.23:8000/2f6d6b/ios+2.framer/", "ios+2"))
            instance.projects.add(FramerProject("http://localhost:8000/cf4a83/Studio.framer/", "port forwarding test"))
            instance.projects.add(FramerProject("https://framer.cloud/NNMwB/", "test"))
            instance.projects.add(FramerProject("http://google2.com", "google2"))
            instance.projects.add(FramerProject("http://google3.com", "google3"))
          }
        }

        mDataStore.setInstancesFor(FramerInstance.Type.Dummy, instances)
      }

      // The list is rebuilt and passed to setInstancesFor at 2.5, 5, 7.5 and 10 seconds, each time
      // as a new list of five instances.
      Handler().postDelayed({ addDummyInstances() }, 2500);
      Handler().postDelayed({ addDummyInstances() }, 5000);
      Handler().postDelayed({ addDummyInstances() }, 7500);
      Handler().postDelayed({ addDummyInstances() }, 10000);

    }


  }


  /**
   * Set by showProjectListFor; the download and recent switches use it to hide that fragment's
   * view before popping it.
   */
  var mProjectListFragment: ProjectListFragment? = null

  fun showInstanceList() {
    // For example, after showProjectListFor the count is 1, so index is 0 and the entry is
    // "PROJECT_LIST"; the method then goes back to the fragment that entry replaced instead of
    // committing a new InstanceListFragment.
    val index = this.fragmentManager.backStackEntryCount - 1
    if (index >= 0) {
      val last = this.fragmentManager.getBackStackEntryAt(index)
      if (last.name == "PROJECT_LIST") {
        onBackPressed()
        return
      }
    }
    // This replacement is not added to the back stack, so switching tabs does not pile up entries.
    this.fragmentManager.beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_NONE )
        .replace(R.id.mainView, InstanceListFragment())
        .commit()
  }

  fun showProjectListFor(instance: FramerInstance) {
    // The selected instance is stored before the project list fragment is committed.
    this.mDataStore.currentInstance = instance
    this.mProjectListFragment = ProjectListFragment()
    // The four animators are the enter and exit for the push, followed by the pop-enter and
    // pop-exit used when going back.
    this.fragmentManager.beginTransaction()
        .addToBackStack("PROJECT_LIST")
        .setCustomAnimations(R.animator.enter_from_right,
            R.animator.exit_to_left, R.animator.enter_from_left,
            R.animator.exit_to_right)

        .replace(R.id.mainView, this.mProjectListFragment)
        .commit()
    // commit is asynchronous and the back-stack listener fires later, so the Up arrow is turned on
    // here at once.
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
  }

  fun showDownloadList() {
    // The project list is made invisible before the synchronous pop so its reverse animation is
    // not seen; with an empty back stack the pop does nothing.
    this.mProjectListFragment?.view?.alpha = 0f
    this.fragmentManager.popBackStackImmediate()
    this.fragmentManager.beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_NONE)
        .replace(R.id.mainView, DownloadedListFragment())
        .commit()
  }


  fun showRecentList() {
    // Same steps as showDownloadList, but RecentListFragment is placed in mainView.
    this.mProjectListFragment?.view?.alpha = 0f
    this.fragmentManager.popBackStackImmediate()
    this.fragmentManager.beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_NONE)
        .replace(R.id.mainView, RecentListFragment())
        .commit()
  }

  fun openProject(project: FramerProject) {
    // The project is stored as both the current project and the current launch before the viewer
    // activity starts.
    mDataStore.currentProject = project
    mDataStore.currentLaunch = project
    startActivity(Intent(this, FramerViewActivity::class.java))
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.settings_menu, menu)

    // Color the icon.
    menu?.findItem(R.id.action_settings)?.let {
      it.icon = it.icon?.let {
        // The tint is applied to the wrapped drawable, which is then set back as the icon.
        val wrapped = DrawableCompat.wrap(it)
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(this, R.color.colorPrimaryDark))
        wrapped
      }
    }
    return super.onCreateOptionsMenu(menu)
  }

  override fun onResume() {
    super.onResume()
    // BIND_AUTO_CREATE starts each service if it is not already running; both binds happen on
    // every resume.
    bindService(Intent(this, ProjectDiscovery::class.java), mDiscoveryConnection, Context.BIND_AUTO_CREATE)
    bindService(Intent(this, USBService::class.java), mUSBServiceConnection, Context.BIND_AUTO_CREATE)
  }

  override fun onDestroy() {
    unbindService(mDiscoveryConnection)
    unbindService(mUSBServiceConnection)
    super.onDestroy()
  }

  /**
   * Returning true marks the tapped item as selected; unknown ids return false and leave the
   * selection unchanged.
   */
  override fun onNavigationItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.live -> {
        showInstanceList()
        return true;
      }
      R.id.downloads -> {
        showDownloadList()
        return true;
      }
      R.id.recent -> {
        showRecentList()
        return true;
      }
    }

    return false;
  }


  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    // A null item falls through to the superclass.
    val id = item?.itemId ?: return super.onOptionsItemSelected(item)

    if (id == android.R.id.home) {
      // Up pops one entry; once the stack is empty, the back-stack listener hides the arrow again.
      fragmentManager.popBackStack()
      return true;
    }

    if (id == R.id.action_settings) {
      startActivity(Intent(this, SettingsActivity::class.java))
      return true
    }

    return super.onOptionsItemSelected(item)
  }

  fun runningInEmulator(): Boolean {
    // Returns true if any one of these build-field checks matches.
    return (Build.FINGERPRINT.startsWith("generic")
        || Build.FINGERPRINT.startsWith("unknown")
        || Build.MODEL.contains("google_sdk")
        || Build.MODEL.contains("Emulator")
        || Build.MODEL.contains("Android SDK built for x86")
        || Build.MANUFACTURER.contains("Genymotion")
        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
        || "google_sdk" == Build.PRODUCT)
  }

  /**
   * mFirst forces the first call through, even though the stored pair starts as false/false.
   */
  var mFirst = true;
  var mLastAdbEnabled: Boolean = false;
  var mLastUsbCableConnected: Boolean = false;

  var mSnackbar: Snackbar? = null;

  /**
   * Example: on the first call, with a cable connected and ADB off, the snackbar is shown; a later
   * call with the same pair returns early; after ADB is enabled the pair changes, but the method
   * returns at the ADB check.
   */
  public fun updateUsbSnackbar() {
    var dataStore = DataStore.current;

    if (!mFirst) {
      if (mLastAdbEnabled == dataStore.isAdbEnabled && mLastUsbCableConnected == dataStore.isUsbCableConnected) {
        return;
      }
    }
    mFirst = false;

    mLastAdbEnabled = dataStore.isAdbEnabled;
    mLastUsbCableConnected = dataStore.isUsbCableConnected;

    if (!dataStore.isUsbCableConnected) {
      return;
    }
    if (dataStore.isAdbEnabled) {
      return;
    }

    // No second snackbar is made while the previous one is still shown or queued.
    mSnackbar?.let {
      if (it.isShownOrQueued) {
        return;
      }
    }

    mSnackbar = Snackbar.make(this.getWindow().getDecorView().findViewById(android.R.id.content), "To connect via USB enable USB debugging.", Snackbar.LENGTH_LONG).apply {
      setAction("LEARN", object: View.OnClickListener {
        override fun onClick(view: View?) {
          val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://norlavex.com/redirect/android-usb"))
          startActivity(browserIntent)
        }
      })
      show()
    }
  }



}

/**
 * With an action, only ACTION_POWER_CONNECTED counts as connected; any other action, such as
 * ACTION_POWER_DISCONNECTED, sets the cable flag to false.
 */
fun updateUsbStatus(context: Context, action: String? = null) {
  val dataStore = DataStore.current

  // If the setting is missing, the default of 0 makes isAdbEnabled false.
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

  // Listeners are notified only after both flags are written.
  dataStore.onChange()
}
