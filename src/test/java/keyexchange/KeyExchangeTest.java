/*
 * Tests KeyExchange as an SRP-6 client over the RFC 5054 1024-bit group with SHA-256: its agreed
 * secret must equal the one from BouncyCastle's SRP6Server, and server values that are 0 mod N
 * must be refused.
 */
package keyexchange;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6Util;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.SRP6GroupParameters;
import org.junit.Test;

import crypto.ExchangeException;

public class KeyExchangeTest {
    /**
     * Adds no members, so SHA256Digest's own methods satisfy crypto.Digest, and a BouncyCastle
     * digest can be assigned to KeyExchange.digest.
     */
    static final class Sha256 extends SHA256Digest implements crypto.Digest {
    }

    private static final SRP6GroupParameters GROUP = SRP6StandardGroups.rfc5054_1024;

    private KeyExchange exchange(BigInteger x) {
        KeyExchange ke = new KeyExchange();
        ke.digest = new Sha256();
        ke.modulus = GROUP.getN();
        ke.generator = GROUP.getG();
        ke.passwordHash = x;
        // A fresh random 256-bit private value on each call.
        ke.privateValue = new BigInteger(256, new SecureRandom());
        return ke;
    }

    @Test
    public void agreesWithSrpServer() throws Exception {
        // x is the password hash from salt, identity and password; the server holds the verifier
        // g^x mod N.
        BigInteger x = SRP6Util.calculateX(new SHA256Digest(), GROUP.getN(), new byte[16], "desk".getBytes(), "1234".getBytes());
        SRP6Server server = new SRP6Server();
        server.init(GROUP, GROUP.getG().modPow(x, GROUP.getN()), new SHA256Digest(), new SecureRandom());
        BigInteger b = server.generateServerCredentials();
        KeyExchange ke = exchange(x);
        BigInteger secret = ke.agree(b);
        // The server reaches the same secret from the client's public value g^a mod N.
        assertEquals(server.calculateSecret(GROUP.getG().modPow(ke.privateValue, GROUP.getN())), secret);
        assertEquals(secret, ke.sharedSecret);
    }

    @Test
    public void zeroOrModulusMultipleRefused() throws Exception {
        KeyExchange ke = exchange(BigInteger.TEN);
        // 0 and 3N are both 0 mod N, and an SRP client must reject such a server value.
        for (BigInteger bad : new BigInteger[] {BigInteger.ZERO, GROUP.getN().multiply(BigInteger.valueOf(3))}) {
            try {
                ke.agree(bad);
                fail();
            } catch (ExchangeException expected) {
            }
        }
        assertNull(ke.peerPublic);
    }
}
