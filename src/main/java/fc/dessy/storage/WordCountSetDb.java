/*
 * Stores WordCountSet values by string key in a ByteDb whose class is named by
 * DessyConfig.STORAGE_DB. When built as cached, updates first go to a write buffer whose size is
 * measured in pairs summed over all buffered sets, and an LRU cache keeps both found sets and
 * known misses. Lookups try the cache, then the write buffer, then the database. flushBuffer and
 * unbuffered updates both pass through realUpdate, which serializes, stores, reads back and
 * compares.
 */
package fc.dessy.storage;

import fc.dessy.DessyConfig;
import fc.syxaw.util.Cache;
import fc.syxaw.util.LruCache;
import fc.syxaw.util.Util;
import fc.util.bytedb.ByteDb;
import fc.util.log.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

public class WordCountSetDb {
	private ByteDb db;
 
	private static final int MAX_SETS_BUFFERED = DessyConfig.CACHE_SIZE;
	/**
	 * Sum of size() over buffered sets, so the limit below counts pairs rather than sets.
	 */
	private int wSize = 0;
	protected HashMap <String,WordCountSet > writeBuffer;
	/**
	 * Cached for keys known to be absent, so a repeated miss returns null without a database read.
	 */
	private static final Object DELETED_ITEM = new Object();
	Cache cache = null;
	
	private boolean customWordCounts = false;
	private long lastChange = -1;
	
	public WordCountSetDb(File root, boolean cached, boolean customWordCounts) {
		if (cached) {
			writeBuffer = new HashMap<String,WordCountSet>();
			cache = new LruCache ( 20, DessyConfig.CACHE_SIZE );
			wSize = 0;
		}
		this.customWordCounts = customWordCounts;
		
		try {
			db = (ByteDb) Class.forName(DessyConfig.STORAGE_DB).newInstance();
			db = db.create(root, cached);
		} 
		catch (InstantiationException e) {
			e.printStackTrace();
			Log.fatal("Could not instantiate " + DessyConfig.STORAGE_DB + ": " + e); 
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Log.fatal("Could not instantiate " + DessyConfig.STORAGE_DB + ": " + e); 
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.fatal("Could not instantiate " + DessyConfig.STORAGE_DB + ": " + e); 
		}
	}
	
	public synchronized WordCountSet lookup(String key) {
		if (Util.isEmpty(key))
			return null;
		if(cache != null && DessyConfig.CACHE_SIZE > 0) {
			Object value = cache.get(key);
			if (value != null) {
				// A cache hit on the marker means the key was deleted or never found.
				if (value != DELETED_ITEM)
					return (WordCountSet) value;
				else
					return null;
			}
		} 
		WordCountSet val = null;
		if(writeBuffer != null && writeBuffer.containsKey(key))
			val = writeBuffer.get(key);
		else
			val = WordCountSet.deserialize(db.lookup(key.getBytes()));
		if(cache != null && DessyConfig.CACHE_SIZE > 0) {
			// Misses are cached as the marker too, since the cache cannot hold null.
			cache.put(key, val == null ? DELETED_ITEM : val);
		}
		return val; 
	}
	
	public synchronized void update(String key, WordCountSet value) {
		lastChange = System.currentTimeMillis();
		if (writeBuffer != null) {
			int vs = value.size();
			if (writeBuffer.containsKey(key)) {
				// Only the change in size is charged; a buffered set of 3 pairs replaced by one of
				// 5 adds 2.
				int ws = vs - writeBuffer.get(key).size();
				if (wSize + ws <= MAX_SETS_BUFFERED) {
					wSize += ws;
					writeBuffer.put(key,value);
				} else {
					// After flushing, the new value alone starts the buffer, even if its own size
					// exceeds the limit.
					flushBuffer();
					writeBuffer.put(key,value);
					wSize = vs;
				}
			} else {
				if (wSize + vs <= MAX_SETS_BUFFERED) {
					wSize += vs;
					writeBuffer.put(key,value);
				} else {
					flushBuffer();
					writeBuffer.put(key,value);
					wSize = vs;
				}
			}
		} else {
			realUpdate(key, value);
		}
		if(cache != null && DessyConfig.CACHE_SIZE > 0)
			cache.put(key,value);
	}
	
	protected long getByteReq(long i) {
		long byteCount = 0;
		// Counts 7-bit groups as in the varint encoding of serialize; 300 shifts once to 2, giving
		// 2 bytes.
		while( ( i & ~0x7F ) != 0 ) {
    		byteCount++;
    		i >>>= 7;
		}
		return byteCount + 1;
	}
	
	public synchronized void delete(String key) {
		lastChange = System.currentTimeMillis();
		if(writeBuffer != null && writeBuffer.containsKey(key)) {
			// Removed from the buffer as well, otherwise a later flush would write the set back.
			wSize -= writeBuffer.get(key).size();
			writeBuffer.remove(key);
		}
		db.delete(key.getBytes());
		if(cache != null && DessyConfig.CACHE_SIZE > 0)
			cache.put(key,DELETED_ITEM);
	}
	
	public synchronized void flushBuffer() {
		if (writeBuffer == null) return;
		
		Iterator bufWalk = writeBuffer.keySet().iterator();
		while(bufWalk.hasNext()) {
			String key = (String)bufWalk.next();
			realUpdate(key, writeBuffer.get(key));
		}	
		
		writeBuffer.clear();
		wSize = 0;
	}
	
	private void realUpdate(String key, WordCountSet val) {
		// The stored flag always follows this database's setting, whatever the set had.
		val.setCustomWordCount(customWordCounts);
		if(DessyConfig.INDEX.equals("fc.dessy.index.IntDbIndex")) {
			byte[] ser = WordCountSet.serialize(val);
			// With IntDbIndex the serialized set plus the key bytes must fit in 4002 bytes; larger
			// sets are skipped with a warning.
			if(ser.length > 4002 - key.getBytes().length) {
				Log.warning("Ignoring oversized Sdbm pair: " + key + ", " + ser.length);
				return;
			}
			else
				db.update(key, ser);
		}
		else
			db.update(key, WordCountSet.serialize(val));
		
		// Round-trip check through WordCountSet.equals, which compares flag, total and pairs.
		WordCountSet valCopy = WordCountSet.deserialize(db.lookup(key.getBytes()));
		if (!valCopy.equals(val))
			Log.fatal("Serialized wcs differs from deserialized!");
	}
	
	/** The time of the last update or delete, -1 before the first. */
	public synchronized long getLastChange() {
		return lastChange;
	}

	/**
	 * Lists only keys held in the ByteDb; remove is unsupported.
	 */
	public Iterator keys() {
		final Enumeration en = db.keys();
		return new Iterator() {
			public boolean hasNext() {
				return en.hasMoreElements();
			}
			public Object next() {
				return en.nextElement();
			}
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
