package fc.syxaw.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fc.syxaw.api.SynchronizationException;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sync of the local root (this JVM) from a SynchronizationServer on another root (a child JVM),
 * and over HTTP for web-gateway links.
 */
public class SyncTest {

	private static File dir, local, remote;
	private static int port;
	private static Process server;

	/** The other instance: a sync server on its root. */
	public static void main(String[] args) {
		new SynchronizationServer(Syxaw.getLockManager()).run();
	}

	@BeforeClass
	public static void roots() throws Exception {
		dir = Files.createTempDirectory("sync").toFile();
		local = new File(dir, "local");
		remote = new File(dir, "remote");
		local.mkdirs();
		new File(remote, "d/e").mkdirs();
		write(remote, "a.txt", "alpha");
		write(remote, "d/b.txt", "beta");
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("syxaw.rootfolder", local.getPath());
		startServer();
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	private static void startServer() throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dsyxaw.rootfolder=" + remote,
				"-Dsyxaw.syncport=" + port, SyncTest.class.getName());
		pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "server.log")));
		server = pb.start();
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end)
					throw e;
			}
		}
	}

	private static void write(File root, String name, String text) throws IOException {
		Files.write(new File(root, name).toPath(), text.getBytes("UTF-8"));
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(local, name).toPath()), "UTF-8");
	}

	@Test(timeout = 90000)
	public void rootLinkBringsTheTreeAndUidLinksOutliveARestart() throws Exception {
		SyxawFile root = Syxaw.getFile("//");
		root.setLink("127.0.0.1:" + port + "/", Integer.valueOf(-1), null, null, true, true);
		Config.SYNC_DEPENDENT = false;
		root.sync(true, true);
		assertTrue(new File(local, "d/e").isDirectory());
		assertFalse(new File(local, "a.txt").exists());

		Config.SYNC_DEPENDENT = true;
		root.sync();
		assertEquals("alpha", read("a.txt"));
		assertEquals("beta", read("d/b.txt"));
		SyxawFile b = Syxaw.getFile("//d/b.txt");
		assertTrue(b.getLink().startsWith("127.0.0.1:" + port + "/@"));

		server.destroy();
		server.waitFor();
		write(remote, "d/b.txt", "beta 2");
		startServer();
		b.sync();
		assertEquals("beta 2", read("d/b.txt"));
		SyxawFile copy = Syxaw.getFile("//copy.txt");
		copy.setLink(Syxaw.getFile("//d").getLink() + "/b.txt", Integer.valueOf(-1), null, null, true, true);
		copy.sync();
		assertEquals("beta 2", read("copy.txt"));
		assertTrue(Log.getStat("sync", 1).toString().contains("b.txt <- " + b.getLink() + ": 1 files, 6 bytes, "));
	}

	@Test(timeout = 90000)
	public void webGatewayLinksComeOverHttpAndRefusalsFail() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			byte[] b = "web text".getBytes("UTF-8");
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/page") ? 200 : 404, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		try {
			String gw = "simple-test.www-gw.example/0a1b2c?http://127.0.0.1:" + http.getAddress().getPort();
			SyxawFile page = Syxaw.getFile("//page.html");
			page.setLink(gw + "/page", Integer.valueOf(-1), null, null, true, true);
			page.sync();
			assertEquals("web text", read("page.html"));

			assertSyncFails("//gone.html", gw + "/gone");
			assertSyncFails("//keys", "127.0.0.1:" + port + "/.syxaw/fs/sdbm.log");
			assertSyncFails("//outside", "127.0.0.1:" + port + "/../local/page.html");
			assertSyncFails("//unlinked.txt", null);
		} finally {
			http.stop(0);
		}
	}

	private static void assertSyncFails(String path, String link) throws IOException {
		SyxawFile f = Syxaw.getFile(path);
		if (link != null)
			f.setLink(link, Integer.valueOf(-1), null, null, true, true);
		try {
			f.sync();
			fail("synced " + f + " from " + link);
		} catch (SynchronizationException e) {
			assertFalse(f.exists());
		}
	}
}
