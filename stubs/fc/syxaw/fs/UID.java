package fc.syxaw.fs;

import fc.util.dessy.VarLongUtil;

import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in for the file layer's object id (fc.syxaw.fs.UID): 16 bytes, starting with the
 * VarLongUtil var-long of the file's number (kept by Syxaw across restarts), the rest zero. So
 * VarLongUtil.varLongToLong(uid.getBytes()) is a stable document number. The Base64 form is
 * URL-safe without padding (22 characters, no '/'), so it can stand in file names and links.
 */
public class UID {

	public static final int LENGTH = 16;

	private final byte[] bytes;

	private UID(byte[] b) {
		bytes = Arrays.copyOf(b, LENGTH);
	}

	public static UID createFromBase64(String s) {
		return new UID(Base64.getUrlDecoder().decode(s));
	}

	/** Takes the first 16 bytes; a shorter array (such as a bare var-long) is padded with zeros. */
	public static UID createFromBytes(byte[] b) {
		return new UID(b);
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	public long getNumber() {
		return VarLongUtil.varLongToLong(bytes);
	}

	public String toBase64() {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	public String toString() {
		return toBase64();
	}

	public boolean equals(Object o) {
		return o instanceof UID && Arrays.equals(bytes, ((UID) o).bytes);
	}

	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
