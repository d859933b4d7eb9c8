package app.garrenia.web;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.fennolix.SettingsStore;

import discovery.DiscoveryCallback;
import runtime.Checks;
import runtime.ResolveState;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Resolve callbacks for one service. Both outcomes go to the executor in helper.extra, and the
 * next resolve step starts from there.
 */
public final class NsdResolveListener implements NsdManager.ResolveListener {
    public final SettingsStore helper;
    public final ResolveState state;
    public final AtomicBoolean stopped;
    public final ConcurrentHashMap foundServices;
    public final String serviceName;
    public final ConcurrentHashMap resolvedServices;
    public final DiscoveryCallback callback;

    /**
     * @param helper           The [SettingsStore] used to push work onto the scheduled executor
     * @param state            The [ResolveState] used to track resolve progress
     * @param stopped          The [AtomicBoolean] flag indicating whether discovery has stopped
     * @param foundServices    The [ConcurrentHashMap] of services found during discovery
     * @param serviceName      The name of the service being resolved
     * @param resolvedServices The [ConcurrentHashMap] of services that have been resolved
     * @param callback         The [DiscoveryCallback] invoked when resolution completes
     */
    public NsdResolveListener(final SettingsStore helper,
                              final ResolveState state,
                              final AtomicBoolean stopped,
                              final ConcurrentHashMap foundServices,
                              final String serviceName,
                              final ConcurrentHashMap resolvedServices,
                              final DiscoveryCallback callback) {
        this.helper = helper;
        this.state = state;
        this.stopped = stopped;
        this.foundServices = foundServices;
        this.serviceName = serviceName;
        this.resolvedServices = resolvedServices;
        this.callback = callback;
    }

    @Override
    public final void onResolveFailed(final NsdServiceInfo si, final int errorCode) {
        Checks.checkParameter(si, "si");
        ((ScheduledExecutorService) helper.extra).execute(new NsdDiscoveryCheckTask(
                state, stopped, foundServices, helper, resolvedServices, callback));
    }

    @Override
    public final void onServiceResolved(final NsdServiceInfo si) {
        // serviceName is passed as the fallback for when the resolved info carries no name.
        Checks.checkParameter(si, "si");
        ((ScheduledExecutorService) helper.extra).execute(new NsdServiceResolvedTask(
                state, stopped, helper, si, serviceName, resolvedServices, callback, foundServices));
    }
}
