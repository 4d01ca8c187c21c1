/*
 * Keeps a Bloom filter as one byte counter per position, so keys can be removed as well as added.
 * positions derives nbHash indexes from the key's bytes, add and delete step the counters at those
 * indexes, and membershipTest reports a key absent if any of its counters is zero. write and
 * readFields, wrapped by serialize and deserialize, store the three ints followed by the raw
 * counters.
 */
package fc.util.midp.ds.bloom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.zip.CRC32;

/**
 * A Bloom filter of byte counters, so keys can be deleted again. Counters stop at 255 and a
 * full counter is never decremented.
 */
public class CountingBloomFilter implements BloomFilter<Key> {
	private int vectorSize;
	private int nbHash;
	private int hashType;
	/**
	 * Counters are read as unsigned (& 0xff), so each ranges over 0..255 even though Java bytes
	 * are signed.
	 */
	private byte[] counters;

	/** A small filter, meant to be replaced by readFields. */
	public CountingBloomFilter() {
		this(1024, 2, 1);
	}

	public CountingBloomFilter(int vectorSize, int nbHash, int hashType) {
		this.vectorSize = vectorSize;
		this.nbHash = nbHash;
		this.hashType = hashType;
		this.counters = new byte[vectorSize];
	}

	/** Positions by double hashing of a CRC32 and an FNV-1a hash of the key bytes. */
	private int[] positions(Key key) {
		byte[] b = key.getBytes();
		CRC32 crc = new CRC32();
		crc.update(b);
		int h1 = (int) crc.getValue();
		int h2 = 0x811c9dc5;
		for (byte x : b)
			h2 = (h2 ^ (x & 0xff)) * 16777619;
		int[] p = new int[nbHash];
		for (int i = 0; i < nbHash; i++)
			p[i] = Math.floorMod(h1 + i * h2, vectorSize);
		return p;
	}

	public boolean add(Key key) {
		for (int p : positions(key))
			if ((counters[p] & 0xff) < 255)
				counters[p]++;
		return true;
	}

	public boolean membershipTest(Key key) {
		for (int p : positions(key))
			if (counters[p] == 0)
				return false;
		return true;
	}

	public void delete(Key key) {
		// A key that tests absent has at least one zero counter, and decrementing that counter
		// would wrap it to 255.
		if (!membershipTest(key))
			return;
		for (int p : positions(key))
			if ((counters[p] & 0xff) < 255)
				counters[p]--;
	}

	public void add(List<Key> keys) {
		for (Key k : keys)
			add(k);
	}

	public void add(Collection<Key> keys) {
		for (Key k : keys)
			add(k);
	}

	public void add(Key[] keys) {
		for (Key k : keys)
			add(k);
	}

	public void write(DataOutput out) throws IOException {
		out.writeInt(vectorSize);
		out.writeInt(nbHash);
		out.writeInt(hashType);
		out.write(counters);
	}

	public void readFields(DataInput in) throws IOException {
		vectorSize = in.readInt();
		nbHash = in.readInt();
		hashType = in.readInt();
		// The array from the constructor is replaced by one sized from the stream, and the stream
		// must then hold vectorSize more bytes or readFully fails.
		counters = new byte[vectorSize];
		in.readFully(counters);
	}

	public static byte[] serialize(CountingBloomFilter f) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			f.write(new DataOutputStream(bos));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	public static CountingBloomFilter deserialize(byte[] b) {
		CountingBloomFilter f = new CountingBloomFilter();
		try {
			f.readFields(new DataInputStream(new ByteArrayInputStream(b)));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return f;
	}
}
