/*
 * Runnable posted to the discovery executor to move on to the next service waiting for resolution.
 * Both constructors take the same argument types, and their order alone picks the mode: state
 * first gives mode 1, stopped first gives mode 0. NsdResolveListener.onResolveFailed uses the
 * state-first form, so after a failed resolve the registered flag on ResolveState is cleared
 * before SettingsStore.resolveNextService runs again. Swapping the argument order at a call site
 * still compiles but changes behaviour.
 */
package app.garrenia.web;

import app.fennolix.SettingsStore;

import discovery.DiscoveryCallback;
import runtime.ResolveState;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NsdDiscoveryCheckTask implements Runnable {
    /**
     * Set only by the constructors: 1 for the state-first form, 0 for the stopped-first form; run
     * treats any value other than 0 as mode 1.
     */
    public final int mode;
    public final ResolveState state;
    public final AtomicBoolean stopped;
    public final ConcurrentHashMap foundServices;
    public final SettingsStore helper;
    public final ConcurrentHashMap resolvedServices;
    public final DiscoveryCallback callback;

    public NsdDiscoveryCheckTask(final ResolveState state,
                                 final AtomicBoolean stopped,
                                 final ConcurrentHashMap foundServices,
                                 final SettingsStore helper,
                                 final ConcurrentHashMap resolvedServices,
                                 final DiscoveryCallback callback) {
        this.mode = 1;
        this.state = state;
        this.stopped = stopped;
        this.foundServices = foundServices;
        this.helper = helper;
        this.resolvedServices = resolvedServices;
        this.callback = callback;
    }

    public NsdDiscoveryCheckTask(final AtomicBoolean stopped,
                                 final ResolveState state,
                                 final ConcurrentHashMap foundServices,
                                 final SettingsStore helper,
                                 final ConcurrentHashMap resolvedServices,
                                 final DiscoveryCallback callback) {
        this.mode = 0;
        this.stopped = stopped;
        this.state = state;
        this.foundServices = foundServices;
        this.helper = helper;
        this.resolvedServices = resolvedServices;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                SettingsStore.resolveNextService(state, stopped, foundServices, helper, resolvedServices, callback);
                return;
            default:
                final ResolveState resolveState = state;
                // Mode 1 clears the flag before handing over, while mode 0 passes the state on as
                // it is.
                resolveState.registered = false;
                SettingsStore.resolveNextService(resolveState, stopped, foundServices, helper, resolvedServices, callback);
                return;
        }
    }
}
