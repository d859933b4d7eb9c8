package app.garrenia.web;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.fennolix.SettingsStore;
import app.venue.SessionAction;

import runtime.Checks;
import runtime.ResolveState;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every callback that has work to do hands it to the ScheduledExecutorService in helper.extra. Map
 * updates and resolve steps therefore run there, not on the NSD callback thread.
 */
public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
    public final SettingsStore helper;
    public final ConcurrentHashMap foundServices;
    public final AtomicBoolean stopped;
    public final ResolveState state;
    public final ConcurrentHashMap resolvedServices;
    public final SessionAction callback;

    /**
     * @param state            The [ResolveState] used during service resolution
     * @param helper           The [SettingsStore] used to resolve discovered services
     * @param foundServices    The [ConcurrentHashMap] of services found during discovery
     * @param resolvedServices The [ConcurrentHashMap] of services that have been resolved
     * @param stopped          The [AtomicBoolean] flag indicating whether discovery has stopped
     * @param callback         The [SessionAction] invoked with the list of discovered hosts
     */
    public NsdDiscoveryListener(final ResolveState state,
                                final SettingsStore helper,
                                final ConcurrentHashMap foundServices,
                                final ConcurrentHashMap resolvedServices,
                                final AtomicBoolean stopped,
                                final SessionAction callback) {
        super();
        this.helper = helper;
        this.foundServices = foundServices;
        this.stopped = stopped;
        this.state = state;
        this.resolvedServices = resolvedServices;
        this.callback = callback;
    }

    @Override
    public final void onDiscoveryStarted(final String serviceType) {
        // The start, stop and failure callbacks only check their argument. A failed start or stop
        // is not reported anywhere.
        Checks.checkParameter(serviceType, "serviceType");
    }

    @Override
    public final void onServiceFound(final NsdServiceInfo info) {
        // Each found service is recorded by an NsdServiceFoundTask, which then continues
        // resolving.
        Checks.checkParameter(info, "info");
        ((ScheduledExecutorService) helper.extra).execute(new NsdServiceFoundTask(
                foundServices, helper, info, stopped, state, resolvedServices, callback));
    }

    @Override
    public final void onServiceLost(final NsdServiceInfo info) {
        // A lost service is removed by the mode 1 NsdServiceLostTask.
        Checks.checkParameter(info, "info");
        ((ScheduledExecutorService) helper.extra).execute(new NsdServiceLostTask(
                helper, info, foundServices, resolvedServices, stopped, callback));
    }

    @Override
    public final void onDiscoveryStopped(final String serviceType) {
        Checks.checkParameter(serviceType, "serviceType");
    }

    @Override
    public final void onStartDiscoveryFailed(final String serviceType, final int errorCode) {
        Checks.checkParameter(serviceType, "serviceType");
    }

    @Override
    public final void onStopDiscoveryFailed(final String serviceType, final int errorCode) {
        Checks.checkParameter(serviceType, "serviceType");
    }
}
