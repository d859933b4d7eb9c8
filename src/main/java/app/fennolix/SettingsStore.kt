/*
 * Holds one object whose role is fixed at construction by mode, and whose three untyped fields
 * mean different things per role. In mode 0 it gathers bytes through update and checks them with
 * an Ed448 public key set by init, so the calls must run in the order init, update,
 * verifySignature. Mode 1 holds 256 coefficients that rejectUniform fills, and mode 2 splits a
 * signature into a head, groups and layers. Mode 3 keeps a JSON map that every put or remove
 * writes back to disk, and mode 4 resolves discovered services one at a time through
 * resolveNextService.
 */
package app.fennolix

import app.gethajime.garrenia.MainActivity
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import discovery.DiscoveryCallback as Listener
import codec.BinaryCodec
import comparators.ValueComparator
import org.bouncycastle.crypto.CipherParameters as CipherParams
import crypto.CryptoInit
import org.bouncycastle.crypto.CryptoServicePurpose
import crypto.SignerEngine
import engine.SignerState
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json as JsonParser
import kotlinx.serialization.json.JsonPrimitive as JsonStringValue
import kotlinx.serialization.json.JsonElement as JsonValue
import kotlinx.serialization.json.JsonNull as NullJsonValue
import org.bouncycastle.crypto.params.Ed448PublicKeyParameters as Ed448KeyParams
import org.bouncycastle.crypto.params.ParametersWithRandom as WrappedParams
import runtime.ResolveState
import app.garrenia.web.NsdDiscoveryCheckTask
import app.garrenia.web.NsdResolveListener
import signatures.PackedVector
import sinks.AlgorithmId
import sinks.UpdatableSink
import app.venue.DaemonThreadFactory

/**
 * Multi-purpose holder whose role is selected by [mode]: Ed448 signature
 * verification (0), polynomial coefficients (1), parsed signature parts (2),
 * persistent settings stored as JSON at `net-settings.json` (3),
 * NSD service discovery (4), a result holder (5) or a triple of methods (6).
 */
@Suppress("UNCHECKED_CAST")
class SettingsStore : SignerEngine, UpdatableSink {
    /**
     * Chosen by the constructor and never changed; it decides what the casts of primary, secondary
     * and extra below expect, so calling a member meant for another mode throws
     * ClassCastException.
     */
    @JvmField val mode: Int
    @JvmField var secondary: Any? = null
    @JvmField var primary: Any? = null
    @JvmField var extra: Any? = null

    /**
     * Mode 5 starts with all three fields null until setResult fills extra.
     */
    constructor() {
        mode = 5
    }

    constructor(
        elementSize: Int,
        groupCount: Int,
        groupPathLength: Int,
        layerCount: Int,
        layerPathLength: Int,
        layerElementCount: Int,
        signature: ByteArray
    ) {
        mode = 2
        val head = ByteArray(elementSize)
        System.arraycopy(signature, 0, head, 0, elementSize)
        secondary = head
        val groups = arrayOfNulls<PackedVector>(groupCount)
        primary = groups
        // Each block is elementSize bytes. For example, elementSize 16, groupCount 2 and
        // groupPathLength 3 give a 16-byte head, then 2 × (16 + 48) bytes of groups, so offset
        // reaches 144 before the layers.
        var offset = elementSize
        for (i in 0 until groupCount) {
            val value = ByteArray(elementSize)
            System.arraycopy(signature, offset, value, 0, elementSize)
            offset += elementSize
            val path = arrayOfNulls<ByteArray>(groupPathLength)
            for (j in 0 until groupPathLength) {
                val node = ByteArray(elementSize)
                path[j] = node
                System.arraycopy(signature, offset, node, 0, elementSize)
                offset += elementSize
            }
            groups[i] = PackedVector(value, path)
        }
        val layers = arrayOfNulls<PackedVector>(layerCount)
        extra = layers
        for (i in 0 until layerCount) {
            // Unlike a group value, a layer value spans layerElementCount elements; with 4
            // elements of 16 bytes it takes 64 bytes, and a path of 2 adds 32 more.
            val size = layerElementCount * elementSize
            val value = ByteArray(size)
            System.arraycopy(signature, offset, value, 0, size)
            offset += size
            val path = arrayOfNulls<ByteArray>(layerPathLength)
            for (j in 0 until layerPathLength) {
                val node = ByteArray(elementSize)
                path[j] = node
                System.arraycopy(signature, offset, node, 0, elementSize)
                offset += elementSize
            }
            layers[i] = PackedVector(value, path)
        }
        // Trailing bytes are rejected here. A signature too short for the layout already fails
        // earlier, inside System.arraycopy, with an index exception.
        if (offset != signature.size) {
            throw IllegalArgumentException("signature wrong length")
        }
    }

    constructor(engine: SignerState) {
        mode = 1
        primary = IntArray(256)
        secondary = engine
        extra = engine.hashing
    }

    constructor(context: ByteArray?) {
        mode = 0
        // primary is set before the null check, but a null context still throws, so no half-built
        // object escapes.
        primary = SignatureBuffer(1, 0.toByte())
        if (context == null) {
            throw NullPointerException("'context' cannot be null")
        }
        secondary = BinaryCodec.copy(context)
    }

    constructor(activity: MainActivity) {
        mode = 4
        // The service name is the value of Context.NSD_SERVICE; the cast throws if the service is
        // not an NsdManager.
        val systemService = activity.applicationContext.getSystemService("servicediscovery")
        primary = systemService as NsdManager
        secondary = "_karatemgr._tcp"
        // One daemon thread runs the delayed retries that resolveNextService schedules.
        extra = Executors.newSingleThreadScheduledExecutor(DaemonThreadFactory(4))
    }

    constructor(filesDir: File) {
        mode = 3
        primary = filesDir
        val file = File(filesDir, "net-settings.json")
        secondary = file
        // A missing or unreadable file, invalid JSON, or a top-level value that is not an object
        // all leave loaded null, so the store starts empty rather than failing.
        var loaded: JsonObject? = null
        try {
            val text = file.readText(Charsets.UTF_8)
            var parsed: JsonValue? = null
            try {
                parsed = JsonParser.Default.parseToJsonElement(text)
            } catch (_: Exception) { }
            if (parsed is JsonObject) {
                loaded = parsed
            }
        } catch (_: Exception) { }
        // LinkedHashMap keeps the file's key order, and save writes the keys back in that order.
        extra = if (loaded != null) LinkedHashMap<String, JsonValue>(loaded) else LinkedHashMap<String, JsonValue>()
    }

    constructor(firstMethod: Method, secondMethod: Method, thirdMethod: Method) {
        mode = 6
        primary = firstMethod
        secondary = secondMethod
        extra = thirdMethod
    }

    @Throws(IOException::class)
    override fun update(b: Byte) {
        (primary as SignatureBuffer).write(b.toInt())
    }

    override fun algorithm(): AlgorithmId = AlgorithmId.DEFAULT

    /**
     * Mode 5 result holder: clears secondary and keeps only the value.
     */
    override fun setResult(value: Any?) {
        secondary = null
        extra = value
    }

    override fun verifySignature(signature: ByteArray): Boolean {
        // init must have stored a public key in extra first; otherwise this throws instead of
        // returning false.
        val key = extra as Ed448KeyParams?
            ?: throw IllegalStateException("Ed448Signer not initialised for verification")
        // The buffered bytes, the context kept in secondary and the signature are all checked
        // against the key together.
        return (primary as SignatureBuffer).verify(key, secondary as ByteArray, signature)
    }

    override fun init(params: CipherParams?) {
        var p = params
        // A ParametersWithRandom is replaced by null, so extra ends up null and a later
        // verifySignature throws IllegalStateException. Any other type that is not Ed448 public
        // key parameters fails the cast below.
        if (p is WrappedParams) {
            p = null
        }
        extra = p as Ed448KeyParams?
        if ((p as Any?) is CryptoServicePurpose) {
            throw IllegalArgumentException("params should not be CryptoServicePurpose")
        }
        // Clearing the buffer means bytes written before init are never part of a verification.
        CryptoInit.check()
        (primary as SignatureBuffer).reset()
    }

    /** Writes the settings through a temporary file that then replaces `net-settings.json`. */
    fun save() {
        // Mode 3 only. Errors are swallowed, so the in-memory map can differ from the file after a
        // failed write.
        val dir = primary as File
        val file = secondary as File
        try {
            dir.mkdirs()
            val tmp = File(dir, "net-settings.json.tmp")
            tmp.writeText(JsonObject(extra as LinkedHashMap<String, JsonValue>).toString(), Charsets.UTF_8)
            // If the rename fails, for example because the target exists on a platform where
            // rename will not overwrite, the old file is deleted and the rename is tried once
            // more.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        } catch (_: Exception) { /* best-effort */ }
    }

    /**
     * Synchronized like the writers, so a read never sees the map mid-change.
     */
    @Synchronized fun get(key: String): JsonValue? = (extra as LinkedHashMap<String, JsonValue>)[key]

    @Synchronized fun remove(key: String) { (extra as LinkedHashMap<String, JsonValue>).remove(key); save() }

    /**
     * save runs while the lock is held, so concurrent puts write the file one at a time, each with
     * the full map.
     */
    @Synchronized fun put(key: String, value: JsonValue?) {
        val settings = extra as LinkedHashMap<String, JsonValue>
        // Both Kotlin null and JSON null delete the key, so null values are never stored.
        if (value == null || value is NullJsonValue) settings.remove(key) else settings[key] = value
        save()
    }

    /**
     * Returns content only for JSON string primitives; a stored number or boolean gives null, not
     * its text.
     */
    @Synchronized fun getString(key: String): String? =
        ((extra as LinkedHashMap<String, JsonValue>)[key]?.let { it as? JsonStringValue }?.takeIf { it.isString }?.content)

    override fun toString(): String {
        when (mode) {
            1 -> {
                // For mode 1 the 256 coefficients print as "[0, 0, …, 0]" with no comma after the
                // last one.
                val coeffs = primary as IntArray
                val builder = StringBuilder("[")
                for (i in coeffs.indices) {
                    builder.append(coeffs[i])
                    if (i != coeffs.size - 1) {
                        builder.append(", ")
                    }
                }
                return builder.append("]").toString()
            }
            else -> return super.toString()
        }
    }

    @Throws(IOException::class)
    override fun update(data: ByteArray, offset: Int, length: Int) {
        (primary as SignatureBuffer).write(data, offset, length)
    }

    companion object {
        /**
         * Decodes backslash escapes: a backslash and three digits is a decimal byte,
         * a backslash and any other character is that character.
         */
        @JvmStatic
        fun unescapeOctal(store: SettingsStore, text: String): String {
            // Returned as is when there is no backslash, skipping the byte round-trip.
            if (!text.contains('\\')) {
                return text
            }
            val stream = ByteArrayOutputStream()
            var i = 0
            while (i < text.length) {
                val ch = text[i]
                if (ch == '\\') {
                    // For "a\\065b", the backslash at 1 gives end 5, the digits "065" write byte
                    // 65, and the result is "aAb". A value over 255 keeps only its low 8 bits.
                    val end = i + 4
                    if (end <= text.length) {
                        val digits = text.substring(i + 1, end)
                        if (digits.all { it.isDigit() }) {
                            stream.write(digits.toInt())
                            i = end
                            continue
                        }
                    }
                }
                // A backslash followed by anything other than three digits writes that next
                // character. A backslash that ends the text fails this test and falls through to
                // be written itself.
                if (ch == '\\' && i + 1 < text.length) {
                    val end = i + 1 + Character.charCount(text.codePointAt(i + 1))
                    stream.write(text.substring(i + 1, end).toByteArray(Charsets.UTF_8))
                    i = end
                    continue
                }
                // A character outside the basic plane is written whole, both surrogates at once.
                val end = i + Character.charCount(text.codePointAt(i))
                stream.write(text.substring(i, end).toByteArray(Charsets.UTF_8))
                i = end
            }
            // Bytes from several escapes combine in this decode, so "\\195\\169" yields the one
            // character é.
            return stream.toString("UTF-8")
        }

        /** Resolves the next pending service unless stopped or a resolve is already running. */
        @JvmStatic
        fun resolveNextService(
            resolving: ResolveState,
            stopped: AtomicBoolean,
            pending: ConcurrentHashMap<String, NsdServiceInfo>,
            discovery: SettingsStore,
            resolved: ConcurrentHashMap<*, *>,
            listener: Listener
        ) {
            // The resolving flag permits only one resolveService call at a time; the listener
            // built below gets the same state to clear it and continue.
            if (!stopped.get() && !resolving.element) {
                // ConcurrentHashMap keys have no insertion order, so which pending service goes
                // next is not fixed. If another thread removes the entry first, info is null and
                // nothing happens.
                val name = pending.keys.firstOrNull()
                if (name != null) {
                    val info = pending.remove(name)
                    if (info != null) {
                        resolving.element = true
                        val resolveListener =
                            NsdResolveListener(discovery, resolving, stopped, pending, name, resolved, listener)
                        try {
                            (discovery.primary as NsdManager).resolveService(info, resolveListener)
                            return
                        } catch (e: Exception) {
                            // The flag is cleared before the retry is scheduled; otherwise every
                            // later call would see a resolve still running and stop.
                            resolving.element = false
                            (discovery.extra as ScheduledExecutorService).schedule(
                                NsdDiscoveryCheckTask(stopped, resolving, pending, discovery, resolved, listener),
                                500L,
                                TimeUnit.MILLISECONDS
                            )
                            return
                        }
                    }
                }
            }
        }

        /** Hands the resolved services, sorted, to the listener unless stopped. */
        @JvmStatic
        fun deliverSortedValues(stopped: AtomicBoolean, listener: Listener, resolved: ConcurrentHashMap<*, *>) {
            if (!stopped.get()) {
                // Values are copied into a new sorted list, so the listener never gets the live
                // map.
                listener.onServices(resolved.values.sortedWith(ValueComparator(2)))
            }
        }

        /**
         * Fills up to [count] coefficients from 23-bit little-endian values in [buf],
         * keeping only those below the modulus 8380417; returns how many were taken.
         */
        @JvmStatic
        fun rejectUniform(poly: SettingsStore, offset: Int, count: Int, buf: ByteArray, bufLength: Int): Int {
            val coeffs = poly.primary as IntArray
            var taken = 0
            // Reading always starts at buf[0]; the caller must keep offset + count within the 256
            // coefficients.
            var pos = 0
            while (taken < count) {
                val next = pos + 3
                // Stops when fewer than 3 bytes remain, so the result can be less than count, and
                // the caller refills with fresh bytes.
                if (next > bufLength) {
                    break
                }
                val low = buf[pos].toInt() and 0xff
                val mid = (buf[pos + 1].toInt() and 0xff) shl 8 or low
                // Bytes 0x01, 0x02, 0x83 give 0x830201; masking the top bit leaves 0x030201 =
                // 197121, which is below 8380417 and is kept.
                val value = ((buf[pos + 2].toInt() and 0xff) shl 16 or mid) and 0x7fffff
                if (value < 8380417) {
                    coeffs[offset + taken] = value
                    taken++
                }
                pos = next
            }
            return taken
        }
    }
}

/** The in-progress flag of [ResolveState] under the name the resolve code uses. */
private var ResolveState.element: Boolean
    get() = registered
    set(value) { registered = value }
