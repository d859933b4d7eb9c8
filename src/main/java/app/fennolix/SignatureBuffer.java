package app.fennolix;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.bouncycastle.crypto.params.Ed448PublicKeyParameters;
import org.bouncycastle.math.ec.rfc8032.Ed448;

/** The message bytes of an Ed448 verification, checked against a signature and then wiped. */
public final class SignatureBuffer extends ByteArrayOutputStream {
    private final byte fill;

    /** @param initialSize the starting capacity; @param fill the byte reset() overwrites held bytes with. */
    public SignatureBuffer(int initialSize, byte fill) {
        super(initialSize);
        this.fill = fill;
    }

    public synchronized boolean verify(Ed448PublicKeyParameters key, byte[] context, byte[] signature) {
        boolean result = signature.length == Ed448.SIGNATURE_SIZE
                && key.verify(Ed448.Algorithm.Ed448, context, buf, 0, count, signature, 0);
        reset();
        return result;
    }

    @Override
    public synchronized void reset() {
        Arrays.fill(buf, 0, count, fill);
        count = 0;
    }
}
