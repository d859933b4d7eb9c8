/*
 * Server side of a pre-shared-key TLS handshake, built around per-handshake fields that later
 * callbacks read. notifyHandshakeBeginning resets those fields. processClientExtensions parses and
 * checks the client's extensions into them. getSelectedCipherSuite then picks a suite from the
 * client's offer and supportedSuites. getServerExtensions, getDHConfig and getECDHConfig read the
 * saved flags and selectedSuite, so they rely on those two calls having run first. Malformed or
 * unacceptable input ends in a TlsFatalAlert, and notifyHandshakeComplete records the negotiated
 * suite per connection in the shared TlsSockets.sessionCache.
 */
package app.venue;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.tls.CertificateStatusRequestItemV2;
import org.bouncycastle.tls.NamedGroup;
import org.bouncycastle.tls.OCSPStatusRequest;
import org.bouncycastle.tls.PSKTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SecurityParameters;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsDHUtils;
import org.bouncycastle.tls.TlsECCUtils;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsServerContext;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.TrustedAuthority;
import org.bouncycastle.tls.crypto.TlsDHConfig;
import org.bouncycastle.tls.crypto.TlsECConfig;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.Arrays;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.WeakHashMap;

public final class ServerHandshakeState extends PSKTlsServer {
    /**
     * Key of this handshake's entry in TlsSockets.sessionCache, where the map holds it only
     * weakly.
     */
    public final TlsServerProtocol connection;
    /**
     * Must be assigned before the handshake runs, as acceptTls does; getSelectedCipherSuite only
     * ever picks suites found in this array.
     */
    public int[] supportedSuites;
    /**
     * Also handed to the superclass constructor as its PSK identity manager.
     */
    public VenuePskIdentityManager ticketKey;

    /** May be null */
    public int[] offeredSuites;
    /** May be null */
    public Hashtable clientExtensions;
    /** Negotiated protocol parameters */
    public boolean encryptThenMac;
    /**
     * -1 when the client sent no extension 1, 0 after a reset, otherwise 1 to 4; only values 1 to
     * 4 are echoed back in getServerExtensions.
     */
    public short maxFragmentLength;
    /**
     * True when the client sent extension 11 and that list contained format 0.
     */
    public boolean ecPointFormatsNegotiated;

    /**
     * -1 until getSelectedCipherSuite stores its choice; getDHConfig, getECDHConfig and
     * getServerExtensions all size or filter their output by this value.
     */
    public int selectedSuite;

    /** Extensions to send to client in responses (extension_data as bytes) */
    public final Hashtable serverExtensions = new Hashtable();

    public ServerHandshakeState(
        VenuePskIdentityManager ticketKey,
        TlsServerProtocol connection,
        BcTlsCrypto crypto
    ) {
        // The same identity manager object serves as the superclass's PSK lookup and is kept in
        // ticketKey.
        super(crypto, ticketKey);
        this.connection = connection;
        this.ticketKey = ticketKey;
    }

    @Override
    public final void notifyHandshakeBeginning() {
        // Every per-handshake field goes back to its empty value, so nothing from an earlier
        // handshake on this object reaches the suite choice or getServerExtensions;
        // serverExtensions is cleared in place because the field is final.
        this.offeredSuites = null;
        this.clientExtensions = null;
        this.encryptThenMac = false;
        this.maxFragmentLength = (short) 0;
        this.ecPointFormatsNegotiated = false;
        this.selectedSuite = -1;
        this.serverExtensions.clear();
    }

    /** Records the handshake's value for this connection in {@link TlsSockets#sessionCache}. */
    @Override
    public final void notifyHandshakeComplete() {
        // Stores the negotiated cipher suite keyed by this connection; WeakHashMap is not
        // thread-safe, so writers lock on the map itself, and its weak keys let the entry go once
        // the connection is no longer referenced.
        WeakHashMap map = TlsSockets.sessionCache;
        int sessionValue = context.getSecurityParametersConnection().getCipherSuite();
        synchronized (map) {
            map.put(connection, sessionValue);
        }
    }

    /**
     * Throws an internal_error alert unless the negotiated parameter is 13, 14 or 24.
     *
     * @throws TlsFatalAlert if the value is not one of those.
     */
    public final void validateGroup() throws TlsFatalAlert {
        // Called from getServerExtensions only when the client sent extension 20; it reads the
        // handshake's key exchange algorithm code.
        int group = context.getSecurityParametersHandshake().getKeyExchangeAlgorithm();
        if (group == 24 || group == 13 || group == 14) return;
        throw new TlsFatalAlert((short) 80, null, null);
    }

    /**
     * Choose a key-share (supported group) to use in a (EC)DH key agreement.
     *
     * @return a {@link TlsDHConfig} to use, null if none could be negotiated.
     */
    public final TlsDHConfig getDHConfig() {
        // The first client group, in the client's order, whose finite-field size reaches the
        // suite's minimum is taken and ends the labelled block.
        int cipherKeySize = TlsDHUtils.getMinimumFiniteFieldBits(this.selectedSuite);
        int[] peerGroups = context.getSecurityParametersHandshake().getClientSupportedGroups();
        boolean peerSupportsNonPrime = false;
        int group = 256;
        selection:
        {
            if (peerGroups != null) {
                for (int i = 0; i < peerGroups.length; i++) {
                    int peerGroup = peerGroups[i];
                    // Notes whether the client listed any value from 256 to 511; if it did and
                    // none was large enough, the result is null rather than a group from the
                    // ladder below.
                    peerSupportsNonPrime |= (peerGroup & ~0xFF) == 256;
                    if (NamedGroup.getFiniteFieldBits(peerGroup) >= cipherKeySize) {
                        group = peerGroup;
                        break selection;
                    }
                }
            }
            // Reached only when no client group qualified. Worked: with no client list and a
            // 3000-bit minimum the ladder gives 257; a minimum above 8192 bits gives -1, which
            // becomes null.
            if (!peerSupportsNonPrime) {
                // NOTE: Mapping size-equivalent finite field groups by name
                if (cipherKeySize <= 2048) {
                    group = 256;
                } else if (cipherKeySize <= 3072) {
                    group = 257;
                } else if (cipherKeySize <= 4096) {
                    group = 258;
                } else if (cipherKeySize <= 6144) {
                    group = 259;
                } else if (cipherKeySize <= 8192) {
                    group = 260;
                } else {
                    group = -1;
                }
            } else {
                group = -1;
            }
        }
        TlsServerContext state = context;
        // Null when no group was chosen or the library gives it no finite-field size; the second
        // constructor argument is true only for a negotiated TLS 1.3.
        return (group < 0 || NamedGroup.getFiniteFieldBits(group) < 1)
            ? null
            : new TlsDHConfig(group, TlsUtils.isTLSv13(state.getSecurityParameters().getNegotiatedVersion()));
    }

    public final TlsECConfig getECDHConfig() throws TlsFatalAlert {
        // 1 for ECC suites, else 0, so only ECC suites demand a group with a real curve size in
        // the loop below.
        int minimumCurveBits = TlsECCUtils.isECCCipherSuite(this.selectedSuite) ? 1 : 0;
        int[] peerGroups = context.getSecurityParametersHandshake().getClientSupportedGroups();
        int namedCurve = -1;
        // The first client group meeting the minimum wins; with a minimum of 0, any group
        // reporting a non-negative curve size qualifies.
        if (peerGroups != null) {
            for (int i = 0; i < peerGroups.length; i++) {
                int group = peerGroups[i];
                if (NamedGroup.getCurveBits(group) >= minimumCurveBits) {
                    namedCurve = group;
                    break;
                }
            }
        } else if (minimumCurveBits <= 256) {
            // With no client list the minimum is always 0 or 1, so this branch is the one taken
            // and picks 23.
            namedCurve = 23;
        } else if (minimumCurveBits <= 384) {
            namedCurve = 24;
        } else if (minimumCurveBits <= 521) {
            namedCurve = 25;
        }
        // Whatever was chosen must report at least 1 curve bit, otherwise alert 80 is raised
        // instead of returning a config.
        if (NamedGroup.getCurveBits(namedCurve) < 1) {
            throw new TlsFatalAlert((short) 80, null, null);
        }
        return new TlsECConfig(namedCurve);
    }

    public final int getSelectedCipherSuite() throws TlsFatalAlert {
        SecurityParameters info = context.getSecurityParametersHandshake();
        ProtocolVersion clientHelloRecordVersion = info.getNegotiatedVersion();
        // TLS 1.3 needs only membership and version checks; the signature, curve and finite-field
        // limits below apply to earlier versions.
        if (TlsUtils.isTLSv13(clientHelloRecordVersion)) {
            // offeredCipherSuites is the superclass's field, not offeredSuites; it is walked in
            // order, so the first offered suite that passes is chosen.
            int[] offered = this.offeredCipherSuites;
            int[] supportedCipherSuites = this.supportedSuites;
            int i = 0;
            int selected = -1;

            while (true) {
                if (i < offered.length) {
                    int suite = offered[i];
                    if (!Arrays.contains(supportedCipherSuites, suite) || !TlsUtils.isValidVersionForCipherSuite(suite, clientHelloRecordVersion)) {
                        ++i;
                        continue;
                    }

                    selected = suite;
                }
                // selected stays -1 only when the index ran past the end without an acceptable
                // suite.
                if (selected < 0) {
                    throw new TlsFatalAlert((short) 40, "No selectable cipher suite", (Throwable)null);
                }

                this.selectedSuite = selected;
                return selected;
            }
        } else {
            Vector signatureAlgorithms = info.getClientSigAlgs();
            Vector vector;
            if (signatureAlgorithms == null) {
                // Without the client's signature algorithms list, signature codes 1, 2 and 3 are
                // assumed.
                vector = new Vector(3);
                vector.addElement((short) 1);
                vector.addElement((short) 2);
                vector.addElement((short) 3);
            } else {
                vector = new Vector();

                for(int i = 0; i < signatureAlgorithms.size(); ++i) {
                    SignatureAndHashAlgorithm algorithm = (SignatureAndHashAlgorithm)signatureAlgorithms.elementAt(i);
                    // Only entries with a hash code of 2 or more count, and each signature code is
                    // kept once, in first-seen order.
                    if (algorithm.getHash() >= 2) {
                        Short signature = algorithm.getSignature();
                        if (!vector.contains(signature)) {
                            vector.addElement(signature);
                        }
                    }
                }
            }

            // Largest curve size across the client's groups; without a list, the size of group 25
            // is assumed.
            int maxCurveBits = 0;
            int[] supportedGroups = context.getSecurityParametersHandshake().getClientSupportedGroups();
            if (supportedGroups != null) {
                for(int i = 0; i < supportedGroups.length; ++i) {
                    int supportedGroup = supportedGroups[i];
                    maxCurveBits = Math.max(maxCurveBits, NamedGroup.getCurveBits(supportedGroup));
                }
            } else {
                maxCurveBits = NamedGroup.getCurveBits(25);
            }

            int maxFiniteFieldBits = 0;
            int offersFiniteField = 0;
            int[] peerGroups = context.getSecurityParametersHandshake().getClientSupportedGroups();
            if (peerGroups != null) {
                for(int i = 0; i < peerGroups.length; ++i) {
                    int group = peerGroups[i];
                    // (group & -256) == 256 holds for 256 to 511; if no such group was listed,
                    // including when there is no list at all, the size of group 260 is used
                    // instead.
                    offersFiniteField |= (group & -256) == 256 ? 1 : 0;
                    maxFiniteFieldBits = Math.max(maxFiniteFieldBits, NamedGroup.getFiniteFieldBits(group));
                }
            } else {
                maxFiniteFieldBits = 0;
            }

            if (offersFiniteField == 0) {
                maxFiniteFieldBits = NamedGroup.getFiniteFieldBits(260);
            }

            int[] offeredSuites = this.offeredCipherSuites;
            int[] supportedCipherSuites = this.supportedSuites;
            // Distinct offered suites that are also in supportedSuites can number no more than
            // either array's length, so this array cannot overflow.
            int[] candidates = new int[Math.min(offeredSuites.length, supportedCipherSuites.length)];
            int count = 0;

            // Worked: offered {168, 5, 168} with supported {52396, 168} yields candidates {168, 0}
            // and a count of 1; the repeated 168 and the unsupported 5 are dropped.
            for(int i = 0; i < offeredSuites.length; ++i) {
                int suite = offeredSuites[i];

                boolean duplicate = false;
                for (int j = 0; j < count; ++j) {
                    if (suite == candidates[j]) {
                        duplicate = true;
                        break;
                    }
                }

                if (!duplicate && Arrays.contains(supportedCipherSuites, suite)) {
                    candidates[count++] = suite;
                }
            }

            int[] offered = candidates;
            // Trims the unused slots so the loop below never sees the zero-filled tail; in the
            // example, offered becomes {168}.
            if (count < candidates.length) {
                offered = new int[count];
                System.arraycopy(candidates, 0, offered, 0, Math.min(candidates.length, count));
            }

            for(int i = 0; i < offered.length; ++i) {
                int suite = offered[i];
                // A candidate must fit the negotiated version, an ECC suite needs some curve from
                // the client, and the suite's minimum finite-field size must not exceed the
                // largest the client allows.
                if (TlsUtils.isValidVersionForCipherSuite(suite, context.getSecurityParameters().getNegotiatedVersion())
                    && maxCurveBits >= (TlsECCUtils.isECCCipherSuite(suite) ? 1 : 0)
                    && maxFiniteFieldBits >= TlsDHUtils.getMinimumFiniteFieldBits(suite)) {
                    int signatureAlgorithm = TlsUtils.getKeyExchangeAlgorithm(suite);
                    // For these key exchange codes the suite also needs one collected signature
                    // code that it accepts on its own; other codes skip this check.
                    if (signatureAlgorithm == 0
                        || signatureAlgorithm == 3
                        || signatureAlgorithm == 5
                        || signatureAlgorithm == 17
                        || signatureAlgorithm == 19
                        || signatureAlgorithm == 22
                        || signatureAlgorithm == 23) {
                        boolean found = false;

                        for(int index = 0, size = vector.size(); index < size; ++index) {
                            Short signature = (Short)vector.elementAt(index);
                            if (signature != null && TlsUtils.isValidCipherSuiteForSignatureAlgorithms(suite, TlsUtils.vectorOfOne(signature))) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            continue;
                        }
                    }

                    // The first candidate passing every test wins, in the client's order after
                    // duplicates are removed.
                    this.selectedSuite = suite;
                    return suite;
                }
            }

            // Alert 40 when no deduplicated candidate passed the version, curve, finite-field and
            // signature tests.
            throw new TlsFatalAlert((short) 40, "No selectable cipher suite", (Throwable)null);
        }
    }

    /**
     * Build the extensions to send in response.
     *
     * @return the extensions to send in the ServerHello.
     */
    public final Hashtable getServerExtensions() throws IOException {
        // Fills and returns the shared serverExtensions table, the same object
        // notifyHandshakeBeginning clears, so each handshake starts from an empty reply.
        boolean isTLSv13 = TlsUtils.isTLSv13(context.getSecurityParameters().getNegotiatedVersion());
        Hashtable serverExtensions = this.serverExtensions;
        if (!isTLSv13) {
            // Extension 22 is answered with an empty body only when the client sent it and the
            // chosen suite's encryption algorithm code is in this list.
            if (this.encryptThenMac) {
                int kex = TlsUtils.getEncryptionAlgorithm(this.selectedSuite);
                // NOTE: Ensure the ciphersuite is compatible with this extension
                if (kex == 22
                    || kex == 23
                    || kex == 28
                    || kex == 3
                    || kex == 4
                    || kex == 5
                    || kex == 6
                    || kex == 7
                    || kex == 8
                    || kex == 9
                    || kex == 12
                    || kex == 13
                    || kex == 14) {
                    serverExtensions.put(22, TlsUtils.EMPTY_BYTES);
                }
            }
            // Point formats are answered with format 0 alone, and only when the chosen suite is an
            // ECC suite.
            if (this.ecPointFormatsNegotiated) {
                if (TlsECCUtils.isECCCipherSuite(this.selectedSuite)) {
                    short[] ecPointFormats = new short[]{0};
                    TlsExtensionsUtils.addSupportedPointFormatsExtension(serverExtensions, ecPointFormats);
                }
            }
        }
        // Both -1 (the client sent none) and 0 (after a reset) fail this range test, so extension
        // 1 is echoed only for a value the client actually sent.
        if (this.maxFragmentLength >= 0 && this.maxFragmentLength >= 1 && this.maxFragmentLength <= 4) {
            Integer identifier = 1;
            if ((this.maxFragmentLength & 0xFF) != this.maxFragmentLength) {
                throw new TlsFatalAlert((short) 80, (String)null, (Throwable)null);
            }
            // Echoes the client's one-byte value unchanged as extension 1.
            byte[] data = new byte[]{(byte)this.maxFragmentLength};
            serverExtensions.put(identifier, data);
        }

        // Client extensions 20 and 19 are decoded as one-byte-length lists, and an empty list
        // raises alert 50.
        byte[] namedGroupsData = TlsUtils.getExtensionData(clientExtensions, 20);
        short[] namedGroups;
        if (namedGroupsData == null) {
            namedGroups = null;
        } else {
            namedGroups = TlsUtils.decodeUint8ArrayWithUint8Length(namedGroupsData);
            if (namedGroups.length < 1) {
                throw new TlsFatalAlert((short) 50, null, null);
            }
        }

        if (namedGroups != null) {
            // A client that sent extension 20 makes validateGroup run, which fails the handshake
            // unless the key exchange code is 13, 14 or 24.
            this.validateGroup();
        }
        byte[] clientExt = TlsUtils.getExtensionData(clientExtensions, 19);
        if (clientExt != null) {
            short[] groups = TlsUtils.decodeUint8ArrayWithUint8Length(clientExt);
            if (groups.length < 1) {
                throw new TlsFatalAlert((short) 50, (String)null, (Throwable)null);
            }
        }

        return serverExtensions;
    }

    /**
     * Removes extension type 16 from the given extensions.
     */
    public final void getServerExtensionsForConnection(Hashtable extensions) {
        extensions.remove(16);
        if (ProtocolVersion.DTLSv12.equals(context.getSecurityParameters().getNegotiatedVersion())) {
            Hashtable clientExtensions = this.clientExtensions;
            boolean isPskKeyExchangeClient = clientExtensions != null && clientExtensions.containsKey(54);
        }
    }

    public final int[] getSupportedCipherSuites() {
        // Returns a copy, so no caller can change the shared static array.
        return (int[]) TlsSockets.defaultCipherSuites.clone();
    }

    /**
     * Parse the client extensions.
     *
     * @param clientExtensions the extensions sent by the client.
     */
    public final void processClientExtensions(Hashtable clientExtensions) throws IOException {
        // Kept even when null so getServerExtensions can look up client extensions later; a null
        // table leaves every flag at its reset value.
        this.clientExtensions = clientExtensions;
        if (clientExtensions == null) {
            return;
        }
        byte[] ecPointFormats = TlsUtils.getExtensionData(clientExtensions, 16);
        Vector supportedPointFormats = ecPointFormats == null ? null : TlsExtensionsUtils.readALPNExtensionClient(ecPointFormats);
        if (supportedPointFormats != null) {
            supportedPointFormats.isEmpty();
        }
        // Presence alone turns encryptThenMac on, once readEncryptThenMACExtension has accepted the body.
        byte[] encryptThenMac = TlsUtils.getExtensionData(clientExtensions, 22);
        if (encryptThenMac == null) {
            this.encryptThenMac = false;
        } else {
            TlsExtensionsUtils.readEncryptThenMACExtension(encryptThenMac);
            this.encryptThenMac = true;
        }
        byte[] trustedCAKeys = TlsUtils.getExtensionData(clientExtensions, 4);
        if (trustedCAKeys != null) {
            TlsExtensionsUtils.readTruncatedHMacExtension(trustedCAKeys);
        }
        byte[] certificateStatusRequest = TlsUtils.getExtensionData(clientExtensions, 17);
        if (certificateStatusRequest != null) {
            // Needs at least the 2-byte length plus one type byte, and the length must equal the
            // bytes that follow; for example, 7 bytes of data need a length of 5.
            if (certificateStatusRequest.length < 1 + 2) {
                throw new TlsFatalAlert((short) 50, (String)null, (Throwable)null);
            }
            ByteArrayInputStream input = new ByteArrayInputStream(certificateStatusRequest);
            int length = TlsUtils.readUint16(input);
            if (length != certificateStatusRequest.length - 2) {
                throw new TlsFatalAlert((short) 50, (String)null, (Throwable)null);
            }
            Vector responderIDList = new Vector();
            while (input.available() > 0) {
                // Each entry is a type byte plus a 2-byte-length body; types 1 and 2 must hold
                // exactly one OCSP request with nothing left over, and any other type raises alert
                // 50.
                short statusType = TlsUtils.readUint8(input);
                byte[] entry = TlsUtils.readFully(TlsUtils.readUint16(input), input);
                ByteArrayInputStream entryInput = new ByteArrayInputStream(entry);
                switch (statusType) {
                case 1:
                case 2:
                    OCSPStatusRequest request = OCSPStatusRequest.parse(entryInput);
                    if (entryInput.available() > 0) throw new TlsFatalAlert((short) 50);
                    CertificateStatusRequestItemV2 ocspStatusRequest = new CertificateStatusRequestItemV2(statusType, request);
                    if (statusType == 1 == false && statusType == 2 == false) {
                        throw new IllegalArgumentException("'statusType' is an unsupported CertificateStatusType");
                    }
                    responderIDList.add(ocspStatusRequest);
                    break;
                default:
                    throw new TlsFatalAlert((short) 50, (String)null, (Throwable)null);
                }
            }
        }
        byte[] alpn = TlsUtils.getExtensionData(clientExtensions, 3);
        if (alpn != null) {
            // Uses the same 2-byte length framing as extension 17, checked against the remaining
            // byte count.
            if (alpn.length < 2) {
                throw new TlsFatalAlert((short) 50, (String)null, (Throwable)null);
            }
            ByteArrayInputStream input = new ByteArrayInputStream(alpn);
            int length = TlsUtils.readUint16(input);
            if (length != alpn.length - 2) {
                throw new TlsFatalAlert((short) 50, (String)null, (Throwable)null);
            }
            Vector entries = new Vector();
            while (input.available() > 0) {
                // Entries are type 0 with no body, types 1 and 3 with 20 raw bytes, or type 2 with
                // an X.500 name in a 2-byte-length field of at least 1 byte; requireDEREncoding
                // rejects any encoding other than DER.
                short identifierType = TlsUtils.readUint8(input);
                Object identifier;
                switch (identifierType) {
                case 0:
                    identifier = null;
                    break;
                case 1:
                    identifier = TlsUtils.readFully(20, input);
                    break;
                case 2:
                    byte[] encodedIdentifier = TlsUtils.readOpaque16(input, 1);
                    identifier = X500Name.getInstance(TlsUtils.readASN1Object(encodedIdentifier));
                    TlsUtils.requireDEREncoding((X500Name)identifier, encodedIdentifier);
                    break;
                case 3:
                    identifier = TlsUtils.readFully(20, input);
                    break;
                default:
                    throw new TlsFatalAlert((short) 50, (String)null, (Throwable)null);
                }
                boolean validIdentifier;
                if (identifierType == 0) {
                    validIdentifier = identifier == null;
                } else if (identifierType == 1 || identifierType == 3) {
                    validIdentifier = identifier instanceof byte[] && ((byte[])identifier).length == 20;
                } else if (identifierType == 2) {
                    validIdentifier = identifier instanceof X500Name;
                } else {
                    throw new IllegalArgumentException("'identifierType' is an unsupported IdentifierType");
                }
                if (!validIdentifier) {
                    throw new IllegalArgumentException("'identifier' is not an instance of the correct type");
                }
                TrustedAuthority responderID = new TrustedAuthority(identifierType, identifier);
                entries.addElement(responderID);
            }
        }
        byte[] key = TlsUtils.getExtensionData(clientExtensions, 11);
        short[] ecPointFormats2 = key == null ? null : TlsUtils.decodeUint8ArrayWithUint8Length(key);
        // A point-format list without format 0 raises alert 47; any other list marks the formats
        // as negotiated.
        if (ecPointFormats2 != null && !Arrays.contains(ecPointFormats2, (short) 0)) {
            throw new TlsFatalAlert((short) 47, (String)null, (Throwable)null);
        }
        this.ecPointFormatsNegotiated = ecPointFormats2 != null;
        byte[] certificateStatusRequest2 = TlsUtils.getExtensionData(clientExtensions, 5);
        if (certificateStatusRequest2 != null) {
            ByteArrayInputStream input = new ByteArrayInputStream(certificateStatusRequest2);
            // Only status type 1 is accepted, and its OCSP request must consume the whole body or
            // alert 50 follows.
            short statusType = TlsUtils.readUint8(input);
            switch (statusType) {
            case 1:
                OCSPStatusRequest.parse(input);
                if (statusType != 1) {
                    throw new IllegalArgumentException("'statusType' is an unsupported CertificateStatusType");
                }
                if (input.available() > 0) throw new TlsFatalAlert((short) 50);
                break;
            default:
                throw new TlsFatalAlert((short) 50, (String)null, (Throwable)null);
            }
        }
        byte[] maxFragmentLength = TlsUtils.getExtensionData(clientExtensions, 1);
        // Absent is stored as -1; a present value must be 1 to 4, so for example 5 raises alert
        // 47.
        this.maxFragmentLength = maxFragmentLength == null ? (short) -1 : TlsUtils.decodeUint8(maxFragmentLength);
        if (this.maxFragmentLength >= 0) {
            if (this.maxFragmentLength < 1 || this.maxFragmentLength > 4) {
                throw new TlsFatalAlert((short) 47, (String)null, (Throwable)null);
            }
        }
    }
}
