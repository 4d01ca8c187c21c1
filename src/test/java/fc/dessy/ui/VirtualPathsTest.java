/*
 * Checks which paths VirtualDir treats as virtual, and how Util maps absolute paths and drops its
 * cached uid. The root holds two real directories, "docs" and "tag:", and the root path and log
 * file are set as system properties before any test runs. Names under "//" resolve against that
 * root.
 */
package fc.dessy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fc.dessy.api.VirtualDir;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Real and virtual paths of the file layer as VirtualDir and ui.Util read them. */
public class VirtualPathsTest {

	private static File root;

	@BeforeClass
	public static void settings() throws Exception {
		File dir = Files.createTempDirectory("vpaths").toFile();
		root = new File(dir, "root");
		new File(root, "docs").mkdirs();
		// A real directory whose name ends in a colon, so that it can be shown not to count as
		// virtual.
		new File(root, "tag:").mkdirs();
		System.setProperty("syxaw.rootfolder", root.getPath() + "/");
		System.setProperty("fc.log.file", new File(dir, "log").getPath());
	}

	@Test
	public void onlyMissingNamesAreVirtual() {
		// A colon-ended name with no directory on disk is ispv, and a name below one is isvv. The
		// existing "tag:", the names under it and the capitalised "Any:" are neither.
		assertTrue(VirtualDir.ispv(Syxaw.getFile("//any:")));
		assertTrue(VirtualDir.isvv(Syxaw.getFile("//any:/word")));
		assertTrue(VirtualDir.ispv(Syxaw.getFile("//docs/author:")));
		assertTrue(VirtualDir.ispv(Syxaw.getFile("//virtual:/author:")));
		assertFalse(VirtualDir.isvv(Syxaw.getFile("//virtual:/word")));
		assertFalse(VirtualDir.ispv(Syxaw.getFile("//docs")));
		assertFalse(VirtualDir.ispv(Syxaw.getFile("//tag:")));
		assertFalse(VirtualDir.isvv(Syxaw.getFile("//tag:/red")));
		assertFalse(VirtualDir.ispv(Syxaw.getFile("//Any:")));
	}

	@Test
	public void absolutePathsSwitchRootAndKeepTheirUid() {
		SyxawFile f = Util.absFile("/any:/word");
		assertEquals(root.getPath() + "/any:/word", f.toString());
		assertEquals(ServerConfig.ROOT_FOLDER, Util.absFile("/").toString());
		// The root prefix of f is swapped for "/mnt/d". A file outside the root has no such prefix
		// and gives null.
		assertEquals("/mnt/d/any:/word", Util.absPathSwitchRoot(f, "/mnt/d"));
		assertNull(Util.absPathSwitchRoot(Syxaw.getFile("/elsewhere/x"), "/mnt/d"));

		Util.lastEitherVirtualReadDir = Syxaw.getFile("//any:/word").getUid().toBase64();
		// The same file, reached through ServerConfig.ROOT_FOLDER, has the uid stored just above,
		// so clearing it must reset the cached value.
		Util.clearCache(Syxaw.getFile(ServerConfig.ROOT_FOLDER + "/" + "any:" + "/" + "word"));
		assertNull(Util.lastEitherVirtualReadDir);
	}
}
