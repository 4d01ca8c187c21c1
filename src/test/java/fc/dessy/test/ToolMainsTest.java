/*
 * Runs the tools' command-line mains and checks what they print. run takes one of two paths. If
 * the first argument is "exit", it starts a child JVM with this JVM's java home and classpath and
 * gathers the child's stdout. Otherwise it calls main reflectively in this JVM while System.out is
 * pointed at a buffer. Each test then checks whole lines, lines at fixed positions, or substrings
 * of that output.
 */
package fc.dessy.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fc.dessy.client.experiment.BloomFilterExperiment;
import fc.util.crypto.CryptoComms;
import fc.util.crypto.PkEncryption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The tools' mains, run as a user runs them, and what they print. */
public class ToolMainsTest {

	/** Main's lines: in a child if args start with "exit" (it calls System.exit), else here less Log's. */
	static List<String> run(Class<?> c, String... args) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The "exit" marker only picks the mode and is not passed on: subList(1, ...) drops it
		// from the child's arguments.
		boolean child = args.length > 0 && args[0].equals("exit");
		if (child) {
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), c.getName());
			pb.command().addAll(Arrays.asList(args).subList(1, args.length));
			// Stderr is discarded, so b holds stdout alone. waitFor then requires the child to
			// exit with status 0.
			Process p = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			p.getInputStream().transferTo(b);
			assertEquals(0, p.waitFor());
		} else {
			PrintStream out = System.out;
			// The stream autoflushes, so every println is in b before it is split below.
			System.setOut(new PrintStream(b, true));
			try {
				c.getMethod("main", String[].class).invoke(null, (Object) args);
			} finally {
				// System.out is restored in finally, so a main that throws does not leave later
				// tests printing into this buffer.
				System.setOut(out);
			}
		}
		List<String> l = new ArrayList<String>(Arrays.asList(b.toString().split("\n")));
		// Only in-process output is filtered. A line such as "12:34:56.789 INFO [main] x" matches:
		// twelve digits, colons or dots, a space, an upper-case word, a space and "[". A child's
		// lines are all kept.
		l.removeIf(s -> !child && s.matches("[0-9:.]{12} [A-Z]+ \\[.*"));
		return l;
	}

	@Test
	public void cryptoMainsDeliverTheMessagesDecrypted() throws Exception {
		assertEquals(Arrays.asList("Server said: Encryption enabled.", "Client reply: Confirmation received.",
				"Client messages: Application message 1.", "Application message 2.",
				"Server confirmation: Received messages."), run(CryptoComms.class, "manual"));
		// the secure server on port 2004 and a client of it
		List<String> l = run(CryptoComms.class);
		assertTrue(l.toString(), l.contains("Server received: Application Message"));
		assertTrue(l.toString(), l.contains("Application received: Server Message"));
		l = run(PkEncryption.class);
		assertTrue(l.toString(), l.get(3).endsWith(": Hello Bob."));
		assertTrue(l.toString(), l.get(5).endsWith(": Hello Alice."));
	}

	@Test
	public void bloomFilterExperimentFindsEveryStopwordAndDeletesThem() throws Exception {
		List<String> l = run(BloomFilterExperiment.class);
		String n = l.get(1).substring("STOPWORDS set: ".length()), all = "True " + n + "/" + n;
		assertEquals(l.toString(), Arrays.asList(all, all, "(Delete) False positives: 0/" + n), Arrays.asList(l.get(4), l.get(7), l.get(9)));
	}

	@Test
	public void mimeTypersNameTextPdfMailAndBinary() throws Exception {
		File d = Files.createTempDirectory("mime").toFile();
		Files.write(new File(d, "a.txt").toPath(), "plums and pears\n".getBytes());
		Files.write(new File(d, "b.pdf").toPath(), "%PDF-1.4\n".getBytes());
		// Zero and high bytes make this content unlike text, so it should be typed
		// application/octet-stream.
		Files.write(new File(d, "c.bin").toPath(), new byte[] {0, (byte) 0x9c, 1, (byte) 0xfe, 0, 7, (byte) 0x80, -1});
		Files.write(new File(d, "m.eml").toPath(), "a note\n".getBytes());
		assertEquals(Arrays.asList("text/plain", "application/pdf", "application/octet-stream"),
				run(MimeTyperTest.class, "exit", d + "/a.txt", d + "/b.pdf", d + "/c.bin"));
		// This tool gets the whole directory. It is checked by substring, so the order of lines
		// and extra lines such as the one for c.bin do not matter.
		String l = run(JMimeMagicTest.class, "exit", d.toString()).toString();
		for (String t : new String[] {"a.txt is of type text/plain", "b.pdf is of type application/pdf", "m.eml is of type text/x-mail"}) {
			assertTrue(l, l.contains(d + "/" + t));
		}
	}
}
