/*
 * Holds one discovered network service: its id, display name, resolved host and port, the
 * discovery record used to resolve it, and the projects listed by that host.
 */
package com.garvinix.android.model;

import android.net.nsd.NsdServiceInfo;

import java.util.Collections;
import java.util.List;

public class FramerInstance implements Comparable<FramerInstance> {

  public String id = "";
  public String hostAddress = "";
  public int port;
  public String name = "";
  public NsdServiceInfo serviceInfo;
  public List<FramerProject> projects = Collections.emptyList();

  public FramerInstance(String id) {
    this.id = id;
  }

  /**
   * Orders instances by display name alone, so two instances with the same name compare as 0 even
   * when their ids differ.
   */
  @Override public int compareTo(FramerInstance instance) {
    return this.name.compareTo(instance.name);
  }

  @Override public String toString() {
    return "{Instance: " + this.id + ", " + this.hostAddress + ", " + this.port + " = " + this.projects + "}";
  }
}
