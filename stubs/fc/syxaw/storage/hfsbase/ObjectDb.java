package fc.syxaw.storage.hfsbase;

import fc.util.bytedb.ByteDb;
import fc.util.bytedb.SdbmByteDb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the file layer's object store (fc.syxaw.storage.hfsbase.ObjectDb): objects under
 * string keys, kept on disk in an SdbmByteDb in the root directory given; subclasses give the
 * byte form (serialize/deserialize). With useBuffer, objects read or written are kept in memory
 * as well, so lookups skip deserializing.
 */
public abstract class ObjectDb {

	private final ByteDb db;

	private final Map<String, Object> buffer;

	public ObjectDb(File root, boolean useBuffer) {
		db = new SdbmByteDb(root, false);
		buffer = useBuffer ? new HashMap<String, Object>() : null;
	}

	public synchronized void delete(String key) {
		if (buffer != null)
			buffer.remove(key);
		db.delete(key.getBytes(StandardCharsets.UTF_8));
	}

	protected abstract Object deserialize(byte[] b);

	/** The keys, as Strings. */
	public synchronized Iterator keys() {
		List<String> l = new ArrayList<String>();
		for (Enumeration e = db.keys(); e.hasMoreElements();)
			l.add(new String((byte[]) e.nextElement(), StandardCharsets.UTF_8));
		return l.iterator();
	}

	/** The object under key, or null. */
	public synchronized Object lookup(String key) {
		if (buffer != null && buffer.containsKey(key))
			return buffer.get(key);
		byte[] b = db.lookup(key.getBytes(StandardCharsets.UTF_8));
		Object o = b == null ? null : deserialize(b);
		if (buffer != null && o != null)
			buffer.put(key, o);
		return o;
	}

	protected abstract byte[] serialize(Object o);

	/** Stores value under key; a value that serializes to null is not stored. */
	public synchronized void update(String key, Object value) {
		byte[] b = serialize(value);
		if (b == null)
			return;
		db.update(key.getBytes(StandardCharsets.UTF_8), b);
		if (buffer != null)
			buffer.put(key, value);
	}
}
