/*
 * Tests a store in three roles: an Ed448 verifier checked against Bouncy Castle's signer under a
 * shared context, a rejection sampler filling a polynomial from bytes, and a splitter cutting a
 * flat signature into parts.
 */
package app.fennolix;

import static org.junit.Assert.*;

import java.security.SecureRandom;

import org.bouncycastle.crypto.params.Ed448PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed448Signer;
import org.junit.Test;

import engine.SignerState;
import signatures.PackedVector;

public class SettingsStoreTest {
    private static final byte[] CTX = {1, 2, 3};
    private static final byte[] MSG = "board 1".getBytes();
    private final Ed448PrivateKeyParameters key = new Ed448PrivateKeyParameters(new SecureRandom());

    private byte[] sign(byte[] msg) {
        // The signer and the store both use CTX; Ed448 binds the context into the signature, so
        // the two must agree.
        Ed448Signer signer = new Ed448Signer(CTX);
        signer.init(true, key);
        signer.update(msg, 0, msg.length);
        return signer.generateSignature();
    }

    private boolean verify(byte[] msg, byte[] sig) throws Exception {
        SettingsStore store = new SettingsStore(CTX);
        store.init(key.generatePublicKey());
        store.update(msg, 0, msg.length);
        return store.verifySignature(sig);
    }

    @Test
    public void verifiesEd448Signature() throws Exception {
        assertTrue(verify(MSG, sign(MSG)));
    }

    @Test
    public void wrongSignatureOrMessageFails() throws Exception {
        byte[] sig = sign(MSG);
        assertFalse(verify("board 2".getBytes(), sig));
        sig[5] ^= 1;
        assertFalse(verify(MSG, sig));
    }

    @Test(expected = IllegalStateException.class)
    public void verifyBeforeInitThrows() {
        // 114 bytes is the Ed448 signature size, so only the missing init can cause the failure.
        new SettingsStore(CTX).verifySignature(new byte[114]);
    }

    @Test
    public void rejectUniformKeepsValuesBelowModulus() {
        SettingsStore poly = new SettingsStore(new SignerState(null));
        // Three 3-byte groups plus a spare byte; two values are expected stored, 1 then 8380416,
        // with the third slot left 0.
        byte[] buf = {1, 0, (byte) 0x80, 1, (byte) 0xE0, 0x7F, 0, (byte) 0xE0, 0x7F, 5};
        assertEquals(2, SettingsStore.rejectUniform(poly, 0, 3, buf, buf.length));
        assertTrue(poly.toString().startsWith("[1, 8380416, 0, "));
    }

    @Test
    public void splitsSignature() {
        byte[] sig = new byte[240];
        // Each byte holds its own index, so a part's first byte shows where it was cut: 80 for the
        // second primary part, 224 for a path node of the first extra layer.
        for (int i = 0; i < sig.length; i++) sig[i] = (byte) i;
        SettingsStore parts = new SettingsStore(16, 2, 3, 1, 2, 4, sig);
        assertEquals(0, ((byte[]) parts.secondary)[0]);
        assertEquals(80, ((PackedVector[]) parts.primary)[1].value[0]);
        PackedVector layer = ((PackedVector[]) parts.extra)[0];
        assertEquals(64, layer.value.length);
        assertEquals((byte) 224, layer.path[1][0]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void trailingBytesRefused() {
        // One byte more than the layout needs is refused, so the length must match exactly.
        new SettingsStore(16, 2, 3, 1, 2, 4, new byte[241]);
    }
}
