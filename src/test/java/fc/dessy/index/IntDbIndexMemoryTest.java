package fc.dessy.index;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fc.dessy.api.IndexKeeper;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.dessy.VarLongUtil;
import fc.util.midp.ds.bloom.Key;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** IntDbIndex on MemoryByteDb, with stemming off and the Bloom filter of the words on. */
public class IntDbIndexMemoryTest {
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
		Files.write(f.toPath(), "The elephants were running\n".getBytes("UTF-8"));
		IndexKeeper.init(false);
		SyxawFile sf = Syxaw.getFile(f.getPath());
		IndexKeeper.index(sf);
		IndexKeeper.flush();
		long dnum = VarLongUtil.varLongToLong(sf.getUid().getBytes());
		assertTrue(IndexKeeper.getUids("any:running").contains(dnum));
		assertNull(IndexKeeper.getUids("any:run"));
		assertTrue(IndexKeeper.getBloomFilter().membershipTest(new Key("elephants".getBytes())));
		assertFalse(IndexKeeper.getBloomFilter().membershipTest(new Key("the".getBytes())));
		assertFalse(new File(root, ".syxaw/qdb").exists());
	}
}
