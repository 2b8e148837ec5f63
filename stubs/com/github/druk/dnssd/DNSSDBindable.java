// Stand-in for the dnssd library's DNSSDBindable, which binds through a native library to
// Android's mDNS daemon (the library is not served). It sends no multicast: the services it sees
// are the entries of the system property "dnssd.services", "name@host:port" separated by commas.
// browse reports each entry found, and lost once it leaves the property; resolve gives an entry's
// host and port; queryRecord answers A (1) and AAAA (28) by resolving the host name. Listeners
// are called on background threads, as the real library calls back.
package com.github.druk.dnssd;

import android.content.Context;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DNSSDBindable {
    public static final String SERVICES_PROPERTY = "dnssd.services";
    static final int NO_SUCH_NAME = -65538;
    static final long BROWSE_INTERVAL_MS = 200;

    private static final ExecutorService sCallbacks = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "dnssd");
        thread.setDaemon(true);
        return thread;
    });

    public DNSSDBindable(Context context) {
    }

    /** The property's entries by service name, each as {host, port}. */
    static Map<String, String[]> services() {
        Map<String, String[]> services = new LinkedHashMap<>();
        for (String entry : System.getProperty(SERVICES_PROPERTY, "").split(",")) {
            int at = entry.lastIndexOf('@');
            int colon = entry.lastIndexOf(':');
            if (at > 0 && colon > at) {
                services.put(entry.substring(0, at).trim(),
                        new String[] {entry.substring(at + 1, colon).trim(), entry.substring(colon + 1).trim()});
            }
        }
        return services;
    }

    public DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
        ScheduledExecutorService browser = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "dnssd-browse");
            thread.setDaemon(true);
            return thread;
        });
        DNSSDService service = browser::shutdownNow;
        Set<String> seen = new HashSet<>();
        // Every entry of the property is reported whatever regType is asked for, unlike a real
        // browse, which finds only services of that type.
        browser.scheduleWithFixedDelay(() -> {
            Set<String> current = services().keySet();
            for (String name : current) {
                if (seen.add(name)) {
                    listener.serviceFound(service, 0, 0, name, regType, "local.");
                }
            }
            for (String name : new HashSet<>(seen)) {
                if (!current.contains(name)) {
                    seen.remove(name);
                    listener.serviceLost(service, 0, 0, name, regType, "local.");
                }
            }
        }, 0, BROWSE_INTERVAL_MS, TimeUnit.MILLISECONDS);
        return service;
    }

    public DNSSDService resolve(int flags, int ifIndex, String serviceName, String regType, String domain,
                                ResolveListener listener) throws DNSSDException {
        Operation operation = new Operation();
        sCallbacks.execute(() -> {
            String[] entry = services().get(serviceName);
            if (operation.stopped) {
                return;
            }
            if (entry == null) {
                listener.operationFailed(operation, NO_SUCH_NAME);
                return;
            }
            try {
                // The TXT record passed is always empty, where a real resolve delivers the
                // service's TXT entries.
                listener.serviceResolved(operation, flags, ifIndex, serviceName + "." + regType + domain, entry[0],
                        Integer.parseInt(entry[1]), Collections.emptyMap());
            } catch (NumberFormatException e) {
                listener.operationFailed(operation, NO_SUCH_NAME);
            }
        });
        return operation;
    }

    public DNSSDService queryRecord(int flags, int ifIndex, String fullName, int rrtype, int rrclass,
                                    QueryListener listener) throws DNSSDException {
        Operation operation = new Operation();
        sCallbacks.execute(() -> {
            InetAddress[] addresses;
            try {
                addresses = InetAddress.getAllByName(fullName);
            } catch (Exception e) {
                listener.operationFailed(operation, NO_SUCH_NAME);
                return;
            }
            for (InetAddress address : addresses) {
                boolean answers = (rrtype == 1 && address instanceof Inet4Address)
                        || (rrtype == 28 && address instanceof Inet6Address);
                if (answers && !operation.stopped) {
                    // Each answer carries a fixed TTL of 120 and rrclass is not checked, unlike a
                    // real query, which reports the record's own TTL and class.
                    listener.queryAnswered(operation, flags, ifIndex, fullName, rrtype, rrclass, address, 120);
                }
            }
        });
        return operation;
    }

    private static class Operation implements DNSSDService {
        volatile boolean stopped;

        @Override
        public void stop() {
            stopped = true;
        }
    }
}
