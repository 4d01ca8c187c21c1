package fc.dessy.ui.nfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import jnfsd.nfs_fh;

import org.junit.BeforeClass;
import org.junit.Test;

/** NFS handles and command files on the file layer. */
public class SyxawAdapterTest {

	@BeforeClass
	public static void root() throws Exception {
		File root = new File(Files.createTempDirectory("nfsfl").toFile(), "root");
		new File(root, "docs").mkdirs();
		Files.write(new File(root, "docs/a.txt").toPath(), "hello".getBytes("UTF-8"));
		System.setProperty("syxaw.rootfolder", root.getPath());
	}

	@Test
	public void handlesFindTheirFilesAfterTheStoreIsReopened() throws Exception {
		UID uid = Syxaw.getFile("//docs/a.txt").getUid();
		nfs_fh fh = SyxawAdapter.UIDToNfsFh(uid);
		assertNotEquals(uid, SyxawAdapter.getRootUID());
		Syxaw.closeStore();

		UID back = SyxawAdapter.fhToUID(fh, -1);
		RandomAccessFile f = SyxawAdapter.RandomAccessFilePool.getFile(back, "r");
		assertEquals("hello", f.readLine());
		assertEquals(back, SyxawAdapter.fhToUID(SyxawAdapter.UIDToNfsSpecialFh(uid, 0), 0));
	}

	@Test
	public void commandFilesRunFileLayerCommands() {
		assertEquals("peer/docs/a.txt\n", run("link /docs/a.txt peer/docs/a.txt"));
		assertEquals("peer/docs/a.txt", Syxaw.getFile("//docs/a.txt").getLink());
		assertEquals("f a.txt 5\n", run("ls docs"));
		String b = Syxaw.getFile("//docs/b.txt").toString();
		assertEquals("Sync of " + b + " failed: " + b + " has no link\n", run("sync docs/b.txt"));
	}

	private static String run(String command) {
		SyxawAdapter.SyxawCommandContext cc = SyxawAdapter.newCommandContext(command);
		cc.exec();
		byte[] b = new byte[cc.getLength()];
		cc.read(b, 0, b.length);
		return new String(b);
	}
}
