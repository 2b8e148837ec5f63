/*
 * Holds a network-discovered instance: its port, its addresses and the DNSSDService currently
 * resolving it. Instances are ordered by id.
 */
package com.norlavex.viewer

import com.github.druk.dnssd.DNSSDService

class NetworkFramerInstance(id: String, name: String) : FramerInstance(FramerInstance.Type.Network, id, name) {
  var port = 0;
  var ip4address: String = "";
  var ip6address: String = "";
  var activeResolver: DNSSDService? = null;

  override fun compareTo(other: FramerInstance): Int {
    // Ordering uses id alone and ignores name, port and addresses.
    return this.id.compareTo(other.id)
  }
}
