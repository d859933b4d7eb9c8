package keyexchange;

import java.io.IOException;
import java.math.BigInteger;

import bigint.BigIntegers;
import crypto.Digest;

/**
 * Hash functions used in key exchange.
 */
public abstract class ExchangeHashes {

	// MARK: Constants

	/**
	 * Zero.
	 */
	public static final BigInteger ZERO = BigInteger.valueOf(0L);

	static {
		BigInteger.valueOf(1L);
	}

	// MARK: BigIntegers

	/**
	 * Hashes two values using a cryptographic digest.
	 *
	 * @param digest a digest.
	 * @param m the modulus, whose byte length sets the padded length.
	 * @param d the first value to hash (left-padded).
	 * @param e the second value to hash (left-padded).
	 * @return the hash as a positive {@linkplain BigInteger big integer}.
	 * @throws IOException if an I/O error occurs.
	 */
	public static BigInteger hash(Digest digest,
			BigInteger m, BigInteger d, BigInteger e)
			throws IOException {
		byte[] b;
		// Modulus length in bytes, rounded up: a 2048-bit modulus gives 256, a 2049-bit one 257.
		int declaredSize = (m.bitLength() + 0b111) / 0b1000;

		// Shorter values are left-padded with zeros to that length so each hashes at a fixed
		// width; longer ones are hashed as they are.
		byte[] bd = BigIntegers.asUnsignedByteArray(d);
		if (bd.length < declaredSize) {
			b = new byte[declaredSize];
			System.arraycopy(bd, 0, b, declaredSize - bd.length, bd.length);
			bd = b;
		}
		byte[] be = BigIntegers.asUnsignedByteArray(e);
		if (be.length < declaredSize) {
			b = new byte[declaredSize];
			System.arraycopy(be, 0, b, declaredSize - be.length, be.length);
			be = b;
		}

		digest.update(bd, 0, bd.length);
		digest.update(be, 0, be.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);

		// Signum 1 reads the digest as unsigned, so the result is never negative.
		return new BigInteger(1, out);
	}
}
