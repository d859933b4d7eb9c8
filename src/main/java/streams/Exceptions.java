/*
 * Reads a stream to its end into one byte array, and closes resources the way Kotlin's use blocks
 * do.
 */
package streams;

import java.io.Closeable;
import java.io.InputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

/** Stream reading and closing backed by Kotlin's kotlin.io. */
public final class Exceptions {
    private Exceptions() {}

    public static byte[] readBytes(InputStream stream) {
        return ByteStreamsKt.readBytes(stream);
    }

    /**
     * A non-null cause stays the error in flight, with any close failure added to it as
     * suppressed.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
