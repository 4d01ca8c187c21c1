/*
 * Small helpers: isEmpty treats null and "" alike, and getHexString renders bytes as text.
 */
package fc.util;

/**
 * Small string helpers.
 */
public class Util {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String getHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b)
			sb.append(HEX[(x >> 4) & 0xf]).append(HEX[x & 0xf]);
		return sb.toString();
	}
}
