/*
 * Forwards every read, availability query and close straight to the wrapped stream, adding no
 * buffering or state of its own.
 */
package io;

import java.io.IOException;
import java.io.InputStream;

/** A byte source that reads from a wrapped input stream. */
public class ByteSource {
    private final InputStream in;

    public ByteSource(InputStream in) {
        this.in = in;
    }

    /**
     * Returns one byte as 0 to 255, or -1 at end of stream.
     */
    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int offset, int length) throws IOException {
        return in.read(b, offset, length);
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
