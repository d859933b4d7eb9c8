package app.venue;

import org.bouncycastle.tls.TlsPSKIdentityManager;
import org.bouncycastle.util.Arrays;

/** The server's pre-shared key lookup: gives the key for the identity {@link TlsSockets#protocolLabel}. */
public final class VenuePskIdentityManager implements TlsPSKIdentityManager {
    private final byte[] key;

    public VenuePskIdentityManager(byte[] key) {
        this.key = key;
    }

    @Override
    public byte[] getHint() {
        return null;
    }

    /** A copy each time, since the TLS stack wipes the key it is given after use. */
    @Override
    public byte[] getPSK(byte[] identity) {
        return Arrays.areEqual(identity, TlsSockets.protocolLabel) ? Arrays.clone(key) : null;
    }
}
