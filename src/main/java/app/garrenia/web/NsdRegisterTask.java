package app.garrenia.web;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.fennolix.SettingsStore;

import runtime.ResolveState;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registers one service with the given name and port, under the type in helper.value, with the
 * given TXT attributes.
 */
public final class NsdRegisterTask implements Runnable {
    public final SettingsStore helper;
    public final NsdRegistrationListener listener;
    public final ResolveState state;
    public final String serviceName;
    public final int port;
    public final LinkedHashMap attributes;

    /**
     * @param helper      The [SettingsStore] whose [NsdManager] is used to register the service
     * @param listener    The [NsdRegistrationListener] used for registration callbacks
     * @param state       The [ResolveState] updated with the registration flag
     * @param serviceName The name of the service to register
     * @param port        The port on which the service listens
     * @param attributes  Additional attributes to attach to the service
     */
    public NsdRegisterTask(final SettingsStore helper, final NsdRegistrationListener listener,
                           final ResolveState state, final String serviceName, final int port,
                           final LinkedHashMap attributes) {
        this.helper = helper;
        this.listener = listener;
        this.state = state;
        this.serviceName = serviceName;
        this.port = port;
        this.attributes = attributes;
    }

    @Override
    public final void run() {
        final NsdRegistrationListener registrationListener = listener;
        final ResolveState resolveState = state;
        final NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(serviceName);
        final SettingsStore settingsStore = helper;
        serviceInfo.setServiceType((String) settingsStore.secondary);
        serviceInfo.setPort(port);
        // Each map entry becomes a TXT attribute in the map's iteration order. Keys and values
        // must be Strings.
        final Iterator it = attributes.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry entry = (Map.Entry) it.next();
            serviceInfo.setAttribute((String) entry.getKey(), (String) entry.getValue());
        }
        try {
            ((NsdManager) settingsStore.primary).registerService(serviceInfo, 1, registrationListener);
            resolveState.registered = true;
        } catch (Exception e) {
        }
    }
}
