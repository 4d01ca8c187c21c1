/*
 * Keeps every key and value in a HashMap and makes them durable by appending one record per update
 * or delete to a log file, flushing after each. On opening, the log is replayed in order, so the
 * last record for a key wins. When the records outnumber twice the live keys plus 64, the log is
 * rewritten to hold only the live entries. Keys are held as ISO-8859-1 strings so that byte keys
 * can serve as map keys.
 */
package fc.util.bytedb;

import fc.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * A persistent ByteDb kept in a directory: every update and delete is appended to a log file in
 * it, and the log is read back into memory when the database is opened. A log holding mostly
 * stale records is rewritten on opening.
 */
public class SdbmByteDb implements ByteDb {

	private static final String LOG_NAME = "sdbm.log";
	private final Map<String, byte[]> map = new HashMap<String, byte[]>();
	private File logFile;
	private DataOutputStream out;

	/** For loading by class name; call create before use. */
	public SdbmByteDb() {
	}

	public SdbmByteDb(File dir, boolean hashDb) {
		open(dir);
	}

	public ByteDb create(File f, boolean hashDb) {
		return new SdbmByteDb(f, hashDb);
	}

	private void open(File dir) {
		if (!dir.isDirectory() && !dir.mkdirs())
			Log.error("Could not create database directory " + dir);
		logFile = new File(dir, LOG_NAME);
		int records = 0;
		if (logFile.exists()) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(logFile)))) {
				while (true) {
					int klen;
					try {
						// End of file here, at a record boundary, ends replay normally; an end
						// inside a record raises from readFully and lands in the catch below.
						klen = in.readInt();
					} catch (EOFException e) {
						break;
					}
					byte[] k = new byte[klen];
					in.readFully(k);
					int vlen = in.readInt();
					// A negative value length marks a delete record, which write emits for a null
					// value.
					if (vlen < 0) {
						map.remove(str(k));
					} else {
						byte[] v = new byte[vlen];
						in.readFully(v);
						map.put(str(k), v);
					}
					records++;
				}
			} catch (IOException e) {
				// a record cut short by a crash is dropped; the rewrite below removes it
				records = Integer.MAX_VALUE;
				Log.warning("Truncated database log " + logFile + ": " + e);
			}
		}
		try {
			// Example: 200 records for 50 live keys exceed 164, so the log is rewritten; after a
			// truncated log the count is Integer.MAX_VALUE, so a rewrite always follows.
			if (records > 2 * map.size() + 64)
				rewrite();
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFile, true)));
		} catch (IOException e) {
			Log.error("Could not open database log " + logFile, e);
		}
	}

	private void rewrite() throws IOException {
		// The live entries go to a side file first and replace the log only by rename, so a
		// failure while writing leaves the old log in place.
		File tmp = new File(logFile.getPath() + ".tmp");
		try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
			for (Map.Entry<String, byte[]> e : map.entrySet())
				write(o, bytes(e.getKey()), e.getValue());
		}
		if (!tmp.renameTo(logFile))
			throw new IOException("Could not replace " + logFile);
	}

	/**
	 * Record format: key length and key bytes, then the value length and value bytes, or -1 with
	 * no bytes for a delete.
	 */
	private static void write(DataOutputStream o, byte[] key, byte[] value) throws IOException {
		o.writeInt(key.length);
		o.write(key);
		if (value == null) {
			o.writeInt(-1);
		} else {
			o.writeInt(value.length);
			o.write(value);
		}
	}

	private synchronized void append(byte[] key, byte[] value) {
		if (value == null)
			map.remove(str(key));
		else
			map.put(str(key), value);
		try {
			write(out, key, value);
			// Flushed after each record, so the record reaches the file before the call returns.
			out.flush();
		} catch (IOException e) {
			Log.error("Could not write database log " + logFile, e);
		}
	}

	private static String str(byte[] b) {
		// ISO-8859-1 maps each byte to one char and back, so any byte key survives the round trip
		// unchanged.
		return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	private static byte[] bytes(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public synchronized byte[] lookup(byte[] input) {
		return map.get(str(input));
	}

	public void delete(byte[] input) {
		append(input, null);
	}

	public void update(byte[] key, byte[] value) {
		// The value is cloned, so later changes to the caller's array do not alter the stored one.
		append(key, value.clone());
	}

	public byte[] lookup(String s) {
		// String keys are encoded with the platform default charset before the byte-array methods
		// run.
		return lookup(s.getBytes());
	}

	public void delete(String s) {
		delete(s.getBytes());
	}

	public void update(String key, byte[] value) {
		update(key.getBytes(), value);
	}

	public synchronized void close() {
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
			Log.error("Could not close database log " + logFile, e);
		}
	}

	/** The keys as byte arrays. */
	public synchronized Enumeration keys() {
		// The enumeration is built from a copy, so later updates do not affect it.
		java.util.List<byte[]> keys = new java.util.ArrayList<byte[]>();
		for (String k : map.keySet())
			keys.add(bytes(k));
		return Collections.enumeration(keys);
	}
}
