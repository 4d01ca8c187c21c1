package fc.util.dessy;

import fc.util.log.Log;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * Utility to support streaming small numbers (i.e. sequence numbers) 
 * as longs in variable-length byte fields.
 * 
 *
 */
public class VarLongUtil {
	/**
	 * @param  l A long value for which to determine "on-wire" byte size.
	 * @return the number of bytes required to represent the given long in a variablly optimized fashion by VarLongUtil.
	 */
	public static int getByteSize(long l) {
		int sz = 0;
		while (!((l & ~0x7FL) == 0)) {
		    sz++;
		    l >>>= 7;
		}
		sz++;
		return sz;
	}

	/**
	 * @param  o A set for which we need to know the byte size.
	 * @return the byte size of the given set once it has been serialized using VarLongUtil. 
	 */
	public static long getByteSize(SortedSet<Long> o) {
		if (o == null) return -1;
		return cSetSize(o, -1);
	}

	/**
	 * Get the byte size for serializing the data set in VarLongUtil format
	 * with the specified timestamp.
	 * @param o The set for which we need to know the byte size once it has been serialized using VarLongUtil. 
	 * @param ts The timestamp serialized with the set
	 */
	public static long getByteSize(SortedSet<Long> o, long ts) {
		if (o == null) return -1;
		return cSetSize(o, ts);
	}
		
	private static long cSetSize(SortedSet<Long> o, long ts) {
		long sz = 0;
		if (ts != -1) {
			long i = ts;
			while (!((i & ~0x7F) == 0)) {
				sz++;
				i >>>= 7;
			}
			sz++;
		}
		Iterator it = o.iterator();
		long counter = 0;
		while (it.hasNext()) {
			long i = ((Long)it.next()).longValue();
			// we subtract the counter from the current
			// integer value, since we know all subsequent
			// values occur after this value.
			i -= counter;
			// increment the counter since now we have 
			// already seen/counted this integer
			counter += i;
			while (!((i & ~0x7F) == 0)) {
				sz++;
				i >>>= 7;
			}
			sz++;
		}
		return sz;
	}

		

	public static byte[] longToVarLong(long k) {
		byte[] ret;
		long i;
		short reqB = 0;
		for (i=k; !((i & ~0x7F) == 0); i >>>= 7) reqB++;
		reqB++;
		ret = new byte[reqB];
		reqB = 0;
		for (i=k; !((i & ~0x7F) == 0); i >>>= 7) {
		    ret[reqB] = ((byte)((i & 0x7F) | 0x80));
		    reqB++;
		}
		ret[reqB] = (byte)i;
		return ret;
	}
	
	/**
	 * @return the long decoded from the given variable-length byte array, or -1 if it is null.
	 */
	public static long varLongToLong(byte[] ba) {
		if (ba == null) return -1;
		int c = 0;
		long b = (ba[c] < 0) ? (ba[c] & 0xff) : ba[c];
		long i = (b) & 0x7F;
		long shift = 7;
		while ((b & 0x80) != 0) {
			c++;
		        b = (ba[c] < 0) ? (ba[c] & 0xff) : ba[c];
		        i |= (b & 0x7F) << shift;
		        shift += 7;
		}
		return i;
	}

	/**
	 * Read a variable length long from the input stream and return
	 * it as a long value. If some error happens, return -1 and
	 * log error 12.
	 * @param  in From which we read a varFieldLong and return it as long.
	 * @return Long read from stream in varFieldLong form.
	 */
	public static long varLongToLong(InputStream in) {
		if (in == null) return -1;
		try {
			int readByte = in.read();
			if (readByte < 0) throw new EOFException();
			long b = (readByte < 0) ? (readByte & 0xff) : readByte;
			long i = b & 0x7F;
			long shift = 7;
			while ((b & 0x80) != 0) {
				readByte = in.read();
				if (readByte < 0) throw new EOFException();
				b = (readByte < 0) ? (readByte & 0xff) : readByte;
				i |= (b & 0x7F) << shift;
				shift += 7;
			}
			return i;
		} catch (IOException e) {
			Log.log("Error reading variable length long.", Log.ERROR);
			return -1;
		}
	}

	/**
	 * Read a variable length long from the DataInput and return
	 * it as a long value. If some error happens, return -1 and
	 * log error 12.
	 * @param in From which we read a varFieldLong and return it as long.
	 * @return Long read from stream in varFieldLong form.
	 */
	public static long varLongToLong(DataInput in) {
		if (in == null) return -1;
		try {
			int readByte = in.readUnsignedByte();
			int b = (readByte < 0) ? readByte & 0xff : readByte;
			long i = b & 0x7F;
			long shift = 7;
			while ((b & 0x80) != 0) {
				readByte = in.readUnsignedByte();
				b = (readByte < 0) ? readByte & 0xff : readByte;
				i |= (b & 0x7F) << shift;
				shift += 7;
			}
			return i;
		} catch (IOException e) {
			Log.log("Error reading variable length long.", Log.ERROR);
			return -1;
		}
	}

	/**
	 * Serialize the set with a leading timestamp; a timestamp of -1 is omitted.
	 * @param o The set to convert
	 * @param ts The timestamp to serialize with the set
	 */
	public static byte[] serializeSetFast(SortedSet<Long> o, long ts) {
		byte[] ret = null;
		int pos = 0;
		if (ts != -1) {
			ret = new byte[(int)getByteSize(o, ts)];
			// place timestamp in array
			long i = ts;
			while (!((i & ~0x7F) == 0)) {
				ret[pos] = ((byte)((i & 0x7F) | 0x80));
				pos++;
				i >>>= 7;
			}
			ret[pos] = (byte)i;
			pos++;
		} else {
			ret = new byte[(int)getByteSize(o)];
		}
		Iterator it = o.iterator();
		long counter = 0;
		while (it.hasNext()) {
			long i = ((Long)it.next()).longValue();
			// we subtract the counter from the current
			// integer value, since we know all subsequent
			// values occur after this value.
			i -= counter;
			// increment the counter since now we have 
			// already seen/counted this integer
			counter += i;
			while (!((i & ~0x7F) == 0)) {
				ret[pos] = ((byte)((i & 0x7F) | 0x80));
				pos++;
				i >>>= 7;
			}
			ret[pos] = (byte)i;
			pos++;
		}
		return ret;
	}



}
