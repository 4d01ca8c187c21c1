/*
 * Starts DessyMain in this JVM with the secure remote API, root polling and the Bloom index on,
 * and checks listings, query directories, metadata, tagging, timestamps, the Bloom filter and
 * SmartClient through one SecureComms connection. startDaemon is shared with PlainRemoteTest,
 * which passes another remote mode. It sets the system properties, writes the files, calls main,
 * then polls until the index answers. root is static state that write and the listings rely on, so
 * startDaemon must run before anything else. The tests share one daemon, so tags added by one test
 * stay for the rest.
 */
package fc.dessy.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fc.dessy.DessyMain;
import fc.syxaw.fs.Syxaw;
import fc.util.Pair;
import fc.util.midp.ds.bloom.CountingBloomFilter;
import fc.util.midp.ds.bloom.Key;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemon as DessyMain starts it (secure remote API, Bloom filter, root polling), driven
 * through SecureComms and SmartClient.
 */
public class RemoteApiTest {
	/**
	 * Set by startDaemon; write resolves names against it, so it must be set before write is
	 * called.
	 */
	static File root;
	static SecureComms comms = new SecureComms();

	/** Writes the files, starts DessyMain with remote and waits until "report" finds both. */
	static void startDaemon(String remote, DessyComms c) throws Exception {
		File dir = Files.createTempDirectory("remote").toFile();
		root = new File(dir, "root");
		// These properties must be set before DessyMain.main runs for the daemon to use them.
		System.setProperty("syxaw.rootfolder", root.getPath());
		System.setProperty("fc.log.file", new File(dir, "log").getPath());
		System.setProperty("fc.log.level", "ERROR");
		System.setProperty("fc.dessy.remote", remote);
		System.setProperty("fc.dessy.pollroot", "true");
		System.setProperty("fc.dessy.index.bloom", "true");
		write("a.txt", "The quarterly report about apples.");
		write("docs/b c.txt", "Another report, on pears.");
		// Copies the five .smart files from the test resources into f/ of the root; the coral
		// query below waits until they are indexed.
		for (int i = 1; i <= 5; i++) {
			File f = new File("src/test/resources/smart/f/" + i + ".smart");
			write("f/" + i + ".smart", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		}
		DessyMain.main(new String[0]);
		c.setAddress("localhost");
		c.setPort("8889");
		// One 60 s deadline covers both the connect wait and the indexing wait.
		long end = System.currentTimeMillis() + 60000;
		// The API thread may not listen yet when main returns.
		while (!c.connect()) {
			assertTrue("no server", System.currentTimeMillis() < end);
			Thread.sleep(300);
		}
		// report occurs in both a.txt and b c.txt, so a count of 2 means both are indexed.
		while (c.readdir("//any:/report").getFirst() < 2 || c.readdir("//any:/coral").getFirst() < 1) {
			assertTrue("indexing timed out", System.currentTimeMillis() < end);
			Thread.sleep(300);
		}
	}

	static void write(String name, String text) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Resolves the path through Syxaw in this JVM and base64-encodes its uid, which is the form
	 * the listings carry.
	 */
	static String uid(String path) {
		return Syxaw.getFile(path).getUid().toBase64();
	}

	@BeforeClass
	public static void start() throws Exception {
		startDaemon("secure", comms);
	}

	@Test
	public void readdirAndMetadata() throws Exception {
		Pair<Integer, String> p = comms.readdir("//");
		// Each entry takes two lines, name then uid, so the count must be half the number of
		// lines.
		assertEquals(p.getSecond().split("\n").length / 2, p.getFirst().intValue());
		assertTrue(p.getSecond(), p.getSecond().contains("fa.txt\n" + uid("//a.txt") + "\n"));
		assertTrue(p.getSecond(), p.getSecond().contains("ddocs\n" + uid("//docs") + "\n"));
		// Query results carry their root-relative path; virtual dirs are dirs.
		p = comms.readdir("//any:/report/");
		// sorted makes the comparison independent of the order of the results.
		assertEquals("f/a.txt\n" + uid("//a.txt") + "\nf/docs/b c.txt\n" + uid("//docs/b c.txt") + "\n",
				sorted(p.getSecond()));
		// The context is the path of the last readdir.
		assertEquals("//any:/report/", comms.getContext());
		p = comms.readdir("//text:");
		// b c.txt mentions pears, so //text: should list a pear value directory.
		assertTrue(p.getSecond(), p.getSecond().contains("d/text:/pear\n"));
		// A bare name resolves against the last listing, a root-relative one against the root.
		comms.readdir("//docs");
		// The bare name b c.txt is resolved against //docs, the listing just made.
		comms.send("readMetadata /b c.txt");
		String md = comms.receive();
		assertTrue(md, md.startsWith("Metadata for file b c.txt\n") && md.contains("\ntext:\n"));
		assertTrue(md, md.contains("\npear\n"));
		// a.txt is not in //docs, so it resolves against the root; its metadata should hold a term
		// beginning with appl from its text.
		comms.send("readMetadata /a.txt");
		assertTrue(comms.receive().contains("\nappl"));
	}

	@Test
	public void tagFileThenTagDir() throws Exception {
		// A key:value tag is listed under //author:/value, and a bare tag under //tag:/; tagging a
		// file that does not exist returns false.
		assertTrue(comms.tagFile("//docs/b c.txt", "author:smith"));
		assertEquals("f/docs/b c.txt\n" + uid("//docs/b c.txt") + "\n", comms.readdir("//author:/smith").getSecond());
		assertTrue(comms.tagFile("//a.txt", "urgent"));
		assertEquals(1, comms.readdir("//tag:/urgent").getFirst().intValue());
		assertFalse(comms.tagFile("//missing.txt", "author:smith"));
	}

	@Test
	public void timeStampOfTheLastChange() throws Exception {
		// Taken before the tag, so the change timestamp must fall between this and the current
		// time; 11 is the length of "Timestamp: ".
		long before = System.currentTimeMillis();
		assertTrue(comms.tagFile("//a.txt", "fresh"));
		comms.send("getTimeStamp");
		String t = comms.receive();
		assertTrue(t, t.startsWith("Timestamp: "));
		long stamp = Long.parseLong(t.substring(11));
		assertTrue(t, stamp >= before && stamp <= System.currentTimeMillis());
	}

	@Test
	public void bloomFilter() throws Exception {
		// The reply is binary, so it is read with receiveBytes and loaded through readFields.
		comms.send("getBloomFilter");
		CountingBloomFilter f = new CountingBloomFilter();
		f.readFields(new DataInputStream(new ByteArrayInputStream(comms.receiveBytes())));
		assertTrue(f.membershipTest(new Key("report".getBytes())));
		// report is indexed and zebra is in no file, so the test expects true and false.
		assertFalse(f.membershipTest(new Key("zebra".getBytes())));
	}

	@Test
	public void smartClient() throws Exception {
		String[] args = {"localhost", "8889", "src/test/resources/smart"};
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			SmartClient c = new SmartClient(args);
			c.runExperiment(args);
			// c.t is a thread SmartClient leaves running; it is joined for up to 10 s so its
			// output is captured before System.out is restored.
			Thread relevance = c.t;
			relevance.join(10000);
		} finally {
			System.setOut(out);
		}
		String lines = b.toString();
		// Query 1 finds its three relevant documents, query 2 its two; the last cutoff reaches recall 1.
		assertTrue(lines, lines.contains("1 3 1.0 0.3333333333333333\n1 3 1.0 0.6666666666666666\n1 3 1.0 1.0\n"));
		assertTrue(lines, lines.contains("2 2 1.0 0.5\n2 2 1.0 1.0\n"));
		// Without its arguments it prints its usage and stops.
		System.setOut(new PrintStream(b = new ByteArrayOutputStream(), true));
		try {
			SmartClient.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(b.toString(), b.toString().startsWith("Usage: "));
	}

	/** The entries of a listing, sorted by name. */
	static String sorted(String list) {
		String[] l = list.split("\n");
		java.util.TreeMap<String, String> m = new java.util.TreeMap<String, String>();
		// Lines pair up as name then uid, and an odd trailing line is dropped by i + 1 < l.length;
		// the TreeMap orders entries by name, and a duplicate name keeps its last uid.
		for (int i = 0; i + 1 < l.length; i += 2) {
			m.put(l[i], l[i + 1]);
		}
		StringBuffer b = new StringBuffer();
		for (java.util.Map.Entry<String, String> e : m.entrySet()) {
			b.append(e.getKey()).append('\n').append(e.getValue()).append('\n');
		}
		return b.toString();
	}
}
