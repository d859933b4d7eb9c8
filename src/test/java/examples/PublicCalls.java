/*
 * Runs as a plain main program that feeds several public entry points fixed or random input and
 * prints what comes back, one block per entry point. No block shares state with another. The SRP
 * block builds its peer with BouncyCastle, so the KeyExchange result can be compared with a
 * separate computation.
 */
package examples;

import app.fennolix.SettingsStore;
import app.fennolix.SignatureBuffer;
import app.relay.RelayTask;
import app.relay.RelayTaskNamesTest;
import engine.SignerState;
import io.ByteSource;
import keyexchange.KeyExchange;
import signatures.PackedVector;
import streams.BufferOutputStream;
import streams.TeeInputStream;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.json.Json;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6Util;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.Ed448PrivateKeyParameters;
import org.bouncycastle.crypto.params.SRP6GroupParameters;
import org.bouncycastle.crypto.signers.Ed448Signer;

/** Calls each public part that the app itself never calls, and prints what it computed. */
public final class PublicCalls {
    /**
     * An empty body adds crypto.Digest to BouncyCastle's SHA-256, so SHA256Digest's own methods
     * must satisfy it; this lets the digest go into KeyExchange.digest.
     */
    static final class Sha256 extends SHA256Digest implements crypto.Digest {
    }

    public static void main(String[] args) throws Exception {
        // SettingsStore mode 0: Ed448 verification of a message with a context.
        byte[] context = {1, 2, 3};
        byte[] message = "Aka ippon".getBytes(StandardCharsets.UTF_8);
        // A fresh random key on each run; the signature covers context 1 2 3 and the first text
        // only.
        Ed448PrivateKeyParameters key = new Ed448PrivateKeyParameters(new SecureRandom());
        Ed448Signer signer = new Ed448Signer(context);
        signer.init(true, key);
        signer.update(message, 0, message.length);
        byte[] signature = signer.generateSignature();
        // The first text is the signed one and the second differs, so the two printed results can
        // be compared.
        for (String text : new String[] {"Aka ippon", "Ao ippon"}) {
            // A new verifier per text, given the same context and the key's public half.
            SettingsStore verifier = new SettingsStore(context);
            verifier.init(key.generatePublicKey());
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            verifier.update(bytes, 0, bytes.length);
            System.out.println("Ed448 signature over \"" + text + "\" verifies: " + verifier.verifySignature(signature));
        }

        // SettingsStore mode 1: coefficients from 23-bit little-endian values below 8380417.
        SettingsStore poly = new SettingsStore(new SignerState(null));
        byte[] buf = {1, 0, (byte) 0x80, 1, (byte) 0xE0, 0x7F, 0, (byte) 0xE0, 0x7F};
        // taken is the count returned; only the first 20 characters of the polynomial's text are
        // printed.
        int taken = SettingsStore.rejectUniform(poly, 0, 3, buf, buf.length);
        System.out.println("rejectUniform took " + taken + ": " + poly.toString().substring(0, 20) + "...");

        // SettingsStore mode 2: a 240-byte signature split into head, groups and layers.
        byte[] packed = new byte[240];
        // Byte i holds i, so each part's first printed byte is its offset within the 240 bytes.
        for (int i = 0; i < packed.length; i++) packed[i] = (byte) i;
        SettingsStore parts = new SettingsStore(16, 2, 3, 1, 2, 4, packed);
        PackedVector[] groups = (PackedVector[]) parts.primary;
        PackedVector[] layers = (PackedVector[]) parts.extra;
        System.out.println("signature parts: head starts " + ((byte[]) parts.secondary)[0] + ", " + groups.length
                + " groups (second starts " + groups[1].value[0] + "), " + layers.length + " layer of "
                + layers[0].value.length + " bytes");

        // KeyExchange.agree: the shared secret from a peer's public value.
        SRP6GroupParameters group = SRP6StandardGroups.rfc5054_1024;
        // x comes from SHA-256 over a 16-byte zero-filled salt, identity desk and password 1234;
        // the server's verifier is g^x mod N.
        BigInteger x = SRP6Util.calculateX(new SHA256Digest(), group.getN(), new byte[16], "desk".getBytes(), "1234".getBytes());
        SRP6Server server = new SRP6Server();
        server.init(group, group.getG().modPow(x, group.getN()), new SHA256Digest(), new SecureRandom());
        // generateServerCredentials must run before calculateSecret; it yields the server's public
        // value B.
        BigInteger peer = server.generateServerCredentials();
        KeyExchange exchange = new KeyExchange();
        exchange.digest = new Sha256();
        exchange.modulus = group.getN();
        exchange.generator = group.getG();
        exchange.passwordHash = x;
        // A random 256-bit private value a; the server is given g^a mod N from it below.
        exchange.privateValue = new BigInteger(256, new SecureRandom());
        BigInteger secret = exchange.agree(peer);
        BigInteger serverSecret = server.calculateSecret(group.getG().modPow(exchange.privateValue, group.getN()));
        // Prints the first 16 hex digits of the secret and whether both sides agree.
        System.out.println("shared secret " + secret.toString(16).substring(0, 16) + "... equals the peer's: " + secret.equals(serverSecret));

        // streams: a tee that copies what it reads, and writes into a fixed array.
        SignatureBuffer copy = new SignatureBuffer(1, (byte) 0);
        // The tee reads from a ByteSource over three bytes and copies what it reads into copy.
        TeeInputStream tee = new TeeInputStream(new ByteSource(new ByteArrayInputStream(new byte[] {4, 5, 6})), copy);
        // After the single-byte read at most two bytes remain, so the bulk read returns at most 2.
        System.out.println("tee read " + tee.read() + " then " + tee.read(new byte[4], 0, 4) + " bytes, copied " + Arrays.toString(copy.toByteArray()));
        // A 3-byte array that the write below fills exactly.
        BufferOutputStream out = new BufferOutputStream(3);
        out.write(new byte[] {7, 8, 9});
        System.out.println("fixed array holds " + Arrays.toString(out.buffer));

        // RelayTask kind 0: the alternative names of a descriptor's elements.
        SerialDescriptor score = RelayTaskNamesTest.box(RelayTaskNamesTest.names("red", "r"), RelayTaskNamesTest.names("blue"));
        // The first element has two names and the second one, so the printout shows each element's
        // list.
        System.out.println("alternative names: " + new RelayTask(0, score, Json.Default).invoke());
    }
}
