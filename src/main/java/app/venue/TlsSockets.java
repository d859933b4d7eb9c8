package app.venue;

import A0.x_2;

import i1.H_2;
import i1.S_2;
import i1.y_2;
import i1.z;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class TlsSockets {
    /** The venue label as bytes. */
    public static final byte[] protocolLabel;

    /** Offered cipher suites: ECDHE_PSK with ChaCha20-Poly1305 (0xCCAC) and PSK with AES-128-GCM (0x00A8). */
    public static final int[] defaultCipherSuites;

    /**
     * One generator is shared by every handshake's crypto object.
     */
    public static final SecureRandom random;

    /** Derived-key cache so a passphrase is only stretched once. */
    public static final ConcurrentHashMap keyCache;

    /** Per-connection values stored by the handshake states. */
    public static final WeakHashMap sessionCache;

    static {
        byte[] bytes = "garrenia-venue".getBytes(G.a_2.a);
        protocolLabel = bytes;
        defaultCipherSuites = new int[]{52396, 168};
        random = new SecureRandom();
        keyCache = new ConcurrentHashMap();
        sessionCache = new WeakHashMap();
    }

    /**
     * Accepts one client on the socket, running the TLS server handshake keyed by the key.
     * In blocking mode, returns once the handshake has finished.
     */
    public static S_2 acceptTls(Socket socket, byte[] key) throws IOException, CloneNotSupportedException {
        S_2 connection = new S_2(socket.getInputStream(), socket.getOutputStream());
        connection.A = null;
        connection.B = null;
        connection.C = null;
        connection.D = null;
        E0.a_2 pskKey = new E0.a_2(key);
        o.i_2 crypto = new o.i_2(16, random);
        ServerHandshakeState server = new ServerHandshakeState(pskKey, connection, crypto);
        if (connection.A != null) {
            throw new IllegalStateException("'accept' can only be called once");
        }
        connection.A = server;
        // The handshake must be attached to both the state and the connection before c() is
        // called.
        server.handshake = connection.B = new y_2(crypto, 0, 1);
        server.protocolVersions = new i1.n_2[]{i1.n_2.f};
        server.supportedSuites = server.copyDefaultSuites();
        connection.c();
        if (connection.z) {
            // Pumps B() until w reaches 21. If j is set first, alert 80 is thrown instead of
            // looping again.
            while (connection.w != 21) {
                if (connection.j) {
                    throw new H_2((short) 80, null, null);
                }
                System.currentTimeMillis();
                connection.B();
            }
        }
        return connection;
    }

    /**
     * Connects over the socket as a TLS client, using the venue label as identity and the
     * key as pre-shared key. In blocking mode, returns once the handshake has finished.
     */
    public static z connectTls(Socket socket, byte[] key) throws IOException, CloneNotSupportedException {
        int[] suites = defaultCipherSuites;
        InputStream inputStream = socket.getInputStream();
        OutputStream outputStream = socket.getOutputStream();
        z connection = new z(inputStream, outputStream);
        connection.A = null;
        connection.B = null;
        connection.C = null;
        connection.D = null;
        connection.E = null;
        connection.F = null;
        o.i_2 crypto = new o.i_2(16, random);
        // The caller's key array is cloned, so that array itself is not handed on to x().
        byte[] keyCopy = key.clone();
        i1.a_2 identity = new i1.a_2();
        // The identity is the same label string that protocolLabel holds as bytes.
        identity.a = m1.f_2.e("garrenia-venue");
        identity.b = X0.a_2.x(keyCopy);
        ClientHandshakeState client = new ClientHandshakeState(suites, connection, crypto, identity);
        if (connection.A != null) {
            throw new IllegalStateException("'connect' can only be called once");
        }
        connection.A = client;
        client.handshake = connection.B = new y_2(crypto, 1, 0);
        client.protocolVersions = new i1.n_2[]{i1.n_2.f};
        client.supportedSuites = client.getOfferedSuites();
        connection.c();
        if (connection.z) {
            while (connection.w != 21) {
                if (connection.j) {
                    throw new H_2((short) 80, null, null);
                }
                System.currentTimeMillis();
                connection.B();
            }
        }
        return connection;
    }

    /**
     * Derives a 32-byte key from the code with a PBKDF2-style HMAC construction
     * (salt "garrenia-venue-v1", 100,000 iterations) and caches it per code.
     */
    public static byte[] deriveKey(String code) {
        Object cached = keyCache.get(code);
        if (cached == null) {
            q0.l_2 digest = new q0.l_2();
            x0.b_2 mac = new x0.b_2(digest);
            int macSize = mac.b;
            byte[] block = new byte[macSize];
            Charset charset = G.a_2.a;
            byte[] password = code.getBytes(charset);
            byte[] salt = "garrenia-venue-v1".getBytes(charset);
            int blockSize = mac.b;
            // Ceiling of 32 / blockSize: a 32-byte MAC gives 1 block, while a 20-byte MAC gives 2
            // blocks (40 bytes), of which 32 are kept.
            int blockCount = (blockSize + 31) / blockSize;
            // The counter starts at zero and is incremented before each block, so the first block
            // uses 00 00 00 01.
            byte[] counter = new byte[4];
            byte[] output = new byte[blockCount * blockSize];
            // The password is set once, and every block and iteration below runs under it.
            mac.b(new x_2(password, 0, password.length));
            int offset = 0;
            for (int blockIndex = 1; blockIndex <= blockCount; blockIndex++) {
                // Big-endian increment of the block counter.
                for (int i = 3; ++counter[i] == 0; i--) {}
                mac.c(salt, 0, salt.length);
                mac.c(counter, 0, 4);
                mac.a(0, block);
                System.arraycopy(block, 0, output, offset, macSize);
                // Each block takes 100,000 MAC rounds counting the first, and each round's output
                // is XORed into that block's output.
                for (int iteration = 1; iteration < 100000; iteration++) {
                    mac.c(block, 0, macSize);
                    mac.a(0, block);
                    for (int i = 0; i != macSize; i++) {
                        output[offset + i] ^= block[i];
                    }
                }
                offset += blockSize;
            }
            byte[] derived = new byte[32];
            System.arraycopy(output, 0, derived, 0, 32);
            // If two threads derive the same code at once, both compute it, the first stored value
            // wins and both return that value.
            cached = keyCache.putIfAbsent(code, derived);
            if (cached == null) {
                cached = derived;
            }
        }
        // A clone is returned so callers cannot alter the cached bytes.
        return ((byte[]) cached).clone();
    }
}
