/*
 * Starts the daemon once with fc.dessy.fuse set to a temporary mount point, and skips the class
 * when /dev/fuse is absent. It then waits until the mount shows in /proc/mounts and the
 * "any:/zebra" query lists both files that contain "zebra". One test works through the kernel with
 * java.nio.file calls and unmounts at its end. The other drives a DeFuse object directly by path
 * and handle, so it does not need the mount. unmount runs fusermount -u afterwards only if the
 * view is still mounted.
 */
package fc.dessy.ui.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fc.dessy.DessyMain;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemon mounts its FUSE view when fc.dessy.fuse names a directory (DessyMain ->
 * PlatformSpecificFeatures.fuseMountAsync -> DeFuse over the fuse stand-in); the view is then used
 * through the kernel like any file system and unmounted with fusermount -u.
 */
public class FuseMountTest {

	private static Path root, mnt;

	@BeforeClass
	public static void startDaemon() throws Exception {
		// An assumption failing in @BeforeClass skips every test in the class instead of failing
		// them.
		Assume.assumeTrue("needs /dev/fuse", new File("/dev/fuse").exists());
		Path dir = Files.createTempDirectory("fusemount");
		root = Files.createDirectories(dir.resolve("root"));
		mnt = Files.createDirectories(dir.resolve("mnt"));
		Files.write(root.resolve("a.txt"), "the zebra grazes\n".getBytes());
		Files.createDirectories(root.resolve("sub"));
		Files.write(root.resolve("sub/c.txt"), "zebra two\n".getBytes());
		System.setProperty("syxaw.rootfolder", root.toString());
		System.setProperty("fc.log.file", dir.resolve("log").toString());
		System.setProperty("fc.dessy.fuse", mnt.toString());
		// No remote peer and no sync daemon, so the view shows only the local root.
		System.setProperty("fc.dessy.remote", "none");
		System.setProperty("syxaw.syncd", "false");
		DessyMain.main(new String[0]);
		// This polls at most 600 times, 100 ms apart, so for about 60 s. A timeout ends the loop
		// without an error, and the tests' assertions then fail.
		for (int i = 0; i < 600 && !(mounted() && list("any:/zebra").size() == 2); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void unmount() throws Exception {
		if (mnt != null && mounted()) new ProcessBuilder("fusermount", "-u", mnt.toString()).start().waitFor();
	}

	private static boolean mounted() throws Exception {
		// A mount line holds " <mount point> <type>", so this matches a type of fuse or any type
		// that begins with "fuse".
		return new String(Files.readAllBytes(Paths.get("/proc/mounts"))).contains(" " + mnt + " fuse");
	}

	private static TreeSet<String> list(String path) throws Exception {
		try (Stream<Path> s = Files.list(mnt.resolve(path))) {
			return s.map(p -> p.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
		} catch (NoSuchFileException e) {
			return new TreeSet<String>();
		}
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(mnt.resolve(path)), StandardCharsets.UTF_8);
	}

	@Test
	public void eachOpenReadsItsOwnFile() throws Exception {
		DeFuse fs = new DeFuse(mnt.toString());
		// Two opens of one file: the first still reads after the second is released
		long h = fs.open("/a.txt", 0);
		// A second handle on the same file is opened and released at once. Reading through h must
		// still work afterwards.
		fs.release("/a.txt", fs.open("/a.txt", 0), 0);
		ByteBuffer b = ByteBuffer.allocate(9);
		fs.read("/a.txt", h, b, 0);
		assertEquals("the zebra", new String(b.array()));
		// Two metadata files read in turn: each read goes on in its own file
		String a = "/any:/zebra/metadata:a.txt", c = "/any:/zebra/metadata:c.txt";
		long ha = fs.open(a, 0), hc = fs.open(c, 0);
		// Each handle first reads 13 bytes, "Metadata for ", reading the two files in turn.
		fs.read(a, ha, ByteBuffer.allocate(13), 0);
		fs.read(c, hc, ByteBuffer.allocate(13), 0);
		b = ByteBuffer.allocate(10);
		// Reading on from offset 13 through ha must give a.txt's next 10 bytes and not c.txt's:
		// "Metadata for file a.txt" continues with "file a.txt".
		fs.read(a, ha, b, 13);
		assertEquals("file a.txt", new String(b.array()));
	}

	@Test
	public void mountListReadTagUntagUnmount() throws Exception {
		assertTrue(mounted());
		assertTrue(list("").containsAll(List.of("a.txt", "sub", "sync-md:")));
		assertEquals(new TreeSet<String>(List.of("a.txt", "c.txt")), list("any:/zebra"));
		// An entry of a query directory is a symlink to the real file's path inside the mount.
		assertEquals(mnt.resolve("a.txt"), Files.readSymbolicLink(mnt.resolve("any:/zebra/a.txt")));
		assertEquals("the zebra grazes\n", read("any:/zebra/a.txt"));
		assertFalse(Files.exists(mnt.resolve("any:/zebra/b.txt")));
		assertFalse(Files.exists(mnt.resolve("b.txt")));
		// A metadata file reads the same each time it is read.
		for (int i = 0; i < 2; i++) {
			String md = read("any:/zebra/metadata:a.txt");
			assertTrue(md, md.startsWith("Metadata for file a.txt\n") && md.contains(" zebra\n"));
		}

		// Tag a.txt by an absolute and c.txt by a relative symlink, untag a.txt by unlinking it.
		Files.createSymbolicLink(mnt.resolve("tag:/red/a.txt"), mnt.resolve("a.txt"));
		// From mnt/tag:/red, "../../sub/c.txt" resolves to mnt/sub/c.txt, so a relative target
		// tags the same way as an absolute one.
		Files.createSymbolicLink(mnt.resolve("tag:/red/c.txt"), Paths.get("../../sub/c.txt"));
		assertEquals(new TreeSet<String>(List.of("a.txt", "c.txt")), list("tag:/red"));
		assertEquals("zebra two\n", read("tag:/red/c.txt"));
		Files.delete(mnt.resolve("tag:/red/a.txt"));
		assertEquals(new TreeSet<String>(List.of("c.txt")), list("tag:/red"));
		// Unlinking in a tag directory removes only the tag. The real file under root stays.
		assertTrue(Files.exists(root.resolve("a.txt")));
		try {
			// A symlink in a real directory must be refused, and nothing may appear in the backing
			// root.
			Files.createSymbolicLink(mnt.resolve("sub/x"), mnt.resolve("a.txt"));
			fail("symlink outside a virtual directory");
		} catch (FileSystemException e) {
			assertFalse(Files.exists(root.resolve("sub/x")));
		}

		assertEquals(0, new ProcessBuilder("fusermount", "-u", mnt.toString()).start().waitFor());
		assertFalse(mounted());
		// After the unmount, the mount point is back to its own empty directory.
		assertEquals(List.of(), List.of(mnt.toFile().list()));
	}
}
