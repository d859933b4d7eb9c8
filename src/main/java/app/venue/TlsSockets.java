package app.venue;

import kotlin.text.Charsets;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.tls.BasicTlsPSKIdentity;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Strings;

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
        byte[] bytes = "garrenia-venue".getBytes(Charsets.UTF_8);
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
    public static TlsServerProtocol acceptTls(Socket socket, byte[] key) throws IOException {
        TlsServerProtocol connection = new TlsServerProtocol(socket.getInputStream(), socket.getOutputStream());
        VenuePskIdentityManager pskKey = new VenuePskIdentityManager(key);
        BcTlsCrypto crypto = new BcTlsCrypto(random);
        ServerHandshakeState server = new ServerHandshakeState(pskKey, connection, crypto);
        server.supportedSuites = server.getSupportedCipherSuites();
        connection.accept(server);
        return connection;
    }

    /**
     * Connects over the socket as a TLS client, using the venue label as identity and the
     * key as pre-shared key. In blocking mode, returns once the handshake has finished.
     */
    public static TlsClientProtocol connectTls(Socket socket, byte[] key) throws IOException {
        int[] suites = defaultCipherSuites;
        InputStream inputStream = socket.getInputStream();
        OutputStream outputStream = socket.getOutputStream();
        TlsClientProtocol connection = new TlsClientProtocol(inputStream, outputStream);
        BcTlsCrypto crypto = new BcTlsCrypto(random);
        // The caller's key array is cloned, so that array itself is not handed on to x().
        byte[] keyCopy = key.clone();
        // The identity is the same label string that protocolLabel holds as bytes.
        BasicTlsPSKIdentity identity = new BasicTlsPSKIdentity(Strings.toUTF8ByteArray("garrenia-venue"), Arrays.clone(keyCopy));
        ClientHandshakeState client = new ClientHandshakeState(suites, connection, crypto, identity);
        client.supportedSuites = client.getSupportedCipherSuites();
        connection.connect(client);
        return connection;
    }

    /**
     * Derives a 32-byte key from the code with a PBKDF2-style HMAC construction
     * (salt "garrenia-venue-v1", 100,000 iterations) and caches it per code.
     */
    public static byte[] deriveKey(String code) {
        Object cached = keyCache.get(code);
        if (cached == null) {
            SHA256Digest digest = new SHA256Digest();
            HMac mac = new HMac(digest);
            int macSize = mac.getMacSize();
            byte[] block = new byte[macSize];
            Charset charset = Charsets.UTF_8;
            byte[] password = code.getBytes(charset);
            byte[] salt = "garrenia-venue-v1".getBytes(charset);
            int blockSize = mac.getMacSize();
            // Ceiling of 32 / blockSize: a 32-byte MAC gives 1 block, while a 20-byte MAC gives 2
            // blocks (40 bytes), of which 32 are kept.
            int blockCount = (blockSize + 31) / blockSize;
            // The counter starts at zero and is incremented before each block, so the first block
            // uses 00 00 00 01.
            byte[] counter = new byte[4];
            byte[] output = new byte[blockCount * blockSize];
            // The password is set once, and every block and iteration below runs under it.
            mac.init(new KeyParameter(password, 0, password.length));
            int offset = 0;
            for (int blockIndex = 1; blockIndex <= blockCount; blockIndex++) {
                // Big-endian increment of the block counter.
                for (int i = 3; ++counter[i] == 0; i--) {}
                mac.update(salt, 0, salt.length);
                mac.update(counter, 0, 4);
                mac.doFinal(block, 0);
                System.arraycopy(block, 0, output, offset, macSize);
                // Each block takes 100,000 MAC rounds counting the first, and each round's output
                // is XORed into that block's output.
                for (int iteration = 1; iteration < 100000; iteration++) {
                    mac.update(block, 0, macSize);
                    mac.doFinal(block, 0);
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
