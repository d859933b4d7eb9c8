package streams;

import app.fennolix.SignatureBuffer;
import io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An {@linkplain InputStream input stream} that reads from a wrapped source
 * and copies every byte it reads to an {@linkplain OutputStream output
 * stream}.
 * <p>
 * Marking is not supported.</p>
 */
public final class TeeInputStream extends InputStream {

	// MARK: Properties

	public final ByteSource input;
	/**
	 * Receives bytes in the order they are read.
	 */
	public final OutputStream output;

	// MARK: Reading

	/**
	 * Reads a byte from the wrapped source and writes it to the output
	 * stream.
	 *
	 * @throws IOException if either the wrapped source or the output stream
	 * encounters an I/O error.
	 */
	@Override
	public final int read() throws IOException {
		int byte_ = this.input.read();
		// -1 marks the end of input and is not copied.
		if (byte_ >= 0) {
			this.output.write(byte_);
		}
		return byte_;
	}

	/**
	 * Reads up to {@code b.length} bytes from the wrapped source and writes
	 * them to the output stream.
	 *
	 * @throws IOException if either the wrapped source or the output stream
	 * encounters an I/O error.
	 */
	@Override
	public final int read(byte[] b) throws IOException {
		// Routed through the three-argument read so the copying happens in one place.
		return this.read(b, 0, b.length);
	}

	/**
	 * Reads up to {@code length} bytes from the wrapped source into
	 * {@code b}, starting at {@code offset}, and writes the read bytes to the
	 * output stream.
	 *
	 * @param b the target buffer.
	 * @param offset an index into {@code b}.
	 * @param length the maximum number of bytes, starting at index
	 * {@code offset} in {@code b}, to write to.
	 * @throws IOException if either the wrapped source or the output stream
	 * encounters an I/O error.
	 */
	@Override
	public final int read(byte[] b, int offset, int length)
			throws IOException {
		int byteCount = this.input.read(b, offset, length);
		// Only bytes actually read are copied: 0 and -1 write nothing, and a short read copies
		// just byteCount bytes.
		if (byteCount > 0) {
			this.output.write(b, offset, byteCount);
		}
		return byteCount;
	}

	/** Delegates to the wrapped source. */
	@Override
	public final int available() throws IOException {
		// Only reports a count; nothing is read or copied.
		return this.input.available();
	}

	/**
	 * Closes the wrapped source and the output stream.
	 *
	 * @throws IOException if either the wrapped source or the output stream
	 * encounters an I/O error.
	 */
	@Override
	public final void close() throws IOException {
		// If closing the input throws, the output is left open.
		this.input.close();
		this.output.close();
	}

	// MARK: -

	/**
	 * Creates a stream that reads from {@code input} and copies what it reads
	 * to {@code output}.
	 *
	 * @param input the source to read from.
	 * @param output the stream that receives a copy of the read bytes.
	 */
	public TeeInputStream(ByteSource input, SignatureBuffer output) {
		this.input = input;
		this.output = output;
	}
}
