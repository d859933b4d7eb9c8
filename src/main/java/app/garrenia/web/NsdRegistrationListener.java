/*
 * Registration listener whose only real effect is to release a CountDownLatch once unregistration
 * ends, whether it worked or not. Registration success and failure are only checked for a non-null
 * info.
 */
package app.garrenia.web;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import runtime.Checks;

import java.util.concurrent.CountDownLatch;

public final class NsdRegistrationListener implements NsdManager.RegistrationListener {
    public final CountDownLatch latch;

    /**
     * @param latch The [CountDownLatch] counted down when unregistration completes or fails
     */
    public NsdRegistrationListener(final CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public final void onServiceRegistered(final NsdServiceInfo info) {
        Checks.checkParameter(info, "info");
    }

    @Override
    public final void onRegistrationFailed(final NsdServiceInfo info, final int errorCode) {
        Checks.checkParameter(info, "info");
    }

    @Override
    public final void onServiceUnregistered(final NsdServiceInfo info) {
        Checks.checkParameter(info, "info");
        // Counting down on failure too keeps a thread awaiting this latch from blocking forever
        // when unregistering fails.
        latch.countDown();
    }

    @Override
    public final void onUnregistrationFailed(final NsdServiceInfo info, final int errorCode) {
        Checks.checkParameter(info, "info");
        latch.countDown();
    }
}
