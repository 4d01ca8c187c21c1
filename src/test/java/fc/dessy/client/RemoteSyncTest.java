/*
 * Runs a second daemon, B, as a child JVM on its own root, then makes this JVM a client with its
 * remote API and sync daemon off and connects it to B. Tests pick entries in B's query directories
 * through the RemoteLocation from getRemoteBrowser and check that the files reach the local root
 * and its index. Sync outcomes arrive as strings on the heard queue, filled by the SyncMonitor.
 * experiment runs each experiment class in a further JVM whose HTTP proxy points at the local
 * GoogleServer. In setup, B's ports must accept connections before the client connects, and the
 * client properties must be set before DessyClientFunctions is created.
 */
package fc.dessy.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fc.dessy.Translations;
import fc.dessy.api.DessyApi;
import fc.dessy.client.location.RemoteLocation;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.dessy.SyncMonitor;

import google.GoogleServer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sync from daemon B (a child JVM on its own root: remote API on 8889, sync server on 8891) into
 * the local instance of this JVM, which serves neither; and the sync experiments, each a child
 * JVM with a root of its own, against B and the Google stand-in.
 */
public class RemoteSyncTest {

	static File dir, local, remote;
	static Process daemon;
	static GoogleServer google;
	static int googlePort;
	static RemoteLocation tab;
	/**
	 * Filled by the monitor; next takes from it with a timeout, so a missing report fails the test
	 * instead of hanging.
	 */
	static final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("remotesync").toFile();
		local = new File(dir, "local");
		remote = new File(dir, "remote");
		local.mkdirs();
		write(remote, "docs/quokka.txt", "the quokka of Rottnest");
		write(remote, "docs/deep/wombat.txt", "a wombat digs");
		write(remote, "wombats.txt", "wombat and quokka");
		write(remote, "gone.txt", "soon gone");
		// Served by the local GoogleServer from a folder named for the host; the internet
		// experiment looks for it.
		write(dir, "web/www.example.org/numbat.html", "<title>Numbat</title>the numbat of Dryandra");
		google = new GoogleServer(new File(dir, "web"));
		googlePort = google.start(0);
		// Uses the same java binary and classpath as this JVM; output goes to b.out, so no reader
		// is needed for the child's pipe.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dsyxaw.rootfolder=" + remote,
				"-Dfc.log.file=" + new File(dir, "b.log"), "fc.dessy.DessyMain");
		daemon = pb.redirectErrorStream(true).redirectOutput(new File(dir, "b.out")).start();
		// Waits up to 60 s for each port to accept a connection; the socket closes at once, and on
		// timeout the last IOException is thrown.
		for (int port : new int[] {8889, 8891}) {
			for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException e) {
					if (System.currentTimeMillis() > end)
						throw e;
				}
			}
		}
		System.setProperty("syxaw.rootfolder", local.getPath());
		System.setProperty("fc.log.file", new File(dir, "a.log").getPath());
		// Remote off and syncd false make this instance only a client, while B serves both ports.
		System.setProperty("fc.dessy.remote", "off");
		System.setProperty("syxaw.syncd", "false");
		new DessyClientFunctions("test", new SyncMonitor() {
			public void syncDone(String s) {
				heard.add("done " + s);
			}

			public void syncFailed(String s) {
				heard.add("failed " + s);
			}

			public void stateChanged(String s) {
			}

			public void speedReport(long a, long b, long c, long d) {
			}
		}).initialize();
		// poll does not wait, so initialize and newConnection must have reported before they
		// return.
		assertEquals("done " + Translations.DINIT, heard.poll());
		assertTrue(DessyClientFunctions.newConnection("localhost"));
		assertEquals("done " + Translations.DCONNECT, heard.poll());
		tab = (RemoteLocation) DessyClientFunctions.getRemoteBrowser();
		// until B has indexed its files
		for (int i = 0; i < 300 && tab.dessySearch("//any:/wombat") < 2; i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stop() {
		daemon.destroy();
		google.stop();
	}

	static void write(File root, String name, String text) throws IOException {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File root, String name) throws IOException {
		return new String(Files.readAllBytes(new File(root, name).toPath()), "UTF-8");
	}

	static String next() throws InterruptedException {
		// Waits up to 30 s; a string in place of null keeps the assertion message readable.
		String m = heard.poll(30, TimeUnit.SECONDS);
		return m == null ? "nothing heard" : m;
	}

	@Test(timeout = 60000)
	public void aSelectedRemoteResultIsSyncedAndIndexed() throws Exception {
		// quokka matches docs/quokka.txt and wombats.txt on B; synchronize takes the path from B's
		// root.
		assertEquals(2, tab.dessySearch("//any:/quokka"));
		tab.synchronize("/docs/quokka.txt");
		String m = next();
		assertTrue(m, m.startsWith("done "));
		assertEquals("the quokka of Rottnest", read(local, "docs/quokka.txt"));
		List<String> names = new ArrayList<String>();
		// After the sync, the local index must pick up the file; rottnest occurs only in its text.
		for (int i = 0; i < 200 && names.isEmpty(); i++, Thread.sleep(100)) {
			for (SyxawFile f : DessyApi.readdirSyxaw(Syxaw.getFile("//any:/rottnest"))) {
				names.add(f.getName());
			}
		}
		assertEquals("[quokka.txt]", names.toString());
	}

	@Test(timeout = 60000)
	public void syncAllOfARemoteQueryDirSyncsEveryListedFile() throws Exception {
		assertEquals(2, tab.dessySearch("//any:/wombat"));
		// syncAll syncs every entry of the current query directory, here both wombat files.
		tab.syncAll();
		String m = next();
		assertTrue(m, m.startsWith("done "));
		assertEquals("a wombat digs", read(local, "docs/deep/wombat.txt"));
		assertEquals("wombat and quokka", read(local, "wombats.txt"));
	}

	@Test(timeout = 60000)
	public void aMissingRemoteFileFails() throws Exception {
		// Lists B's root so gone.txt is known to the tab, then deletes it on B so the sync reports
		// No such object.
		tab.dessySearch("//");
		new File(remote, "gone.txt").delete();
		tab.synchronize("/gone.txt");
		String m = next();
		assertTrue(m, m.startsWith("failed ") && m.contains("No such object"));
	}

	/** Runs the experiment in a JVM of its own, on a new root whose last endpoint is B; its log. */
	static String experiment(String name, String... props) throws Exception {
		File root = new File(dir, name);
		// Writes the endpoint database into the new root so the child finds localhost, that is B,
		// as its last connected endpoint.
		new DessyClientFunctions.ConnectionDb(new File(new File(new File(root, ServerConfig.SYSTEM_FOLDER),
				Translations.ConnectionDatabase), "endpoints")).setLastConnected("localhost");
		List<String> cmd = new ArrayList<String>();
		for (String s : new String[] {System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dsyxaw.rootfolder=" + root,
				"-Dfc.log.file=" + root + ".log", "-Dfc.dessy.remote=off", "-Dsyxaw.syncd=false",
				"-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + googlePort})
			cmd.add(s);
		for (String p : props)
			cmd.add(p);
		// The child runs in dir, so its relative paths resolve there, which is why syxaw/sync-j is
		// checked under dir.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		Process p = pb.redirectOutput(new File(root + ".out")).start();
		// Fails after 90 s or on a nonzero exit, and also when the log shows an uncaught thread
		// exception.
		assertTrue(name + " ran out of time", p.waitFor(90, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		String log = new String(Files.readAllBytes(new File(root + ".log").toPath()), "UTF-8");
		assertFalse(log, log.contains("Exception in thread"));
		return log;
	}

	@Test(timeout = 100000)
	public void internetExperimentSyncsTheResultsOfItsQueries() throws Exception {
		String log = experiment("ivr-google", "-Dfc.dessy.experiment.mode=false",
				"-Dfc.dessy.experiment.InternetQueries=numbat;dryandra",
				"fc.dessy.client.experiment.InternetVsRemoteSyncExperiment");
		assertTrue(log, log.contains(Translations.gFinish));
		// The page is stored under the host and path joined with a dash.
		assertTrue(read(new File(dir, "ivr-google"), "www.example.org-numbat.html").contains("Dryandra"));
	}

	@Test(timeout = 100000)
	public void remoteExperimentSyncsTheRemoteTab() throws Exception {
		String log = experiment("ivr-remote", "-Dfc.dessy.experiment.mode=true",
				"fc.dessy.client.experiment.InternetVsRemoteSyncExperiment");
		assertTrue(log, log.contains(Translations.rFinish));
		assertEquals("a wombat digs", read(new File(dir, "ivr-remote"), "docs/deep/wombat.txt"));
		assertTrue(new File(dir, "syxaw/sync-j").isDirectory());
	}

	@Test(timeout = 100000)
	public void syncExperimentWalksBsTreeAndLogsTheSyncStats() throws Exception {
		File root = new File(dir, "sync");
		String log = experiment("sync", "fc.dessy.client.experiment.SyncExperiment");
		// The log line names the local target path and localhost as the source.
		assertTrue(log, log.contains("sync " + new File(root, "docs/deep/wombat.txt") + " <- localhost/@"));
		assertEquals("wombat and quokka", read(root, "wombats.txt"));
	}
}
