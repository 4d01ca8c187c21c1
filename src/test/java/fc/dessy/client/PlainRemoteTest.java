/*
 * Starts one shared daemon with the plain remote API through RemoteApiTest.startDaemon, then
 * drives it four ways: through the static DessyComms connection, through DessyPythonCLI with
 * System.in and System.out redirected, through LiveQueryClient against a bare ServerSocket, and by
 * moving many files into the watched root at once. All tests share the daemon and its root, so
 * files written by one test, such as fresh.txt or the pebbles, stay visible to the others. waitFor
 * polls the captured output buffer because the CLI prints from its own thread.
 */
package fc.dessy.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fc.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The daemon with fc.dessy.remote=plain, through DessyComms and DessyPythonCLI. */
public class PlainRemoteTest {
	/**
	 * The one connection every test uses; startDaemon connects it, so tests call readdir without
	 * connecting first.
	 */
	static DessyComms comms = new DessyComms();

	@BeforeClass
	public static void start() throws Exception {
		RemoteApiTest.startDaemon("plain", comms);
	}

	@Test
	public void plainCommsAndBadCommand() throws Exception {
		// readdir returns the entry count and a listing of name and uid lines, the name prefixed
		// with f for a file; //docs holds only b c.txt, so the count is 1.
		Pair<Integer, String> p = comms.readdir("//docs");
		assertEquals(1, p.getFirst().intValue());
		assertEquals("fb c.txt\n" + RemoteApiTest.uid("//docs/b c.txt") + "\n", p.getSecond());
		// An unknown command must give an error reply without closing the socket; the readdir
		// below proves the session still works.
		comms.send("bogus 1");
		assertTrue(comms.receive().startsWith("Error: "));
		// The connection stays, and an empty listing comes as the empty reply.
		p = comms.readdir("//any:/zebra");
		// No file contains zebra, so the count is 0 and the listing is the empty string.
		assertEquals(0, p.getFirst().intValue());
		assertEquals("", p.getSecond());
	}

	@Test(timeout = 90000)
	public void pythonCliWithLiveQuery() throws Exception {
		// Bytes written to typed become the CLI's standard input, and all it prints lands in
		// printed; the originals are saved so the finally block can restore them for later tests.
		PipedOutputStream typed = new PipedOutputStream();
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new PipedInputStream(typed));
		System.setOut(new PrintStream(printed, true));
		try {
			// 8889 is the port startDaemon connected to.
			Thread cli = new Thread(new DessyPythonCLI(new String[] {"localhost", "8889"}));
			cli.start();
			typed.write("readdir report\n".getBytes());
			typed.flush();
			waitFor(printed, "readdir;report;f/", "f/docs/b c.txt\n");
			// Writing a new matching file should make the daemon push a change notice for the live
			// report query with no further command typed.
			RemoteApiTest.write("fresh.txt", "A fresh report.");
			waitFor(printed, "Results changed;report;", "f/fresh.txt\n");
			// Commands typed while a change notice comes each get their own reply.
			RemoteApiTest.write("fresh2.txt", "A second report.");
			// Types pairs of getTimeStamp while waiting for fresh2.txt, so replies and the change
			// notice interleave; it stops after at most 1000 rounds of 10 ms.
			for (int i = 0; i < 1000 && !printed.toString().contains("f/fresh2.txt"); i++) {
				typed.write("getTimeStamp\ngetTimeStamp\n".getBytes());
				typed.flush();
				Thread.sleep(10);
			}
			// Closing the pipe ends the CLI's input; join waits up to 5 s and does not fail if the
			// thread is still alive.
			typed.close();
			cli.join(5000);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		// Any line that looks like a timestamp reply must match the full pattern, so a reply
		// spliced together with a notice line fails here.
		for (String line : printed.toString().split("\n")) {
			if (line.startsWith("getTimeStamp;") || line.contains("Timestamp: "))
				assertTrue(printed.toString(), line.matches("getTimeStamp;Timestamp: -?\\d+"));
		}
		// The loop may end by its count before the notice arrives, so this waits again after the
		// streams are restored.
		waitFor(printed, "Results changed;report;", "f/fresh2.txt\n");
	}

	@Test(timeout = 10000)
	public void liveQueryClientStopsWhenItsConnectionCloses() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			LiveQueryClient c = new LiveQueryClient();
			c.setAddress("localhost");
			// The port set is one below the listening port, and connect is still expected to
			// succeed, after which the accept below takes the connection.
			c.setPort(String.valueOf(server.getLocalPort() - 1));
			assertTrue(c.connect());
			// Accepting and closing at once drops the client's socket; the loop then waits for
			// isConnected to turn false, and the 10 s timeout fails the test if it never does.
			server.accept().close();
			while (c.isConnected()) {
				Thread.sleep(50);
			}
		}
	}

	/** More files than the indexing queue holds, copied in at once, are queued by root polling and indexed. */
	@Test(timeout = 90000)
	public void manyFilesCopiedInAtOnceAreIndexed() throws Exception {
		// The files are written in a separate temp dir and then moved, so all 250 appear in the
		// root almost at once rather than one by one.
		File stage = Files.createTempDirectory("stage").toFile();
		for (int i = 0; i < 250; i++)
			Files.write(new File(stage, "pebble" + i + ".txt").toPath(), "a pebble".getBytes());
		for (File f : stage.listFiles())
			Files.move(f.toPath(), new File(RemoteApiTest.root, f.getName()).toPath());
		// Polls up to 600 times, 100 ms apart, until the prefix query pebbl counts all 250.
		for (int i = 0; i < 600 && comms.readdir("//any:/pebbl").getFirst() < 250; i++)
			Thread.sleep(100);
		assertEquals(250, comms.readdir("//any:/pebbl").getFirst().intValue());
	}

	/** Fails unless, within 30 s, part is printed after the start of a line starting with start. */
	static void waitFor(ByteArrayOutputStream printed, String start, String part) throws Exception {
		// Up to 300 checks; the sleep sits in the update clause, so it runs only after a failed
		// check. The search for part starts at the index of start, so if start is found at index
		// 40, an occurrence of part before 40 does not count.
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			String s = printed.toString();
			int at = s.indexOf(start);
			if (at >= 0 && s.indexOf(part, at) >= 0) {
				return;
			}
		}
		throw new AssertionError("no " + start + " followed by " + part + " in " + printed);
	}
}
