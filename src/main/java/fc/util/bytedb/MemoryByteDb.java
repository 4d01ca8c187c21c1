/*
 * Keeps byte-array keys and values in an in-memory map, turning each key into a String with
 * ISO-8859-1 so every byte maps to one char and back. Instances are shared per file path through a
 * static registry, so asking twice for the same path gives the same contents; nothing is written
 * to disk.
 */
package fc.util.bytedb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MemoryByteDb implements ByteDb
{

	/**
	 * Registry keyed by File.getPath(); it is a plain HashMap with no locking, shared by every
	 * instance.
	 */
	private static Map<String, MemoryByteDb> filesystem = new HashMap<String, MemoryByteDb>();
	
	private Map<String, byte[]> memory = new HashMap<String, byte[]>();
	
	public static MemoryByteDb getInstance(File f, boolean hashDb) {
		if (filesystem.containsKey(f.getPath()))
			return filesystem.get(f.getPath());
		else {
			MemoryByteDb instance = new MemoryByteDb();
			filesystem.put(f.getPath(), instance);
			return instance;
		}
	}
	
	public void close() {
	}
	
	public MemoryByteDb create(File f, boolean hash) {
		if (filesystem.containsKey(f.getPath()))
			return filesystem.get(f.getPath());
		else {
			MemoryByteDb instance = new MemoryByteDb();
			filesystem.put(f.getPath(), instance);
			return instance;
		}
	}
	
	public void delete(byte[] input) {
		// ISO-8859-1 decodes each byte to the char of the same value, so distinct byte keys stay
		// distinct and keys() can re-encode them exactly.
		memory.remove(new String(input, StandardCharsets.ISO_8859_1));
	}

	public void remove(byte[] input) {
		this.delete(input);
	}
	
	public Enumeration keys() {
		return new Enumeration() {
			Iterator<String> keyIterator = memory.keySet().iterator();
			public boolean hasMoreElements() {
				return keyIterator.hasNext();
			}
			public Object nextElement() {
				return keyIterator.next().getBytes(StandardCharsets.ISO_8859_1);
			}
		};
	}
	
	public byte[] lookup(byte[] input) {
		return memory.get(new String(input, StandardCharsets.ISO_8859_1));
	}
	
	public byte[] get(byte[] key) {
		return this.lookup(key);
	}
	
	public void update(byte[] key, byte[] value) {
		memory.put(new String(key, StandardCharsets.ISO_8859_1), value);
	}

	public void put(byte[] key, byte[] value) {
		this.update(key, value);
	}
	
	public boolean containsKey(byte[] key) {
		return memory.containsKey(new String(key, StandardCharsets.ISO_8859_1));
	}

	public void delete(String s) {
		// The String variants encode with the platform default charset before the ISO-8859-1 step,
		// so the stored key matches the String's chars only for ASCII keys; under UTF-8, "é" is
		// stored as two chars.
		this.delete(s.getBytes());
	}

	public byte[] lookup(String s) {
		return this.lookup(s.getBytes());
	}

	public void update(String key, byte[] obj) {
		this.update(key.getBytes(), obj);
	}
	
}
