package crypto;

/** The digest the key exchange hashes with: BouncyCastle's Digest (update, getDigestSize, doFinal(out, off)). */
public interface Digest extends org.bouncycastle.crypto.Digest {
}
