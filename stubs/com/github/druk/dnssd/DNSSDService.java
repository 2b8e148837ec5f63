// Stand-in for the dnssd library's DNSSDService (the library is not served): a running browse,
// resolve or query that stop() ends.
package com.github.druk.dnssd;

public interface DNSSDService {
    void stop();
}
