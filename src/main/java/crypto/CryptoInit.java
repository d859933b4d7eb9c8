/*
 * check asks BouncyCastle's CryptoServicesRegistrar whether Ed448 verification at 224 bits of
 * security meets the registered constraints; the call throws when a constraint refuses it.
 */
package crypto;

import org.bouncycastle.crypto.CryptoServicePurpose;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.constraints.DefaultServiceProperties;

/** BouncyCastle's registrar: the constraint check for Ed448 verification. */
public final class CryptoInit {
    private CryptoInit() {
    }

    public static void check() {
        CryptoServicesRegistrar.checkConstraints(
                new DefaultServiceProperties("Ed448", 224, null, CryptoServicePurpose.VERIFYING));
    }
}
