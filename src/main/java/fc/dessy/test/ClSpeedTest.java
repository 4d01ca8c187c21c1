/*
 * Times two ways of writing longs as variable-length byte sequences, 7 bits per byte: through a
 * ByteArrayOutputStream, and straight into an array sized beforehand. main sets up console logging
 * and calls test. test runs serTest four times on one seeded Random. The first two runs encode
 * single longs; the last two encode sorted sets, written as a timestamp followed by the gaps
 * between values. The encoded bytes are thrown away, and only the elapsed milliseconds of each run
 * are logged as a small table.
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

@SuppressWarnings("unused")
public class ClSpeedTest {
	/**
	 * Iterations per run; in the set runs each iteration also fills a TreeSet and draws its
	 * values, so those timings include that work as well as the encoding.
	 */
	private static final int LENGTH = 10000000;
	/**
	 * A fixed seed, so every run of the program draws the same sequence of longs.
	 */
	private static final long rseed = 193475633;
	private static final int setsz = 64;
	
	public static void main(String[] args) {
		SystemProperties.setProperty("fc.log.level", "DEBUG");
		Log.setLogger(new SysoutLogger());
		
		test();
	}
	
	private static void test() {
		// The single Random is shared by all four runs, so each run continues the sequence instead
		// of restarting it and the runs encode different values.
		Random r = new Random(rseed);
		long time = -1;
		long diff = -1;
		
		// The report is a tab-separated table: the first row holds the stream and pre-sized times
		// for single longs, the second row the same for sets.
		StringBuffer report = new StringBuffer("Performance testing...\nser\t\tfast\n");
		
		// Each run is bracketed by wall-clock reads, so its figure is elapsed milliseconds,
		// including any pause the JVM takes meanwhile.
		time = System.currentTimeMillis();
		serTest(r, false, false);
		diff = System.currentTimeMillis() - time;
		report.append(diff);
		report.append("\t");

		time = System.currentTimeMillis();
		serTest(r, false, true);
		diff = System.currentTimeMillis() - time;
		report.append(diff);
		report.append("\nSets:\nser\t\tfast\n");

		time = System.currentTimeMillis();
		serTest(r, true, false);
		diff = System.currentTimeMillis() - time;
		report.append(diff);
		report.append("\t");

		time = System.currentTimeMillis();
		serTest(r, true, true);
		diff = System.currentTimeMillis() - time;
		report.append(diff);
		report.append("\n");

		Log.log(report.toString(), Log.INFO);
	}
	
	/**
	 * set chooses sets over single longs, and fast chooses the pre-sized array writer over the
	 * stream writer.
	 */
	private static void serTest(Random r, boolean set, boolean fast) {
		long rand = -1;
		
		if(set) {
			for (int i = 0; i < LENGTH; i++) {
				// A fresh set per iteration; equal draws collapse, so it can hold fewer than setsz
				// values.
				SortedSet<Long> h = new TreeSet<Long>();
				for (long k = 0; k < setsz; k++) {
					long l = r.nextLong();
					// Negative draws are negated before they are inserted.
					if (l < 0)
						l = l * -1;
					h.add(l);
				}
				if (fast)
					serializeSetFast("key-" + i, h);
				else
					serializeSet("key-" + i, h);
				
			}
		} else {
			for (int i = 0; i < LENGTH; i++) {
				rand = r.nextLong();
				if(fast)
					serializeFast(rand);
				else
					serialize(rand);
			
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
		// Writes the low 7 bits first, and sets 0x80 on every byte except the last to mark that
		// more follow. For 300, the low group 0x2C becomes 0xAC with the flag, then 300>>>7 = 2 is
		// written as 0x02, giving [0xAC, 0x02].
		try {
			long i = k;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((i & ~0x7FL) != 0) {
				bos.write((int) ((i & 0x7F) | 0x80));
				// The unsigned shift brings zeros in from the top, so the loop also ends for
				// negative values; any negative long takes ten bytes, nine full groups plus one
				// leftover bit.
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
	 * Makes two passes over the same shifts: the first counts the bytes so the array can be
	 * allocated exactly, the second fills it. For 300, the loop counts one group and the final
	 * increment makes the length 2.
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
		// A null array decodes to -1, which is also what a real encoding of -1 decodes to.
		if(ba == null)
			return -1;
		int c = 0;
		// Masks the signed byte to the range 0..255 so the 0x80 flag can be tested. Each later
		// 7-bit group is ORed in at 7, 14 and so on bits up; at shift 63 only the group's low bit
		// survives, which restores the sign of negative values.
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
			// ts starts at -1, so the current time is always taken and written first as a varint.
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
			// counter holds the previous set value, and each value is written as its gap from it.
			// In a sorted set of non-negative values every gap is non-negative; for example {5,
			// 12, 300} is written as 5, 7 and 288.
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
		
		// The array length comes from VarLongUtil.getByteSize over the set and the timestamp. The
		// writes below fill it from index 0 with pos as the cursor, so that size has to match the
		// encoding of this ts and these gaps.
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
		// The leading timestamp varint is decoded only to find where it ends; its value in i is
		// overwritten and never returned.
		if(ba == null)
			return null;
		int c = 0;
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
		// Each pass decodes one gap and adds it to the running total to rebuild the value, and the
		// trailing c++ steps past the gap's last byte. An array that ends in the middle of a
		// varint throws ArrayIndexOutOfBoundsException.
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
