package fc.org.apache.oro.util;

/**
 * ORO's least-recently-used cache with map-style put and get.
 */
public class CacheLRU {

	private final org.apache.oro.util.CacheLRU cache;

	public CacheLRU(int capacity) {
		cache = new org.apache.oro.util.CacheLRU(capacity);
	}

	public synchronized void put(Object key, Object value) {
		cache.addElement(key, value);
	}

	/** Null on a miss. */
	public synchronized Object get(Object key) {
		return cache.getElement(key);
	}
}
