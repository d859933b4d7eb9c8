/*
 * Runnable with two jobs chosen by the constructor that built it. The ResolveState form (mode 0)
 * queues known hosts for resolution, and the NsdServiceInfo form (mode 1) handles a service that
 * discovery reports as lost. NsdDiscoveryListener.onServiceLost uses the NsdServiceInfo form. The
 * info field keeps whichever object was passed and is cast back by mode, so mode and info type
 * must always match.
 */
package app.garrenia.web;

import android.net.nsd.NsdServiceInfo;

import app.fennolix.SettingsStore;
import app.venue.DiscoveredHost;
import app.venue.SessionAction;

import runtime.Checks;
import runtime.ResolveState;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NsdServiceLostTask implements Runnable {
    public final AtomicBoolean stopped;
    public final ConcurrentHashMap foundServices;
    public final ConcurrentHashMap resolvedServices;
    public final SettingsStore store;
    public final Object info;
    public final SessionAction callback;

    /**
     * Fixed by the constructor: 0 with a ResolveState in info, 1 with an NsdServiceInfo.
     */
    public final int mode;

    public NsdServiceLostTask(final ResolveState info, final SettingsStore store,
                              final ConcurrentHashMap foundServices,
                              final ConcurrentHashMap resolvedServices,
                              final AtomicBoolean stopped,
                              final SessionAction callback) {
        this.mode = 0;
        this.stopped = stopped;
        this.foundServices = foundServices;
        this.resolvedServices = resolvedServices;
        this.store = store;
        this.info = info;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Mode 0 does nothing once the shared stopped flag is set.
                final ResolveState state = (ResolveState) info;
                final AtomicBoolean stopped = this.stopped;
                if (!stopped.get()) {
                    final ConcurrentHashMap found = foundServices;
                    final Iterator it = found.values().iterator();
                    // Queue every known host that has no pending entry yet for resolving again
                    while (it.hasNext()) {
                        final DiscoveredHost next = (DiscoveredHost) it.next();
                        Checks.checkExpressionValue(next, "next(...)");
                        final String name = next.name;
                        final ConcurrentHashMap resolved = resolvedServices;
                        final SettingsStore store = this.store;
                        // A name already present in the resolved map keeps its entry. Only missing
                        // names get a bare NsdServiceInfo with just the name and the store's
                        // service type.
                        if (!resolved.containsKey(name)) {
                            final NsdServiceInfo nsdServiceInfo = new NsdServiceInfo();
                            nsdServiceInfo.setServiceName(name);
                            nsdServiceInfo.setServiceType((String) store.secondary);
                            resolved.put(name, nsdServiceInfo);
                        }
                    }
                    SettingsStore.resolveNextService(state, stopped, resolvedServices, this.store, found, this.callback);
                    return;
                }
                return;
            default:
                final NsdServiceInfo nsdServiceInfo2 = (NsdServiceInfo) info;
                // A null name becomes "" and is unescaped the same way NsdServiceFoundTask does
                // before storing, so the removal key matches the stored key.
                final String serviceName = nsdServiceInfo2.getServiceName();
                final String unescapeOctal = SettingsStore.unescapeOctal(store, serviceName == null ? "" : serviceName);
                foundServices.remove(unescapeOctal);
                // The callback hears of the loss only if a resolved entry existed. A service found
                // but never resolved leaves the found map silently, while an already resolved one
                // triggers a fresh sorted delivery without it.
                if (resolvedServices.remove(unescapeOctal) != null) {
                    SettingsStore.deliverSortedValues(this.stopped, callback, resolvedServices);
                    return;
                }
                return;
        }
    }

    public NsdServiceLostTask(final SettingsStore store, final NsdServiceInfo info,
                              final ConcurrentHashMap foundServices,
                              final ConcurrentHashMap resolvedServices,
                              final AtomicBoolean stopped,
                              final SessionAction callback) {
        this.mode = 1;
        this.store = store;
        this.info = info;
        this.foundServices = foundServices;
        this.resolvedServices = resolvedServices;
        this.stopped = stopped;
        this.callback = callback;
    }
}
