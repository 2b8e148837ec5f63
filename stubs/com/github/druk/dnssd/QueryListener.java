// Stand-in for the dnssd library's QueryListener (the library is not served): rdata is the
// answered address.
package com.github.druk.dnssd;

import java.net.InetAddress;

public interface QueryListener {
    void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass,
                       InetAddress rdata, int ttl);

    void operationFailed(DNSSDService service, int errorCode);
}
