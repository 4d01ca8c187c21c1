package fc.dessy.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** WordDict on the file layer's ObjectDb, WordCountSetDb with its LruCache. */
public class StorageOnFileLayerTest {

	private static File dir;

	@BeforeClass
	public static void settings() throws Exception {
		dir = Files.createTempDirectory("storage").toFile();
		System.setProperty("syxaw.rootfolder", new File(dir, "root").getPath());
		System.setProperty("fc.log.file", new File(dir, "log").getPath());
	}

	@Test
	public void wordDictKeepsItsIdsAcrossReopening() {
		File db = new File(dir, "words");
		WordDict d = new WordDict(db, true);
		long apple = d.update(-1, "apple");
		long reserved = d.getNext();
		long pear = d.update(-1, "pear");
		d.delete(apple);

		WordDict again = new WordDict(db, false);
		assertNull(again.lookup(apple));
		assertEquals("pear", again.lookup(pear));
		assertEquals(reserved + 1, pear);
		assertEquals(pear + 1, again.update(-1, "plum"));
	}

	@Test
	public void wordCountSetDbRoundTripsASet() {
		File root = new File(dir, "sets");
		WordCountSetDb db = new WordCountSetDb(root, true, true);
		WordCountSet s = new WordCountSet(true);
		s.add(3, 2);
		s.add(300, 1);
		s.add(70000, 5);
		s.setWordCount(42);
		db.update("any:word", s);
		db.flushBuffer();

		assertEquals(s, new WordCountSetDb(root, false, true).lookup("any:word"));
		db.delete("any:word");
		assertNull(db.lookup("any:word"));
		assertNull(new WordCountSetDb(root, true, true).lookup("any:word"));
	}
}
