/*
 * Holds one project entry from a host's project listing: its url, path and handle, with equality
 * and hashing based on the handle alone.
 */
package com.garvinix.android.model;

public class FramerProject {
  public String url = "";
  public String path = "";
  public String handle = "";

  public FramerProject(String url, String path, String handle) {
    this.url = url;
    this.path = path;
    this.handle = handle;
  }

  /**
   * Two projects with the same non-null handle are equal whatever their url or path; with a null
   * handle, equality falls back to identity, and hashCode follows the same split so hash-based
   * collections stay consistent.
   */
  @Override public boolean equals(final Object obj) {
    if (obj instanceof FramerProject && handle != null) {
      final FramerProject other = (FramerProject) obj;
      return handle.equals(other.handle);
    } else {
      return super.equals(obj);
    }
  }

  @Override public int hashCode() {
    return handle != null ? handle.hashCode() : super.hashCode();
  }

  @Override public String toString() {
    return "{Project: " + this.handle + "}";
  }
}
