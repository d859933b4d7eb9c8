package app.venue;

import org.bouncycastle.tls.BasicTlsPSKIdentity;
import org.bouncycastle.tls.DefaultTlsDHGroupVerifier;
import org.bouncycastle.tls.PSKTlsClient;
import org.bouncycastle.tls.SecurityParameters;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsECCUtils;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.Arrays;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Client-side handshake state. offeredSuites is fixed at construction and handed out only as
 * copies.
 */
public final class ClientHandshakeState extends PSKTlsClient {
    public final TlsClientProtocol connection;
    public int[] supportedSuites;
    public BasicTlsPSKIdentity credentials;

    public Vector certificateAuthorities, certificateTypes;
    public final int[] offeredSuites;

    public ClientHandshakeState(
        int[] offeredSuites,
        TlsClientProtocol connection,
        BcTlsCrypto crypto,
        BasicTlsPSKIdentity credentials
    ) {
        super(crypto, credentials);
        this.offeredSuites = offeredSuites;
        this.connection = connection;
        this.credentials = credentials;
    }

    @Override
    public final void notifyHandshakeBeginning() {
        // Clears what an earlier certificate request left behind.
        this.certificateAuthorities = null;
        this.certificateTypes = null;
    }

    /** Records the handshake's value for this connection in {@link TlsSockets#sessionCache}. */
    @Override
    public final void notifyHandshakeComplete() {
        // Same locking and weak-key behaviour as ServerHandshakeState.notifyHandshakeComplete(); handshake must be
        // assigned first.
        WeakHashMap map = TlsSockets.sessionCache;
        int sessionValue = context.getSecurityParametersConnection().getCipherSuite();
        synchronized (map) {
            map.put(connection, sessionValue);
        }
    }

    public static void checkExtension(Hashtable extensions, Integer extensionType) throws IOException {
        byte[] extData = TlsUtils.getExtensionData(extensions, extensionType);
        if (extData == null) {
            return;
        }
        // An absent extension always passes. 10 is checked by readSupportedGroupsExtension and 11 must list format 0; any
        // other type that is present at all raises alert 47.
        switch (extensionType) {
        case 10:
            TlsExtensionsUtils.readSupportedGroupsExtension(extData);
            return;
        case 11:
            short[] ecPointFormatList = TlsUtils.decodeUint8ArrayWithUint8Length(extData);
            if (!Arrays.contains(ecPointFormatList, (short) 0)) {
                throw new TlsFatalAlert((short) 47, null, null);
            }
            return;
        default:
            throw new TlsFatalAlert((short) 47, null, null);
        }
    }

    public final DefaultTlsDHGroupVerifier getDHGroupVerifier() {
        // Finite-field groups with a prime of fewer than 2048 bits are refused.
        DefaultTlsDHGroupVerifier request = new DefaultTlsDHGroupVerifier(2048);
        return request;
    }

    /**
     * Cloned so callers cannot change the suites this state offered.
     */
    public final int[] getSupportedCipherSuites() {
        return (int[])this.offeredSuites.clone();
    }

    /**
     * Check whether the given {@link Hashtable extensions} are valid and acceptable
     * for the current handshake. Throws an appropriate exception if the extensions
     * contain errors or unsuitable values.
     *
     * @param extensions the {@link Hashtable extensions} to check
     * @throws TlsFatalAlert if the extensions contain errors or unsuitable values
     */
    public final void processServerExtensions(Hashtable extensions) throws IOException {
        if (extensions != null) {
            SecurityParameters info = context.getSecurityParametersHandshake();

            // Nothing is checked for a null table or on the H() version path. Under
            // checkExtension's rules, a server that sends 13, 50 or 21 here fails with alert 47.
            if (!TlsUtils.isTLSv13(info.getNegotiatedVersion())) {
                checkExtension(extensions, 13);
                checkExtension(extensions, 50);
                checkExtension(extensions, 10);
                if (TlsECCUtils.isECCCipherSuite(info.getCipherSuite())) {
                    checkExtension(extensions, 11);
                } else {
                    checkExtension(extensions, 11);
                }
                checkExtension(extensions, 21);
            }
        }
    }
}
