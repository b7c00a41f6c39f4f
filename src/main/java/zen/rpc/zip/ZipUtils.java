/*
 * One static method that inflates a whole gzip byte array in memory.
 */
package zen.rpc.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Compression helpers for RPC bodies.
 */
public class ZipUtils {

	/** Decompresses a gzip body. */
	public static byte[] ungzip(byte[] gzipped) throws IOException {
		// The constructor reads the gzip header, so data that is not gzip fails here with an
		// IOException.
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Stops when read returns -1 at the end of the stream.
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
