package fc.syxaw.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the file layer's utilities (fc.syxaw.util.Util).
 */
public class Util {

	/** Copies in to out and returns the SHA-1 digest (20 bytes) of what was copied. */
	public static byte[] copyAndDigestStream(InputStream in, OutputStream out) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.toString());
		}
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			md.update(buf, 0, n);
			out.write(buf, 0, n);
		}
		return md.digest();
	}

	public static boolean isEmpty(String s) {
		return fc.util.Util.isEmpty(s);
	}

	/** An output stream that discards what is written to it. */
	public static class Sink extends OutputStream {
		public void write(int b) {
		}

		public void write(byte[] b, int off, int len) {
		}
	}
}
