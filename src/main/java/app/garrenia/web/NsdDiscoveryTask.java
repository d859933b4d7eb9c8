/*
 * Runnable that starts or stops network service discovery through the NsdManager in the store's
 * primary slot, using the service type in its secondary slot. Mode 0 starts DNS-SD discovery with
 * the given listener, and any other mode stops discovery for that listener. A stop task must
 * therefore be built with the same listener instance that started discovery.
 */
package app.garrenia.web;

import android.net.nsd.NsdManager;

import app.fennolix.SettingsStore;

public final class NsdDiscoveryTask implements Runnable {
    public final SettingsStore store;
    public final NsdDiscoveryListener listener;

    public final int mode;

    /**
     * @param store    The [SettingsStore] whose [NsdManager] discovery controls are toggled
     * @param listener The [NsdDiscoveryListener] used for discovery
     * @param mode     The work to perform: 0 = start discovery, 1 = stop discovery
     */
    public NsdDiscoveryTask(final SettingsStore store,
                            final NsdDiscoveryListener listener, final int mode) {
        this.mode = mode;
        this.store = store;
        this.listener = listener;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                final SettingsStore store = this.store;
                final NsdDiscoveryListener discoveryListener = this.listener;
                try {
                    final NsdManager nsdManager = (NsdManager) store.primary;
                    final String str = (String) store.secondary;
                    final int valueUnit = NsdManager.PROTOCOL_DNS_SD;
                    nsdManager.discoverServices(str, valueUnit, discoveryListener);
                    return;
                } catch (Exception e) {
                    return;
                }
            // Every mode other than 0 stops discovery. An exception from stopServiceDiscovery,
            // such as for a listener that never started, is dropped the same way.
            default:
                final SettingsStore store2 = this.store;
                final NsdDiscoveryListener discoveryListener2 = this.listener;
                try {
                    ((NsdManager) store2.primary).stopServiceDiscovery(discoveryListener2);
                    return;
                } catch (Exception e2) {
                    return;
                }
        }
    }
}
