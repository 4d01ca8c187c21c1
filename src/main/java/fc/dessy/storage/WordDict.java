package fc.dessy.storage;

import fc.syxaw.storage.hfsbase.ObjectDb;
import fc.util.Util;
import fc.util.log.Log;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A WordDict enables association of unique IDs with words and maintains
 * the next ID to assign.
 */

public class WordDict extends ObjectDb {
	
	/**
	 * Compared by identity in serialize: only this instance maps to zero bytes.
	 */
	public static final String NULL_VALUE = "";
	
	private static byte[] NULL_BYTES = new byte[]{};
	
	private LinkedList <Long> preallocated = new LinkedList <Long> ();
	
	/**
	 * Persisted under the key "-1" so ids are not reused after a restart.
	 */
	long nextEmpty = 0l;

	/**
	 * Constructor
	 * @param root The root dir of the WordDict
	 * @param useBuffer whether to use a buffer or not
	 */
	public WordDict(File root, boolean useBuffer) {
		super(root, useBuffer);
		// lookup(-1) builds the key "-1", the same one writeNextEmpty writes.
		String storedNext = lookup(-1);
		if (storedNext == null)	{
			nextEmpty = 0;
		}
		else
			nextEmpty = Long.parseLong(storedNext);
	}
	
	/**
	 * Return the next unused ID and reserve it.
	 * @return the next unused ID
	 */
	public synchronized long getNext() {
		// The id is reserved and the counter written before returning, so a later getNext or
		// update(-1, ...) never hands it out again.
		long l = nextEmpty;
		preallocated.add(l);
		nextEmpty++;
		writeNextEmpty();
		return l;
	}
	
	private synchronized void writeNextEmpty() {
		// The next free ID is stored under the key "-1"
		super.update("-1", nextEmpty + "");
	}
	
	public synchronized void delete(long key) {
		super.delete(key + "");
	}

	public synchronized long update(long key, String value) {
		if (Util.isEmpty(value)) {
			Log.log("Trying to save an empty String into wordDict: \"" + key + "\" -> \"" + value + "\"" , Log.ERROR,
					new Exception (("Trying to save an empty String into wordDict: \"" + key + "\" -> \"" + value + "\"")));return -1;
		}
		// A key of -1 asks for a fresh id.
		if (key == -1) {
			key = nextEmpty++;
			writeNextEmpty();
			super.update(key + "", value);
			return key;
		} else {
			if (preallocated.contains(key)) {
				// A long does not convert to int, so this boxes to Long and calls remove(Object),
				// not remove(int index).
				preallocated.remove(key);
				Log.log("Preallocated key " + key + " released" , Log.INFO);
			}
			super.update(key + "", value);
			return key;
		}
	}	
	
	public synchronized String lookup(long key) {
		return (String)super.lookup(key + "");
	}
	
	/* (non-Javadoc)
	 * @see fc.syxaw.storage.hfsbase.ObjectDb#keys()
	 */
	public Iterator keys() {
		return super.keys();
	}
	
	protected byte[] serialize (Object o) {
		if (o == NULL_VALUE)
			return NULL_BYTES;
		byte[] b = o != null ? ((String) o).getBytes () : null;
		if (b == null || b.length == 0)
			Log.log("Empty strings/null unsupported", 18);
		return b;
	}
	
	/**
	 * De-serialize a byte array into a string
	 */
	protected Object deserialize (byte[] b) {
        if (b == null)
            return null;
		// Zero stored bytes read back as NULL_VALUE, the same instance serialize maps to zero
		// bytes.
		if (b.length == 0)
			return NULL_VALUE;
        return new String (b);
	}
	
	/**
	 * Only the next-id counter is rewritten here.
	 */
	public synchronized void flushBuffer() {
		writeNextEmpty();
	}

}
