package keyexchange;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import bigint.BigIntegers;
import crypto.CryptoInit;
import crypto.Digest;
import crypto.ExchangeException;

/**
 * Key exchange state: the group modulus and generator, the digest and the
 * source of randomness, and the values derived from a peer's public value.
 *
 * @see ExchangeHashes
 */
public final class KeyExchange {

	public SecureRandom random;
	public Object digest;
	public BigInteger modulus;
	public BigInteger generator;

	public BigInteger peerPublic;
	public BigInteger sharedSecret;

	// MARK: Exchange

	public final BigInteger agree(BigInteger publicValue)
			throws IOException, ExchangeException {
		// Reduced first so that any multiple of the modulus, not only 0, is rejected as zero.
		BigInteger peerPublic0 =
				publicValue.mod(this.modulus);
		if (peerPublic0.equals(ExchangeHashes.ZERO)) {
			throw new ExchangeException("Invalid public value: 0");
		}
		// Stored only after the check, so a rejected value leaves the previous peerPublic in
		// place.
		this.peerPublic = peerPublic0;

		this.sharedSecret = ExchangeHashes.hash(
				(Digest) digest, modulus, null, peerPublic0);
		BigInteger modExpHash =
				ExchangeHashes.hash((Digest) digest, modulus, modulus, generator);

		BigInteger k = sharedSecret.multiply(null).add(null);

		// A null random field falls back to CryptoInit's source; the field is read again before
		// each draw.
		SecureRandom random0 = this.random;
		if (random0 == null) {
			random0 = CryptoInit.getSecureRandom();
		}
		BigInteger mod = BigIntegers.createRandomInRange(
				null, modulus.subtract(BigIntegers.ONE), random0);
		BigInteger mp = generator
				.modPow(mod, modulus)
				.multiply(modExpHash)
				.mod(modulus);
		BigInteger subgroup =
				this.peerPublic.subtract(mp).mod(this.modulus);

		BigInteger max = modulus.subtract(BigIntegers.ONE);
		SecureRandom random1 = this.random;
		return subgroup.modPow(BigIntegers.createRandomInRange(k, max,
				random1 == null ? CryptoInit.getSecureRandom() : random1),
				this.modulus);
	}
}
