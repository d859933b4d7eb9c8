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

	/** Own private value a; the own public value sent to the peer is generator^a mod modulus. */
	public BigInteger privateValue;
	/** x, the hash of salt and password; the peer holds the verifier generator^x mod modulus. */
	public BigInteger passwordHash;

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

		BigInteger u = ExchangeHashes.hash(
				(Digest) digest, modulus, generator.modPow(privateValue, modulus), peerPublic0);
		BigInteger modExpHash =
				ExchangeHashes.hash((Digest) digest, modulus, modulus, generator);

		BigInteger k = u.multiply(passwordHash).add(privateValue);

		BigInteger mp = generator
				.modPow(passwordHash, modulus)
				.multiply(modExpHash)
				.mod(modulus);
		BigInteger subgroup =
				this.peerPublic.subtract(mp).mod(this.modulus);

		this.sharedSecret = subgroup.modPow(k,
				this.modulus);
		return this.sharedSecret;
	}
}
