package fc.util.bytedb;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MemoryByteDb implements ByteDb
{

	private static Map<String, MemoryByteDb> filesystem = new HashMap<String, MemoryByteDb>();
	
	private Map<String, byte[]> memory = new HashMap<String, byte[]>();
	
	public static MemoryByteDb getInstance(File f, boolean hashDb) {
		if (filesystem.containsKey(f.getPath()))
			return (MemoryByteDb) filesystem.get(f.getPath());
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
			return (MemoryByteDb) filesystem.get(f.getPath());
		else {
			MemoryByteDb instance = new MemoryByteDb();
			filesystem.put(f.getPath(), instance);
			return instance;
		}
	}
	
	public void delete(byte[] input) {
		memory.remove(new String(input));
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
				return keyIterator.next().getBytes();
			}
		};
	}
	
	public byte[] lookup(byte[] input) {
		return memory.get(new String(input));
	}
	
	public byte[] get(byte[] key) {
		return this.lookup(key);
	}
	
	public void update(byte[] key, byte[] value) {
		memory.put(new String(key), value);
	}

	public void put(byte[] key, byte[] value) {
		this.update(key, value);
	}
	
	public boolean containsKey(byte[] key) {
		return memory.containsKey(new String(key));
	}

	public void delete(String s) {
		memory.remove(s);
	}

	public byte[] lookup(String s) {
		return memory.get(s);
	}

	public void update(String key, byte[] obj) {
		memory.put(key, obj);
	}
	
}
