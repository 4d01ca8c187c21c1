package fc.dessy.index;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fc.dessy.DessyMain;
import fc.dessy.api.IndexKeeper;
import fc.dessy.client.DessyComms;

import org.freedesktop.Tracker1.TrackerStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A private session bus (dbus-daemon) and the Tracker stand-in on a folder; the programs run in
 * child JVMs, since dbus-java finds the session bus only through DBUS_SESSION_BUS_ADDRESS.
 */
public class TrackerDbusTest {

	private static File dir;
	private static File files;
	private static String address;
	private static final List<Process> started = new ArrayList<Process>();

	@BeforeClass
	public static void startBusAndStore() throws Exception {
		dir = Files.createTempDirectory("tracker").toFile();
		files = new File(dir, "files");
		new File(files, "sub").mkdirs();
		write("a.txt", "Notes on the vermind project.");
		write("sub/b.txt", "VERMIND, again");
		write("c.txt", "vermindless words");
		Process bus = start(new ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address",
				"--address=unix:path=" + new File(dir, "bus")), "bus");
		address = firstLines(bus, "bus", 1).get(0);
		Process store = java("store", TrackerStore.class.getName(), files.getPath());
		assertEquals("Tracker stand-in serving " + files.getPath() + " as org.freedesktop.Tracker1",
				firstLines(store, "store", 1).get(0));
	}

	@AfterClass
	public static void stop() {
		for (int i = started.size() - 1; i >= 0; i--) {
			started.get(i).destroy();
		}
	}

	private static void write(String name, String text) throws IOException {
		Files.write(new File(files, name).toPath(), text.getBytes("UTF-8"));
	}

	private static String url(String name) {
		return new File(files, name).toPath().toAbsolutePath().normalize().toUri().toString();
	}

	private static Process start(ProcessBuilder pb, String name) throws IOException {
		pb.redirectError(new File(dir, name + ".err"));
		if (address != null) {
			pb.environment().put("DBUS_SESSION_BUS_ADDRESS", address);
		}
		Process p = pb.start();
		started.add(p);
		return p;
	}

	private static Process java(String name, String... mainAndArgs) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(mainAndArgs));
		return start(new ProcessBuilder(cmd), name);
	}

	/** The first n lines the process prints, or fewer and its stderr if it ends before. */
	private static List<String> firstLines(Process p, String name, int n) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
		List<String> lines = new ArrayList<String>();
		String line;
		while (lines.size() < n && (line = r.readLine()) != null) {
			lines.add(line);
		}
		if (lines.size() < n) {
			lines.add(new String(Files.readAllBytes(new File(dir, name + ".err").toPath()), "UTF-8"));
		}
		return lines;
	}

	/** TrackerDbusClient's own main asks the stand-in for "vermind" and prints the rows. */
	@Test(timeout = 60000)
	public void clientPrintsMatchingFiles() throws Exception {
		Process client = java("client", TrackerDbusClient.class.getName());
		assertEquals(Arrays.asList("Results of \"vermind\"",
				"[[" + url("a.txt") + "], [" + url("sub/b.txt") + "]]"), firstLines(client, "client", 2));
	}

	/**
	 * The daemon with TrackerDbusIndex answers through IndexKeeper.getFiles; no file holds "nosuchword".
	 * Its remote API lists no property dirs.
	 */
	@Test(timeout = 120000)
	public void daemonAnswersThroughIndexKeeper() throws Exception {
		File root = new File(dir, "root");
		root.mkdirs();
		Process daemon = java("daemon", "-Dsyxaw.rootfolder=" + root, "-Dfc.dessy.remote=plain",
				"-Dfc.dessy.index=" + TrackerDbusIndex.class.getName(), "-Dfc.log.file=" + new File(dir, "daemon.log"),
				Daemon.class.getName(), "any:vermind", "any:nosuchword");
		assertEquals(Arrays.asList("[[" + url("a.txt") + "], [" + url("sub/b.txt") + "]]", "[]", "virtuals: "),
				firstLines(daemon, "daemon", 3));
	}

	/** Starts the daemon, then prints IndexKeeper.getFiles of each argument and its getVirtuals reply. */
	public static class Daemon {
		public static void main(String[] args) throws Exception {
			PrintStream out = System.out; // the daemon sends System.out to its log
			try {
				DessyMain.main(new String[0]);
				for (String q : args) {
					out.println(IndexKeeper.getFiles(q));
				}
				DessyComms c = new DessyComms();
				c.setAddress("localhost");
				c.setPort("8889");
				while (!c.connect()) {
					Thread.sleep(300);
				}
				c.send("getVirtuals");
				out.println(c.receive());
			} catch (Throwable t) {
				out.println(t);
			}
			out.flush();
			System.exit(0); // the bus connection would keep the JVM running
		}
	}
}
