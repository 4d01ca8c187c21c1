/*
 * Starts the daemon once for all tests through DessyMain.main, with system properties pointing it
 * at a temporary folder of four small files, then waits until the index answers a query. The tests
 * read virtual directories as lists of file names through DessyApi, polling wherever indexing runs
 * in the background. They check ranking, AND/OR combination, tagging, metadata text, live query
 * callbacks and sync reports, and one test starts a separate JVM to see it exit with status 1.
 */
package fc.dessy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fc.dessy.api.DessyApi;
import fc.dessy.api.LiveQuerySupport;
import fc.dessy.ui.Util;
import fc.util.dessy.SyncMonitor;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the daemon as its main does, on a temporary root and with no port bound, and reads
 * its virtual directories.
 */
public class DessyMainTest {
	static File root;
	static File log;

	@BeforeClass
	public static void start() throws Exception {
		root = Files.createTempDirectory("dessy-root").toFile();
		// The log file sits beside the root folder, not inside it, so it is not one of the files
		// under the root.
		log = new File(root.getParentFile(), root.getName() + ".log");
		// Word counts matter to the ranked listing: mango.txt holds "mango" three times, kiwi.txt
		// once.
		write("mango.txt", "mango mango mango");
		write("kiwi.txt", "mango kiwi cake banana");
		write("date.txt", "kiwi date");
		write("note.eml", "From: bob@example.org\nTo: ann@example.org\nSubject: plans\n\nsee you soon\n");
		System.setProperty("syxaw.rootfolder", root.getAbsolutePath());
		System.setProperty("fc.log.file", log.getPath());
		System.setProperty("fc.dessy.remote", "none");
		System.setProperty("syxaw.syncd", "false");
		System.setProperty("fc.dessy.cache.results", "true");
		DessyMain.main(new String[0]);
		// Blocks until the index has caught up with the fixture files, so every test sees them
		// indexed.
		waitFor("//any:/date", "date.txt");
	}

	static File write(String name, String text) throws Exception {
		File f = new File(root, name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/**
	 * Keeps the listing's order, which the ranked assertions rely on.
	 */
	static List<String> names(String path) {
		List<SyxawFile> l = DessyApi.readdirSyxaw(Syxaw.getFile(path));
		assertNotNull(path, l);
		List<String> n = new ArrayList<String>();
		for (SyxawFile f : l) {
			n.add(f.getName());
		}
		return n;
	}

	static HashSet<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	static void waitFor(String path, String... expected) throws InterruptedException {
		List<String> want = Arrays.asList(expected);
		// Polls up to 300 times at 100 ms, about 30 seconds, then asserts once more so that a
		// timeout fails with the path and both lists.
		for (int i = 0; i < 300 && !names(path).equals(want); i++) {
			Thread.sleep(100);
		}
		assertEquals(path, want, names(path));
	}

	@Test
	public void startsAndListsWordsPropertiesAndUmbrellas() throws Exception {
		// The startup message must reach the log file named by fc.log.file.
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains(Translations.DINIT));
		// Ranked (words are searched as the clients send them, stemmed; these stem to themselves):
		// three mangos (and the name) first.
		assertEquals(Arrays.asList("mango.txt", "kiwi.txt"), names("//any:/mango"));
		assertEquals(Arrays.asList("mango.txt"), names("//name:/mango"));
		assertEquals(Arrays.asList("note.eml"), names("//ext:/eml"));
		assertEquals(Arrays.asList("note.eml"), names("//from:/bob"));
		assertEquals(set("kiwi.txt", "date.txt"), new HashSet<String>(names("//virtual:/any:/kiwi")));
		assertEquals(set("mango.txt", "kiwi.txt", "date.txt"), new HashSet<String>(names("//metadata:/ext:/txt")));
		assertTrue(names("//virtual:").containsAll(set("ext:", "name:", "from:")));
		assertTrue(names("//ext:").containsAll(set("txt", "eml")));
		assertTrue(names("//mod-date:").contains("today"));
	}

	@Test
	public void combinesQueriesWithAndOrAndDynamicDates() {
		// Two query steps in one path must both match, and only kiwi.txt holds both mango and
		// kiwi.
		assertEquals(Arrays.asList("kiwi.txt"), names("//any:/mango/any:/kiwi"));
		assertEquals(set("kiwi.txt", "date.txt"), new HashSet<String>(names("//any:/banana/operator:/or/any:/date")));
		// OR joins the two words around it, and the third step is then ANDed: banana or date gives
		// kiwi.txt and date.txt, and only kiwi.txt of those has mango.
		assertEquals(Arrays.asList("kiwi.txt"), names("//any:/banana/operator:/or/any:/date/any:/mango"));
		assertEquals(set("mango.txt", "kiwi.txt", "date.txt", "note.eml"), new HashSet<String>(names("//mod-date:/today")));
	}

	@Test
	public void emptyOrUnknownWordsListNothing() {
		assertEquals(0, names("//any:/nosuchword").size());
		assertEquals(0, names("//any:/").size());
		assertEquals(0, names("//any:/nosuchword/operator:/or/any:/nosuchword").size());
	}

	@Test
	public void tagsAndUntagsThroughTheVirtualDir() {
		SyxawFile dir = Syxaw.getFile("//tag:/red");
		// Tagging through the tag's virtual directory makes the file appear in it; untag empties
		// it again.
		Util.tag(dir, Syxaw.getFile("//date.txt"));
		assertEquals(Arrays.asList("date.txt"), names("//tag:/red"));
		Util.untag(dir, Syxaw.getFile("//date.txt"));
		assertEquals(0, names("//tag:/red").size());
	}

	@Test
	public void metadataListsEachPropertyOnALine() {
		// A header line comes first, then one name:value property per line.
		List<String> lines = Arrays.asList(DessyApi.getMetadata(Syxaw.getFile("//mango.txt")).split("\n"));
		assertEquals("Metadata for file mango.txt", lines.get(0));
		assertTrue(lines.toString(), lines.containsAll(set("ext:txt", "name:mango", "text:mango")));
	}

	@Test
	public void newFileIsIndexedAndLiveQueryHearsOfIt() throws Exception {
		// Counted down only by the one-argument callback; the two-argument one is left empty.
		final CountDownLatch changed = new CountDownLatch(1);
		DessyApi.addLiveQuery("//any:/plum", new LiveQuerySupport() {
			public void queryResultsChanged(String query) {
				changed.countDown();
			}
			public void queryResultsChanged(String query, String[] names) {
			}
		});
		File f = write("plum.txt", "plum jam");
		// The change is reported explicitly, and indexing then runs in the background, hence the
		// waitFor.
		DessyApi.fileChanged(Syxaw.getFile(f.getAbsolutePath()));
		waitFor("//any:/plum", "plum.txt");
		assertTrue(changed.await(30, TimeUnit.SECONDS));
		// Small changes one after another are each indexed: the quiet period does not outgrow them.
		for (String word : new String[] {"pear", "fig", "lime"}) {
			SyxawFile g = Syxaw.getFile(write(word + ".txt", word).getAbsolutePath());
			DessyApi.fileChanged(g);
			waitFor("//any:/" + word, word + ".txt");
			// The file is deleted before fileRemoved is reported, so each word's file is gone
			// before the next one is written.
			assertTrue(new File(root, word + ".txt").delete());
			DessyApi.fileRemoved(g);
		}
		assertTrue(f.delete());
		DessyApi.fileRemoved(Syxaw.getFile(f.getAbsolutePath()));
		assertEquals(0, names("//any:/plum").size());
	}

	@Test
	public void startFailsWhenTheIndexClassCannotBeCreated() throws Exception {
		// A separate JVM, since the assertion is on a process's exit status.
		File other = Files.createTempDirectory("dessy-noindex").toFile();
		// The class named for the index does not exist, and the test expects the child to exit
		// with status 1.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dsyxaw.rootfolder=" + other,
				"-Dfc.dessy.index=fc.dessy.index.NoSuchIndex", "-Dfc.dessy.remote=none",
				"-Dsyxaw.syncd=false", "-Dfc.log.file=" + new File(other, "log"), DessyMain.class.getName())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			assertTrue("still running", p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(1, p.exitValue());
		} finally {
			// Runs even when an assertion fails, so a hung child never outlives the test.
			p.destroyForcibly();
		}
	}

	@Test
	public void syncReportsDoneOrFailedToItsMonitor() throws Exception {
		assertTrue(new File(root, "sub").mkdir());
		// Copy-on-write because the monitor is called from the sync thread while this thread reads
		// the size.
		final List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<String>();
		SyncMonitor mon = new SyncMonitor() {
			public void syncDone(String data) {
				heard.add("done " + data);
			}
			public void syncFailed(String error) {
				heard.add("failed " + error);
			}
			public void speedReport(long db, long dm, long ub, long um) {
			}
			public void stateChanged(String state) {
			}
		};
		// A directory without links has nothing to fetch; a query's file without a link fails.
		DessyApi.syncFiles(Syxaw.getFile("//sub"), mon);
		DessyApi.syncFiles(Syxaw.getFile("//any:/date"), mon);
		// on the sync thread, in turn
		for (int i = 0; i < 300 && heard.size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, heard.size());
		// Reports arrive in request order: first done for the directory sync, then the failure
		// naming date.txt.
		assertTrue(heard.get(0), heard.get(0).startsWith("done "));
		assertTrue(heard.get(1), heard.get(1).startsWith("failed ") && heard.get(1).contains("date.txt"));
	}
}
