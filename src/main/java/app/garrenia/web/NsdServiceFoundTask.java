package app.garrenia.web;

import android.net.nsd.NsdServiceInfo;

import app.fennolix.SettingsStore;
import app.venue.SessionAction;

import runtime.ResolveState;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records a newly found service and moves the resolve chain on. It runs on the executor that
 * NsdDiscoveryListener uses, not on the NSD callback thread.
 */
public final class NsdServiceFoundTask implements Runnable {
    public final ConcurrentHashMap foundServices;
    public final SettingsStore helper;
    public final NsdServiceInfo serviceInfo;
    public final AtomicBoolean stopped;
    public final ResolveState state;
    public final ConcurrentHashMap resolvedServices;
    public final SessionAction callback;

    /**
     * @param foundServices    The [ConcurrentHashMap] of discovered services to update
     * @param helper           The [SettingsStore] used to resolve the found service
     * @param serviceInfo      The [NsdServiceInfo] of the discovered service
     * @param stopped          The [AtomicBoolean] flag indicating whether discovery has stopped
     * @param state            The [ResolveState] used when resolving the service
     * @param resolvedServices The [ConcurrentHashMap] of resolved services to update
     * @param callback         The [SessionAction] invoked when the service has been resolved
     */
    public NsdServiceFoundTask(final ConcurrentHashMap foundServices,
                               final SettingsStore helper,
                               final NsdServiceInfo serviceInfo,
                               final AtomicBoolean stopped,
                               final ResolveState state,
                               final ConcurrentHashMap resolvedServices,
                               final SessionAction callback) {
        this.foundServices = foundServices;
        this.helper = helper;
        this.serviceInfo = serviceInfo;
        this.stopped = stopped;
        this.state = state;
        this.resolvedServices = resolvedServices;
        this.callback = callback;
    }

    @Override
    public final void run() {
        final NsdServiceInfo info = serviceInfo;
        final String rawName = info.getServiceName();
        // A null name is keyed as "". The name is unescaped the same way as in the lost and
        // resolved tasks, so all three use the same map key.
        final String name = rawName != null ? rawName : "";
        final String decoded = SettingsStore.unescapeOctal(helper, name);
        final ConcurrentHashMap found = foundServices;
        // A service found again under the same name replaces the earlier info.
        found.put(decoded, info);
        SettingsStore.resolveNextService(state, stopped, found, helper, resolvedServices, callback);
    }
}
