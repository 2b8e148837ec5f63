// Stand-in for the dnssd library's DNSSDException (the library is not served).
package com.github.druk.dnssd;

public class DNSSDException extends Exception {
    public DNSSDException(String message) {
        super(message);
    }
}
