/*
 * Records an element by setting k bits chosen from MD5 digests of its String.valueOf form, and
 * tests membership by checking all k bits. k is fixed at construction from the bit count and the
 * expected element count. serialize and deserialize pass the whole object through Java
 * serialization.
 */
package fc.util.midp.ds.bloom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;

/**
 * A plain Bloom filter over the string forms of its elements, with as many hashes as are best
 * for the expected number of elements.
 */
public class SimpleBloomFilter<E> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final BitSet bits;
	private final int bitSetSize;
	private final int expectedElements;
	private final int k;

	public SimpleBloomFilter(int bitSetSize, int expectedElements) {
		this.bitSetSize = bitSetSize;
		this.expectedElements = expectedElements;
		// k = round(m / n * ln 2), at least 1: 1000 bits for 100 elements gives round(6.93) = 7.
		this.k = Math.max(1, (int) Math.round((double) bitSetSize / expectedElements * Math.log(2)));
		this.bits = new BitSet(bitSetSize);
	}

	public double expectedFalsePositiveProbability() {
		// Computes (1 - e^(-kn/m))^k with the expected count; for 1000 bits, 100 elements and k =
		// 7 this is about 0.008.
		return Math.pow(1 - Math.exp(-k * (double) expectedElements / bitSetSize), k);
	}

	private int[] positions(E e) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			int[] p = new int[k];
			byte[] d = new byte[0];
			for (int i = 0; i < k; i++) {
				if ((i % 4) == 0) {
					// The digest covers byte i and then the element's UTF-8 bytes, and digest
					// resets md afterwards, so each group of four positions gets its own 16-byte
					// digest. With k = 7, positions 0-3 come from the digest seeded with 0 and
					// positions 4-6 from the one seeded with 4.
					md.update((byte) i);
					d = md.digest(String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
				int j = (i % 4) * 4;
				int h = ((d[j] & 0xff) << 24) | ((d[j + 1] & 0xff) << 16) | ((d[j + 2] & 0xff) << 8) | (d[j + 3] & 0xff);
				p[i] = Math.floorMod(h, bitSetSize);
			}
			return p;
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public boolean add(E e) {
		for (int p : positions(e))
			bits.set(p);
		return true;
	}

	public boolean contains(E e) {
		for (int p : positions(e))
			if (!bits.get(p))
				return false;
		return true;
	}

	public static byte[] serialize(SimpleBloomFilter<?> f) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(f);
			out.close();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <E> SimpleBloomFilter<E> deserialize(byte[] b) {
		try {
			return (SimpleBloomFilter<E>) new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
