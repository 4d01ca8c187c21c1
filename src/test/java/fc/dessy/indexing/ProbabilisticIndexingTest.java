package fc.dessy.indexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fc.dessy.DessyMain;
import fc.dessy.api.DessyApi;
import fc.syxaw.fs.Syxaw;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The daemon with fc.dessy.indexing.probabilistic indexes only the sample its indexer crawls, and
 * the crawl ends.
 */
public class ProbabilisticIndexingTest {

	@Test
	public void indexesOnlyTheSample() throws Exception {
		File root = Files.createTempDirectory("dessy-prob").toFile();
		for (String n : new String[] {"a.txt", "b.txt", "c.txt"}) {
			FileWriter w = new FileWriter(new File(root, n));
			w.write("kiwi salad");
			w.close();
		}
		System.setProperty("syxaw.rootfolder", root.getAbsolutePath());
		System.setProperty("fc.log.file", root.getPath() + ".log");
		System.setProperty("fc.dessy.remote", "none");
		System.setProperty("syxaw.syncd", "false");
		// seed 7, at most 2 files, files of 1 byte and more always taken
		System.setProperty("fc.dessy.indexing.probabilistic", "7:2:1");
		DessyMain.main(new String[0]);
		// The crawl ends once the indexing thread has indexed what it queued, and logs its time.
		File log = new File(root.getPath() + ".log");
		for (int i = 0; i < 300 && !crawlEnded(log); i++) {
			Thread.sleep(100);
		}
		assertTrue(crawlEnded(log));
		assertEquals(2, count());
	}

	private static boolean crawlEnded(File log) throws Exception {
		return new String(Files.readAllBytes(log.toPath())).matches("(?s).*took \\d+ milliseconds.*");
	}

	private static int count() {
		return DessyApi.readdirSyxaw(Syxaw.getFile("//any:/kiwi")).size();
	}
}
