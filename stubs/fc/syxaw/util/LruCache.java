package fc.syxaw.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the file layer's LRU cache (fc.syxaw.util.LruCache): holds at most maxSize
 * entries, dropping the least recently used.
 */
public class LruCache implements Cache {

	private final Map<Object, Object> map;

	public LruCache(int initialSize, final int maxSize) {
		map = new LinkedHashMap<Object, Object>(Math.max(initialSize, 1), 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized Object get(Object key) {
		return map.get(key);
	}

	public synchronized void put(Object key, Object value) {
		map.put(key, value);
	}
}
