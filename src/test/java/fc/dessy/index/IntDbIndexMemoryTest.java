/*
 * Checks that the word index kept in a MemoryByteDb stores words unstemmed, records them in the
 * Bloom filter of the words and leaves no database folder under the root, and that the memory
 * database tells raw byte keys apart by their content. The @BeforeClass method sets every property
 * before the first test calls IndexKeeper.init, so the index is built with the memory store,
 * stemming off and the filter on. The second test makes its own MemoryByteDb and does not use the
 * index.
 */
package fc.dessy.index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fc.dessy.api.IndexKeeper;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.bytedb.MemoryByteDb;
import fc.util.dessy.VarLongUtil;
import fc.util.midp.ds.bloom.Key;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

/** IntDbIndex on MemoryByteDb, with stemming off and the Bloom filter of the words on. */
public class IntDbIndexMemoryTest {
	/**
	 * Temporary folder set as syxaw.rootfolder; both tests put their files under it.
	 */
	private static File root;

	@BeforeClass
	public static void settings() throws Exception {
		File dir = Files.createTempDirectory("intdbmem").toFile();
		root = new File(dir, "root");
		root.mkdirs();
		System.setProperty("syxaw.rootfolder", root.getPath());
		System.setProperty("fc.log.file", new File(dir, "log").getPath());
		System.setProperty("fc.log.level", "ERROR");
		System.setProperty("fc.dessy.storage.db", "fc.util.bytedb.MemoryByteDb");
		System.setProperty("fc.dessy.index.stem", "false");
		System.setProperty("fc.dessy.index.bloom", "true");
	}

	@Test
	public void indexesUnstemmedWordsInMemoryAndInTheBloomFilter() throws Exception {
		File f = new File(root, "notes.txt");
		// One line holding a stop word, a plural and an -ing form, so the assertions can tell
		// stemming and stop-word removal apart.
		Files.write(f.toPath(), "The elephants were running\n".getBytes("UTF-8"));
		// The file is indexed by hand below rather than through a crawl.
		IndexKeeper.init(false);
		SyxawFile sf = Syxaw.getFile(f.getPath());
		IndexKeeper.index(sf);
		// Flushed before querying, so the lookups read what index() recorded.
		IndexKeeper.flush();
		// The uid bytes are a var-long; decoded, they give the document number that getUids result
		// sets hold.
		long dnum = VarLongUtil.varLongToLong(sf.getUid().getBytes());
		assertTrue(IndexKeeper.getUids("any:running").contains(dnum));
		// With stemming off only "running" was stored, so the stem finds nothing and getUids gives
		// null rather than an empty set.
		assertNull(IndexKeeper.getUids("any:run"));
		assertTrue(IndexKeeper.getBloomFilter().membershipTest(new Key("elephants".getBytes())));
		// "the" is a stop word, so it never enters the filter.
		assertFalse(IndexKeeper.getBloomFilter().membershipTest(new Key("the".getBytes())));
		assertFalse(new File(root, ".syxaw/qdb").exists());
	}

	/** Binary keys stay apart and come back as they were; a text key is found by its bytes. */
	@Test
	public void memoryDbKeepsBinaryKeys() throws Exception {
		MemoryByteDb db = MemoryByteDb.getInstance(new File(root, "binary"), false);
		// 0x80 and 0x81 are not valid UTF-8 on their own, so turning keys into strings could map
		// both to one replacement character; the lookups show they stay apart.
		db.update(new byte[] {(byte) 0x80}, new byte[] {1});
		db.update(new byte[] {(byte) 0x81}, new byte[] {2});
		db.update("caf\u00e9", new byte[] {3});
		assertArrayEquals(new byte[] {1}, db.lookup(new byte[] {(byte) 0x80}));
		// The key stored as a String is found again by the byte array of that String.
		assertArrayEquals(new byte[] {3}, db.lookup("caf\u00e9".getBytes()));
		boolean listed = false;
		// keys() yields byte arrays, which must be compared with Arrays.equals because arrays
		// compare by identity.
		for (Enumeration<?> e = db.keys(); e.hasMoreElements();)
			listed |= Arrays.equals(new byte[] {(byte) 0x81}, (byte[]) e.nextElement());
		assertTrue(listed);
	}
}
