/*
 * Checks round trips for the same variable-length encoders the speed test times: single longs
 * written 7 bits per byte with a continuation flag, and sorted sets written as a timestamp
 * followed by the gaps between consecutive values. test draws seeded random longs, decodes the
 * output of both the stream writer and the pre-sized writer, and logs an ERROR for each mismatch.
 * Nothing is thrown and no count is kept, so a log with no errors means every case matched.
 */
package fc.dessy.test;

import fc.util.SystemProperties;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;
import fc.util.log.SysoutLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

/*
 * Note that n bytes can serialize (7*n) bits.
 */
@SuppressWarnings("unused")
public class CountedLongTest {
	private static final int setsz = 64;
	private static final long rseed = 193475633;

	/**
	 * Number of sets checked; each set also adds up to 64 single-value checks for each writer.
	 */
	private static final int NUMBER_OF_ENTRIES = 500000;

	public static void main(String[] args) {
		SystemProperties.setProperty("fc.log.level", "DEBUG");
		Log.setLogger(new SysoutLogger());

		test();
	}

	private static void test() {
		Random r = new Random(rseed);
		long rand = -1;
		for (int i = 0; i < NUMBER_OF_ENTRIES; i++) {
			SortedSet<Long> h = new TreeSet<Long>();
			for (long k = 0; k < setsz; k++) {
				// The raw draws, negatives included, are checked as single longs, which covers the
				// ten-byte encodings; only the copies put into the set are negated.
				rand = r.nextLong();
				long ser = deserialize(serialize(rand));
				long serF = deserialize(serializeFast(rand));
				if(rand != ser) {
					Log.log("Reqular ser/deser failed! got " + ser + " instead of " + rand, Log.ERROR);
				}
				if(rand != serF) {
					Log.log("Fast ser/deser failed! got " + serF + " instead of " + rand, Log.ERROR);
				}
				
				long l = rand;
				if (l < 0)
					l = l * -1;
				h.add(l);
			}
			// Each set goes through both writers and the one reader. equals compares them as sets,
			// and the timestamp, which the reader drops, plays no part.
			SortedSet<Long> g = deserializeSet(serializeSet("key-" + i, h));
			SortedSet<Long> f = deserializeSet(serializeSetFast("key-" + i, h));
			if (!h.equals(g)) {
				Log.log("Reqular ser/deser failed! got " + g + " instead of " + h, Log.ERROR);
			}
			if (!h.equals(f)) {
				Log.log("Fast ser/deser failed! got " + f + " instead of " + h, Log.ERROR);
			}
		}
	}

	/**
	 * Encodes a long as a variable-length byte sequence, 7 bits per byte.
	 * 
	 * @param k
	 * @return the encoded bytes, or null if writing failed
	 */
	protected static byte[] serialize(long k) {
		// Writes the low 7 bits first, with 0x80 on every byte that has a successor. For example,
		// 1 becomes [0x01] and 128 becomes [0x80, 0x01].
		try {
			long i = k;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((i & ~0x7FL) != 0) {
				bos.write((int) ((i & 0x7F) | 0x80));
				// The unsigned shift also ends the loop for negative inputs, after nine flagged
				// bytes and one final byte holding the sign bit.
				i >>>= 7;
			}
			bos.write((int) i);
			bos.flush();
			bos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			Log.log("Unable to write " + k + "!", Log.FATAL, e);
		}
		return null;
	}

	/**
	 * Counts the bytes first with the same shifts, then allocates the exact array and writes it,
	 * so no stream or copy is needed; for 128 the count is 2.
	 */
	protected static byte[] serializeFast(long k) {
		long i = k;
		short reqB = 0;
		while ((i & ~0x7FL) != 0) {
			reqB++;
			i >>>= 7;
		}
		reqB++;
		byte[] ret = new byte[reqB];
		reqB = 0;
		i = k;
		while ((i & ~0x7FL) != 0) {
			ret[reqB] = (byte) ((i & 0x7F) | 0x80);
			reqB++;
			i >>>= 7;
		}
		ret[reqB] = (byte) (i);
		
		return ret;
	}


	/**
	 * Conventional deserialize.
	 * 
	 * @param ba
	 * @return
	 */
	protected static long deserialize(byte[] ba) {
		if(ba == null)
			return -1;
		int c = 0;
		// Masks each signed byte to 0..255 before testing the flag. The groups are ORed in at
		// rising multiples of 7, and a final group at shift 63 keeps only its low bit, which
		// becomes the sign bit.
		long b = ba[c] < 0 ? (ba[c] & 0xFF) : ba[c];
		long i = b & 0x7F;
		for (long shift = 7; (b & 0x80) != 0; shift += 7) {
			c++;
			b = ba[c] < 0 ? (ba[c] & 0xFF) : ba[c];
			i |= (b & 0x7F) << (int)shift;
		}
		return i;
	}

	/*
	 * Sets:
	 */
	/**
	 * Serializes a timestamp followed by the delta-encoded values of the set.
	 * 
	 * @param key
	 * @param o
	 * @return the encoded bytes
	 */
	protected static byte[] serializeSet(String key, SortedSet<Long> o) {
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			// ts is -1 here, so the current time is always used as the leading value.
			long ts = -1;
			if (ts <= 0) {
				ts = new Date().getTime();
			}

			long i = ts;
			while ((i & ~0x7FL) != 0) {
				bos.write((int) ((i & 0x7F) | 0x80));
				i >>>= 7;
			}
			bos.write((int) i);

			Iterator<Long> it = o.iterator();
			// Values are written as gaps from the previous one, held in counter; {5, 12, 300}
			// becomes 5, 7 and 288, and small gaps take fewer bytes than the full values.
			long counter = 0;
			while (it.hasNext()) {
				i = it.next();
				i -= counter;
				counter += i;
				while ((i & ~0x7FL) != 0) {
					bos.write((int) ((i & 0x7F) | 0x80));
					i >>>= 7;
				}
				bos.write((int) i);
			}

			bos.flush();
			bos.close();

		} catch (IOException ex) {
			Log.log("longSet write failed", Log.FATAL, ex);
		}
		return bos.toByteArray();
	}

	/**
	 * Serializes a timestamp followed by the delta-encoded values of the set
	 * into a pre-sized array.
	 * 
	 * @param key
	 * @param o
	 * @return the encoded bytes
	 */
	protected static byte[] serializeSetFast(String key, SortedSet<Long> o) {
		long ts = -1;
		if (ts <= 0) {
			ts = new Date().getTime();
		}
		
		// Sized by VarLongUtil.getByteSize for this set and timestamp, and pos has to land exactly
		// at its end after the last gap.
		byte[] ret = new byte[(int) VarLongUtil.getByteSize(o, ts)];
		int pos = 0;

		long i = ts;
		while ((i & ~0x7FL) != 0) {
			ret[pos] = (byte) ((i & 0x7F) | 0x80);
			pos++;
			i >>>= 7;
		}
		ret[pos] = (byte) (i);
		pos++;

		Iterator<Long> it = o.iterator();
		long counter = 0;
		while (it.hasNext()) {
			i = it.next();
			i -= counter;
			counter += i;
			while ((i & ~0x7FL) != 0) {
				ret[pos] = (byte) ((i & 0x7F) | 0x80);
				pos++;
				i >>>= 7;
			}
			ret[pos] = (byte) (i);
			pos++;
		}

		return ret;
	}

	/**
	 * Read a Set<Long> and return it.
	 * 
	 * @param ba
	 * @return the Set<Long>
	 */
	@SuppressWarnings( { "cast", "unchecked" })
	protected static SortedSet<Long> deserializeSet(byte[] ba) {
		if(ba == null)
			return null;
		int c = 0;
		// Reads past the timestamp varint; the value decoded here is discarded when i is reused
		// for the first gap.
		long z = ba[c] < 0 ? (ba[c] & 0xFF) : ba[c];
		long i = z & 0x7F;
		for (long shift = 7; (z & 0x80) != 0; shift += 7) {
			c++;
			z = ba[c] < 0 ? (ba[c] & 0xFF) : ba[c];
			i |= (z & 0x7F) << (int)shift;
		}
		SortedSet<Long> val = new TreeSet<Long>();
		long counter = 0;
		long k = 0;
		// skip past the timestamp
		c++;
		// Rebuilds each value as the previous value plus the decoded gap; the c++ at the end moves
		// from the gap's last byte to the next one.
		while (c < ba.length) {
			k = ba[c] < 0 ? (ba[c] & 0xFF) : ba[c];
			i = k & 0x7F;
			for (long shift = 7; (k & 0x80) != 0; shift += 7) {
				c++;
				k = ba[c] < 0 ? (ba[c] & 0xFF) : ba[c];
				i |= (k & 0x7F) << (int)shift;
			}
			val.add(i + counter);
			counter += i;
			c++;
		}
		return val;
	}
}
