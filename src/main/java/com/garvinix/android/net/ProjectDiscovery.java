/*
 * Runs as an Android service that browses the local network over DNS-SD for "_framerstudio._tcp."
 * services. Each found service becomes an instance keyed by service name. The instance is resolved
 * to a host and port, and adding or removing it is posted to the main thread. A timer schedules
 * RefreshTask every 5 seconds, and queryProjects asks each resolved host's HTTP list endpoint for
 * its projects. onCreate must run first, since it creates the discovery manager; onDestroy stops
 * the timer and discovery, then removes every instance and tells each listener.
 */
package com.garvinix.android.net;

import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.garvinix.android.model.FramerInstance;
import com.garvinix.android.model.FramerProject;
import com.norlavex.viewer.GsonRequest;
import com.norlavex.viewer.RequestQueue;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TreeMap;

public class ProjectDiscovery extends Service implements NsdManager.DiscoveryListener {

  private Timer refreshTimer;

  /**
   * Keyed by service name; the TreeMap keeps keys sorted, so getInstances and queryAllInstances
   * see instances in name order.
   */
  SortedMap<String, FramerInstance> instances = new TreeMap<>();

  private NsdManager discoveryManager;

  /**
   * Told of each instance removed in onDestroy; addListener does not check for duplicates, so a
   * listener added twice is notified twice.
   */
  ArrayList<InstanceListener> listeners = new ArrayList<>();

  // Handler for making calls in the main thread
  Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Returned to every client that binds, giving clients access to this running service.
   */
  private final IBinder binder = new DiscoveryBinder(this);

  /**
   * The service name serves as both instance id and map key, so found and lost events for the same
   * name refer to the same entry.
   */
  private static String getServiceName(NsdServiceInfo serviceInfo) {
    return serviceInfo.getServiceName();
  }

  /**
   * Needs instance.serviceInfo already set; the resolved result reaches ResolveListener along with
   * the instance it belongs to.
   */
  private void resolveService(FramerInstance instance) {
    this.discoveryManager.resolveService(instance.serviceInfo,
        new ResolveListener(this, instance));
  }

  final void queryAllInstances() {
    for (Map.Entry<String, FramerInstance> entry : this.instances.entrySet()) {
      queryProjects(entry.getValue());
    }
  }

  final void queryProjects(final FramerInstance instance) {
    // A port of 0 is the int default, so an instance that has not been resolved yet is skipped and
    // no request is sent.
    if (instance.port == 0) return;

    try {
      URL base = new URL("http", instance.hostAddress, instance.port, "/");
      URL url = new URL(base, "/_server/api/list");

      GsonRequest<ListProjectResponse> request =
          new GsonRequest<>(url.toExternalForm(), ListProjectResponse.class,
              new ProjectListListener(this, instance, base),
              new ProjectListErrorListener(this));

      // Caching is off so every refresh fetches a fresh listing.
      request.setShouldCache(false);
      // Waits 5000 ms, retries once, and uses the default backoff multiplier.
      request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

      // Queue the request through the singleton request manager.
      RequestQueue.Companion.getInstance(getApplicationContext()).add(request);

    } catch (MalformedURLException ex) {
      // Only logged; the instance keeps its current projects for this round.
      Log.wtf("FramerDiscovery", ex);
    }
  }

  /**
   * Returns the map's live values view rather than a snapshot.
   */
  public Collection<FramerInstance> getInstances() {
    return instances.values();
  }

  public void addListener(InstanceListener listener) {
    this.listeners.add(listener);
  }

  @Override public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Asks the system to recreate the service if it is killed.
    return START_STICKY;
  }

  @Override public void onCreate() {
    // Every later use of discoveryManager depends on this assignment having run.
    this.discoveryManager = (NsdManager) getSystemService(NSD_SERVICE);
    this.discoveryManager.discoverServices("_framerstudio._tcp.", NsdManager.PROTOCOL_DNS_SD, this);
    this.refreshTimer = new Timer();
    // First run after 5 seconds, then every 5 seconds on the Timer's own thread.
    this.refreshTimer.scheduleAtFixedRate(new RefreshTask(this), 5000, 5000);
  }

  @Override public void onDestroy() {
    this.refreshTimer.cancel();
    this.discoveryManager.stopServiceDiscovery(this);

    // Clears pending main-thread messages with what 0, which includes runnables queued with post,
    // so queued add or remove tasks do not run after teardown.
    this.mainHandler.removeMessages(0);

    // Removes entries through the iterator so the map can shrink during the loop without a
    // ConcurrentModificationException.
    Iterator<Map.Entry<String, FramerInstance>> iterator = this.instances.entrySet().iterator();

    while (iterator.hasNext())
    {
      Map.Entry<String, FramerInstance> entry = iterator.next();
      iterator.remove();

      for (InstanceListener listener : this.listeners) {
        listener.onInstanceRemoved(entry.getValue());
      }
    }
  }

  /** called when Bonjour starts scanning */
  @Override public void onDiscoveryStarted(String service) {
    Log.d("FramerDiscovery", "Discovery started: " + service);
  }

  @Override public void onStartDiscoveryFailed(String service, int errorCode) {
    Log.e("FramerDiscovery", "Discovery failed: Error code:" + errorCode);
    // Stops discovery after a failed start.
    this.discoveryManager.stopServiceDiscovery(this);
  }

  /** called when Bonjour stops scanning */
  @Override public void onDiscoveryStopped(String service) {
    Log.d("FramerDiscovery", "Discovery stopped: " + service);
  }

  /** called when Bonjour finds a network service */
  @Override public void onServiceFound(NsdServiceInfo serviceInfo) {
    Log.i("FramerDiscovery", "Service found: " + serviceInfo);

    String serviceName = getServiceName(serviceInfo);
    FramerInstance instance = new FramerInstance(serviceName);
    instance.name = serviceInfo.getServiceName();
    // Kept so resolveService can pass it to the discovery manager.
    instance.serviceInfo = serviceInfo;

    // Add this new instance to the listing
    mainHandler.post(new AddInstanceTask(this, serviceName, instance));

    // Resolve the service
    resolveService(instance);
  }

  /** called when Bonjour lost a network service */
  @Override public void onServiceLost(NsdServiceInfo serviceInfo) {
    Log.i("FramerDiscovery", "Service lost: " + serviceInfo);
    // Uses the same key as onServiceFound, so the remove task targets the matching entry.
    String serviceName = getServiceName(serviceInfo);

    // Remove this instance from the listing
    mainHandler.post(new RemoveInstanceTask(this, serviceName));
  }

  @Override public void onStopDiscoveryFailed(String service, int errorCode) {
    // A failed stop is only logged and the callback is not retried.
    Log.e("FramerDiscovery", "Discovery failed: Error code:" + errorCode);
  }

  /**
   * Describes the JSON body that GsonRequest parses for the list endpoint; result holds the
   * project entries.
   */
  class ListProjectResponse {

    // Project response
    public ArrayList<FramerProject> result;

    private ListProjectResponse() {
      this.result = new ArrayList<>();
    }

    @Override public String toString() {
      return result.toString();
    }
  }
}
