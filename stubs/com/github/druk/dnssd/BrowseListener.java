// Stand-in for the dnssd library's BrowseListener (the library is not served).
package com.github.druk.dnssd;

public interface BrowseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}
