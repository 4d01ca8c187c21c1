/*
 * Declares a byte-keyed store of byte-array values, with String-key variants, key enumeration,
 * closing, and creation of a store for a file.
 */
package fc.util.bytedb;

import java.io.File;
import java.util.Enumeration;

public interface ByteDb
{
	public ByteDb create(File f, boolean hashDb);
	public byte[] lookup(byte[] input);
	public void delete(byte[] input);
	public void update(byte[] key, byte[] value);
	public byte[] lookup(String s);
	public void delete(String s);
	public void update(String key, byte[] value);
	public void close();
	public Enumeration keys();
}
