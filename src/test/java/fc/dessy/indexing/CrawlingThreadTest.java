/*
 * Starts IndexKeeper with a crawl of an empty temporary root, which queues no files, and checks
 * that the crawling thread ends within twenty seconds.
 */
package fc.dessy.indexing;

import static org.junit.Assert.assertFalse;

import fc.dessy.api.IndexKeeper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A one-time crawl that queues nothing still ends. */
public class CrawlingThreadTest {

	@Test
	public void crawlOfEmptyRootEnds() throws Exception {
		File dir = Files.createTempDirectory("crawl").toFile();
		File root = new File(dir, "root");
		root.mkdirs();
		System.setProperty("syxaw.rootfolder", root.getPath());
		System.setProperty("fc.log.file", new File(dir, "log").getPath());
		System.setProperty("fc.log.level", "ERROR");
		IndexKeeper.init(true);
		// join returns when the thread ends or the timeout passes, so isAlive decides the result.
		IndexKeeper.getCrawlingThread().join(20000);
		assertFalse("crawl finished", IndexKeeper.getCrawlingThread().isAlive());
	}
}
