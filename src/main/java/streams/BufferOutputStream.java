package streams;

import java.io.OutputStream;

/**
 * An {@linkplain OutputStream output stream} that writes into a fixed-size
 * backing array.
 * <p>
 * Bounds checking is the responsibility of the caller.</p>
 */
public final class BufferOutputStream extends OutputStream {

	// MARK: Properties

	public final byte[] buffer;
	/**
	 * Index of the next byte to write, which is also the count of bytes written so far.
	 */
	public int position;

	// MARK: Writing

	/**
	 * Writes a byte to the backing array.
	 *
	 * @param value a byte.
	 */
	@Override
	public final void write(int value) {
		// Callers must keep position below buffer.length; a write past the end throws
		// ArrayIndexOutOfBoundsException.
		this.buffer[this.position++] = (byte) value;
	}

	/**
	 * Writes bytes to the backing array.
	 *
	 * @param value bytes.
	 */
	@Override
	public final void write(byte[] value) {
		// arraycopy checks bounds before copying, so an overflowing write copies nothing and
		// leaves position unchanged.
		System.arraycopy(value, 0, this.buffer, this.position, value.length);
		this.position += value.length;
	}

	/**
	 * Writes {@code length} bytes to the backing array.
	 *
	 * @param value a byte array.
	 * @param offset an index into {@code value}.
	 * @param length the number of bytes, starting at index {@code offset} in
	 * {@code value}, to write.
	 */
	@Override
	public final void write(byte[] value, int offset, int length) {
		System.arraycopy(value, offset, this.buffer, this.position, length);
		this.position += length;
	}

	// MARK: -

	/**
	 * Creates an {@linkplain OutputStream output stream} backed by a byte
	 * array.
	 *
	 * @param length the size of the backing array.
	 */
	public BufferOutputStream(int length) {
		this.buffer = new byte[length];
		this.position = 0;
	}
}
