package app.venue;

import R.D_2;

import i1.H_2;
import i1.T_2;
import i1.y_2;
import i1.z;

import java.util.Hashtable;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Client-side handshake state. offeredSuites is fixed at construction and handed out only as
 * copies.
 */
public final class ClientHandshakeState extends D_2 {
    public final z connection;
    public i1.n_2[] protocolVersions;
    public int[] supportedSuites;
    public i1.a_2 credentials;

    public Vector certificateAuthorities, certificateTypes;
    public y_2 handshake;
    public final int[] offeredSuites;

    public ClientHandshakeState(
        int[] offeredSuites,
        z connection,
        o.i_2 crypto,
        i1.a_2 credentials
    ) {
        super(1, crypto);
        this.offeredSuites = offeredSuites;
        this.connection = connection;
        this.credentials = credentials;
    }

    @Override
    public final void j() {
        // Clears what an earlier certificate request left behind.
        this.certificateAuthorities = null;
        this.certificateTypes = null;
    }

    /** Records the handshake's value for this connection in {@link TlsSockets#sessionCache}. */
    @Override
    public final void k() {
        // Same locking and weak-key behaviour as ServerHandshakeState.k(); handshake must be
        // assigned first.
        WeakHashMap map = TlsSockets.sessionCache;
        int sessionValue = this.handshake.c().e;
        synchronized (map) {
            map.put(connection, sessionValue);
        }
    }

    public static void checkExtension(Hashtable extensions, Integer extensionType) throws H_2 {
        byte[] extData = T_2.z(extensions, extensionType);
        if (extData == null) {
            return;
        }
        // An absent extension always passes. 10 is checked by l_2.A and 11 must list format 0; any
        // other type that is present at all raises alert 47.
        switch (extensionType) {
        case 10:
            i1.l_2.A(extData);
            return;
        case 11:
            short[] ecPointFormatList = T_2.q(extData);
            if (!X0.a_2.E(ecPointFormatList, (short) 0)) {
                throw new H_2((short) 47, null, null);
            }
            return;
        default:
            throw new H_2((short) 47, null, null);
        }
    }

    public static i1.g_2 createCertificateRequest() {
        Object types = i1.g_2.c;
        Vector names = i1.g_2.c;
        i1.g_2 request = new i1.g_2();
        // names is copied, so later edits to the request never reach the shared g_2.c vector.
        request.a = new Vector(names);
        request.b = 2048;
        return request;
    }

    /**
     * Cloned so callers cannot change the suites this state offered.
     */
    public final int[] getOfferedSuites() throws CloneNotSupportedException {
        return (int[])this.offeredSuites.clone();
    }

    /**
     * Check whether the given {@link Hashtable extensions} are valid and acceptable
     * for the current handshake. Throws an appropriate exception if the extensions
     * contain errors or unsuitable values.
     *
     * @param extensions the {@link Hashtable extensions} to check
     * @throws H_2 if the extensions contain errors or unsuitable values
     */
    public final void validateExtensions(Hashtable extensions) throws H_2 {
        if (extensions != null) {
            i1.t_2 info = this.handshake.d();

            // Nothing is checked for a null table or on the H() version path. Under
            // checkExtension's rules, a server that sends 13, 50 or 21 here fails with alert 47.
            if (!T_2.H(info.J)) {
                checkExtension(extensions, 13);
                checkExtension(extensions, 50);
                checkExtension(extensions, 10);
                if (i1.l_2.w(info.e)) {
                    checkExtension(extensions, 11);
                } else {
                    checkExtension(extensions, 11);
                }
                checkExtension(extensions, 21);
            }
        }
    }
}
