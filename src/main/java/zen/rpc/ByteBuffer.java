/*
 * Holds the array it is given without copying it; getString decodes with the platform default
 * charset.
 */
package zen.rpc;

/**
 * A response body held as bytes, readable as text.
 */
public class ByteBuffer {

	final byte[] bytes;

	public ByteBuffer(byte[] bytes) {
		this.bytes = bytes;
	}

	public int getSize() {
		return bytes.length;
	}

	public String getString() {
		return new String(bytes);
	}
}
