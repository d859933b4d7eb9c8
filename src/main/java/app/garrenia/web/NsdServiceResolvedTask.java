/*
 * Runnable run after NsdManager resolves a service. It builds a DiscoveredHost from the resolved
 * NsdServiceInfo and stores it in the resolved map under its unescaped name. It then sends the
 * sorted resolved values to the callback and calls SettingsStore.resolveNextService to continue.
 * NsdResolveListener.onServiceResolved creates it, passing its own service name as the fallback.
 * The registered flag is cleared first and resolveNextService is called last, even after discovery
 * has stopped. Only building and delivering the host is skipped once stopped is set.
 */
package app.garrenia.web;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import app.fennolix.SettingsStore;
import app.venue.DiscoveredHost;

import collections.EmptyListHolder;
import collections.EmptyMapHolder;
import collections.MapCapacities;
import discovery.DiscoveryCallback;
import runtime.Checks;
import runtime.ResolveState;
import text.Encodings;
import util.ListFactory;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NsdServiceResolvedTask implements Runnable {
    public final ResolveState state;
    public final AtomicBoolean stopped;
    public final SettingsStore helper;
    public final NsdServiceInfo serviceInfo;
    public final String fallbackName;
    public final ConcurrentHashMap resolvedServices;
    public final DiscoveryCallback callback;
    public final ConcurrentHashMap foundServices;

    /**
     * @param state            The [ResolveState] used during service resolution
     * @param stopped          The [AtomicBoolean] flag indicating whether discovery has stopped
     * @param helper           The [SettingsStore] used to unescape the service name
     * @param serviceInfo      The [NsdServiceInfo] of the service that was resolved
     * @param fallbackName     The fallback service name used when none is reported
     * @param resolvedServices The [ConcurrentHashMap] of resolved services to update
     * @param callback         The [DiscoveryCallback] invoked when the discovered host list is ready
     * @param foundServices    The [ConcurrentHashMap] of services found during discovery
     */
    public NsdServiceResolvedTask(final ResolveState state,
                                  final AtomicBoolean stopped,
                                  final SettingsStore helper,
                                  final NsdServiceInfo serviceInfo,
                                  final String fallbackName,
                                  final ConcurrentHashMap resolvedServices,
                                  final DiscoveryCallback callback,
                                  final ConcurrentHashMap foundServices) {
        this.state = state;
        this.stopped = stopped;
        this.helper = helper;
        this.serviceInfo = serviceInfo;
        this.fallbackName = fallbackName;
        this.resolvedServices = resolvedServices;
        this.callback = callback;
        this.foundServices = foundServices;
    }

    @Override
    public final void run() {
        final ResolveState resolveState = state;
        resolveState.registered = false;
        if (!stopped.get()) {
            final NsdServiceInfo info = serviceInfo;
            final String rawName = info.getServiceName();
            // When the resolved info carries no name, the listener's name is used and goes through
            // the same unescape, so keys line up with those built from found services.
            final String unescaped = SettingsStore.unescapeOctal(helper,
                    rawName != null ? rawName : fallbackName);
            Map attrs = info.getAttributes();
            // A null attribute map is replaced by the shared empty map, so the loop below simply
            // runs zero times.
            if (attrs == null) {
                attrs = EmptyMapHolder.instance;
            }
            final LinkedHashMap attrStrings = new LinkedHashMap(MapCapacities.capacityFor(attrs.size()));
            final Iterator it = attrs.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry entry = (Map.Entry) it.next();
                final byte[] value = (byte[]) entry.getValue();
                // TXT values are raw bytes and can be null for a key without a value. Null becomes
                // "", and other values are decoded with Encodings.defaultCharset; e.g. bytes
                // 'v','1' give "v1".
                final String str = value != null ? new String(value, Encodings.defaultCharset) : "";
                attrStrings.put(entry.getKey(), str);
            }
            final List addresses;
            // getHostAddresses exists only from API 34. Older devices give one address through
            // getHost, wrapped as a one-item list, or an empty list when it is null.
            if (Build.VERSION.SDK_INT >= 34) {
                addresses = info.getHostAddresses();
                Checks.checkExpressionValue(addresses, "getHostAddresses(...)");
            } else {
                final InetAddress host = info.getHost();
                addresses = host != null ? ListFactory.of(host) : EmptyListHolder.instance;
            }
            // Prefer the first IPv4 address, else fall back to the first address reported
            InetAddress address = null;
            final Iterator it2 = addresses.iterator();
            while (it2.hasNext()) {
                final InetAddress candidate = (InetAddress) it2.next();
                if (candidate instanceof Inet4Address) {
                    address = candidate;
                    break;
                }
            }
            if (address == null) {
                address = (InetAddress) (addresses.isEmpty() ? null : addresses.get(0));
            }
            final String value2 = address != null ? address.getHostAddress() : null;
            final int value3 = info.getPort();
            // A repeat resolve under the same name replaces the earlier host, keeping one entry
            // per name with the latest address and port.
            resolvedServices.put(unescaped, new DiscoveredHost(unescaped, attrStrings, value2, value3));
            SettingsStore.deliverSortedValues(stopped, callback, resolvedServices);
        }
        // This call is made whether or not stopped is set, so the resolve chain is always handed
        // its next step from here.
        final ConcurrentHashMap found = foundServices;
        SettingsStore.resolveNextService(state, stopped, found, helper, resolvedServices, callback);
    }
}
