/*
 * Tests that TeeInputStream copies each byte it reads into a sink, and that BufferOutputStream
 * fills its fixed array and advances position.
 */
package streams;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import app.fennolix.SignatureBuffer;
import io.ByteSource;

public class StreamsTest {
    @Test
    public void teeCopiesWhatItReads() throws Exception {
        SignatureBuffer copy = new SignatureBuffer(1, (byte) 0);
        TeeInputStream in = new TeeInputStream(new ByteSource(new ByteArrayInputStream(new byte[] {1, 2, 3, 4})), copy);
        byte[] b = new byte[8];
        assertEquals(1, in.read());
        // Six bytes are asked for at offset 2, but only three remain.
        assertEquals(3, in.read(b, 2, 6));
        assertEquals(-1, in.read());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, copy.toByteArray());
    }

    @Test
    public void bufferOutputWritesIntoFixedArray() {
        BufferOutputStream out = new BufferOutputStream(4);
        out.write(9);
        // Offset 1 with length 2 writes bytes 2 and 3.
        out.write(new byte[] {1, 2, 3}, 1, 2);
        out.write(new byte[] {7});
        assertArrayEquals(new byte[] {9, 2, 3, 7}, out.buffer);
        assertEquals(4, out.position);
    }
}
