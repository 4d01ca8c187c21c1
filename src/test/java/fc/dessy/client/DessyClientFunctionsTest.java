/*
 * Builds one DessyClientFunctions with a monitor that puts each report, prefixed with its kind, on
 * a shared queue. It initializes that instance over a temporary root and waits for the index
 * before any test runs. The tests then drive the local and remote SearchLocation browsers and the
 * connection db, and read the queue to see what the sync worker reported.
 */
package fc.dessy.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fc.dessy.Translations;
import fc.dessy.api.DessyApi;
import fc.dessy.client.location.LocalLocation;
import fc.dessy.client.location.LocationSkeleton;
import fc.dessy.client.location.SearchLocation;
import fc.syxaw.fs.Syxaw;
import fc.util.dessy.SyncMonitor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client functions over the local instance they start in this process: browsing, syncs
 * through the SyncWorker, the connection db; and the same instance's remote API (plain, port 8889)
 * as an endpoint, searched and its metadata read.
 */
public class DessyClientFunctionsTest {
	static DessyClientFunctions dcf;
	/**
	 * A blocking queue so that tests can wait for a report with poll's timeout; tests clear it
	 * before the actions whose reports they check.
	 */
	static final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("dcf").toFile();
		File root = new File(dir, "root");
		new File(root, "docs").mkdirs();
		Files.write(new File(root, "docs/apple.txt").toPath(), "apple pie recipe".getBytes());
		Files.write(new File(root, "plum.txt").toPath(), "plum jam".getBytes());
		System.setProperty("syxaw.rootfolder", root.getPath());
		System.setProperty("fc.log.file", new File(dir, "log").getPath());
		// "plain" starts the remote API that remoteSearchAndMetadataThroughTheServer connects to
		// on localhost.
		System.setProperty("fc.dessy.remote", "plain");
		System.setProperty("syxaw.syncd", "false");
		dcf = new DessyClientFunctions("test", new SyncMonitor() {
			public void syncDone(String s) {
				heard.add("done " + s);
			}
			public void syncFailed(String s) {
				heard.add("failed " + s);
			}
			public void stateChanged(String s) {
				heard.add("state " + s);
			}
			public void speedReport(long a, long b, long c, long d) {
			}
		});
		dcf.initialize();
		// poll does not wait, so initialize must have reported its start before returning.
		assertEquals("done " + Translations.DINIT, heard.poll());
		// Waits up to 30 seconds for plum.txt to be indexed.
		for (int i = 0; i < 300 && DessyApi.readdirSyxaw(Syxaw.getFile("//any:/plum")).isEmpty(); i++) {
			Thread.sleep(100);
		}
	}

	static ArrayList<String> words(String... w) {
		return new ArrayList<String>(Arrays.asList(w));
	}

	@Test
	public void browsingMovesTheSelectionWithinTheListing() {
		SearchLocation local = DessyClientFunctions.getLocalBrowser();
		local.initialize("");
		// The root lists directories and files separately: docs in one list, plum.txt in the
		// other.
		assertEquals(Arrays.asList("docs"), local.getDirs());
		assertEquals(Arrays.asList("plum.txt"), local.getFiles());
		// The selection starts on the first entry, docs, so there is no previous entry, and one
		// step forward reaches plum.txt, the last.
		assertFalse(local.previousFile());
		assertTrue(local.nextFile());
		assertEquals("plum.txt", local.selectedFile());
		assertFalse(local.nextFile());
		// Index 0 is the docs directory, so this enters it instead of selecting a file.
		local.setSelectedIndex(0);
		assertTrue(local.browseDirOrSelectFile());
		assertEquals(Arrays.asList("apple.txt"), local.getFiles());
		local.browseUpBlocking();
		assertEquals(Arrays.asList("docs"), local.getDirs());
	}

	@Test
	public void syncsRunOnTheWorkerAndReportToTheListener() throws Exception {
		SearchLocation local = DessyClientFunctions.getLocalBrowser();
		local.initialize("");
		// Cleared so that reports from setup or from other tests are not read here.
		heard.clear();
		// The root has no link: nothing below it to bring, done.
		local.syncAll();
		String done = heard.poll(30, TimeUnit.SECONDS);
		assertTrue(done, done.startsWith("done " + Syxaw.getFile("//") + " synchronized in "));
		// A file with no link, and no endpoint connected to give it one, fails.
		local.setSelectedIndex(1);
		local.syncFiles();
		String failed = heard.poll(30, TimeUnit.SECONDS);
		assertTrue(failed, failed.startsWith("failed "));
		// A location with no listing yet browses up to nothing, and has nothing to sync.
		LocalLocation empty = new LocalLocation();
		// Shares the first location's listener so that its reports land on the same queue.
		empty.setListener(((LocationSkeleton) local).listener);
		empty.browseUpBlocking();
		empty.syncAll();
		assertEquals("failed Nothing to synchronize.", heard.poll(30, TimeUnit.SECONDS));
		empty.syncFiles();
		assertEquals("failed Nothing to synchronize.", heard.poll(30, TimeUnit.SECONDS));
	}

	@Test
	public void connectionDbKeepsEndpointsOnce() {
		dcf.cdb.saveEndpoint("alpha");
		dcf.cdb.saveEndpoint("beta:8899");
		// The second save of alpha adds nothing, and the order of first saves is kept.
		dcf.cdb.saveEndpoint("alpha");
		assertEquals(Arrays.asList("alpha", "beta:8899"), Arrays.asList(dcf.cdb.getEndpoints()));
	}

	@Test
	public void remoteSearchAndMetadataThroughTheServer() throws Exception {
		// A null endpoint fails here, before any connection; at the end of this test it succeeds
		// once localhost has been used.
		assertFalse(DessyClientFunctions.newConnection(null));
		heard.clear();
		assertTrue(DessyClientFunctions.newConnection("localhost"));
		// Connecting reports the finished search to the monitor as a state change.
		assertTrue(heard.contains("state searchdone localhost"));
		SearchLocation remote = DessyClientFunctions.getRemoteBrowser();
		assertEquals(remote, DessyClientFunctions.getRemoteBrowser("localhost"));
		// The new remote browser is the last entry of tabsById.
		assertEquals(remote, DessyClientFunctions.tabsById.get(DessyClientFunctions.tabsById.size() - 1));
		assertEquals("/docs", remote.getName(remote.getDirs().get(0)));

		// A remote search for apple returns the one matching file, listed by its path from the
		// root and carrying its name: metadata.
		dcf.doRemoteSearch("localhost", "any:/apple", words("apple"));
		assertEquals(1, remote.getFiles().size());
		String entry = remote.getFiles().get(0);
		assertEquals("/docs/apple.txt", remote.getName(entry));
		assertEquals("apple", remote.getMd(entry).get("name:"));

		remote.disconnect();
		assertTrue(DessyClientFunctions.newConnection(null));
		assertEquals("localhost", DessyClientFunctions.getRemoteBrowser().getTitle());
	}
}
