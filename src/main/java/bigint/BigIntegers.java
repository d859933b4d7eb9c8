package bigint;

import java.math.BigInteger;

/** BouncyCastle's BigIntegers helpers that the key exchange uses. */
public final class BigIntegers {
    private BigIntegers() {
    }

    public static byte[] asUnsignedByteArray(BigInteger value) {
        return org.bouncycastle.util.BigIntegers.asUnsignedByteArray(value);
    }
}
