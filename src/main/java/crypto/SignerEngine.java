package crypto;

import org.bouncycastle.crypto.CipherParameters;

/** A signature verifier: initialised with a key, then checks a signature over the bytes it was given. */
public interface SignerEngine {
    void init(CipherParameters params);

    boolean verifySignature(byte[] signature);
}
