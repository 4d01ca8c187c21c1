/*
 * Starts the daemon with syxaw.nfsd set over a temporary root that holds notes.txt and a directory
 * "many" of 45 empty files. It waits for the embedded portmapper and then retries building the
 * MOUNT and NFS clients until both connect. A MOUNT of "/" gives the root handle. The helpers
 * build NFS version 2 argument objects: path walks lookups down from that handle, and list pages
 * through READDIR by cookie. The tests cover listing, query directories, command files, tagging by
 * symlink, readdir paging and ordinary file operations.
 */
package fc.dessy.ui.nfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import fc.dessy.DessyMain;
import fc.syxaw.fs.Syxaw;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jnfsd.createargs;
import jnfsd.diropargs;
import jnfsd.diropres;
import jnfsd.dirpath;
import jnfsd.entry;
import jnfsd.filename;
import jnfsd.fhstatus;
import jnfsd.ftype;
import jnfsd.mountClient;
import jnfsd.nfs_fh;
import jnfsd.nfs_protClient;
import jnfsd.nfscookie;
import jnfsd.nfspath;
import jnfsd.nfsstat;
import jnfsd.nfstime;
import jnfsd.readargs;
import jnfsd.readdirargs;
import jnfsd.readdirres;
import jnfsd.renameargs;
import jnfsd.sattr;
import jnfsd.sattrargs;
import jnfsd.symlinkargs;
import jnfsd.writeargs;

import org.acplt.oncrpc.OncRpcProtocols;
import org.acplt.oncrpc.apps.jportmap.OncRpcEmbeddedPortmap;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemon with its NFS flag starts mainline (embedded portmapper, NFS and MOUNT servers); the
 * generated clients find them through the portmapper. Binds port 111: run inside `unshare -n`.
 */
public class NfsServerTest {

    static File root;
    static mountClient mount;
    static nfs_protClient nfs;
    static nfs_fh rootFh;

    @BeforeClass
    public static void startDaemon() throws Exception {
        root = Files.createTempDirectory("nfsroot").toFile();
        Files.write(new File(root, "notes.txt").toPath(), "quokka notes".getBytes());
        File many = new File(root, "many");
        many.mkdir();
        for (int i = 0; i < 45; i++)
            new File(many, "f" + i).createNewFile();
        System.setProperty("syxaw.rootfolder", root.getPath());
        System.setProperty("fc.log.file", new File(root.getParentFile(), root.getName() + ".log").getPath());
        System.setProperty("syxaw.nfsd", "true");
        System.setProperty("fc.dessy.remote", "none");
        System.setProperty("syxaw.syncd", "false");
        DessyMain.main(new String[0]);
        // A lookup sent before the portmapper listens waits out a 30 s timeout
        long end = System.currentTimeMillis() + 60000;
        // This polls every 200 ms for at most 60 s. A lookup sent before the portmapper listens
        // would otherwise stall.
        while (!OncRpcEmbeddedPortmap.isPortmapRunning() && System.currentTimeMillis() < end)
            Thread.sleep(200);
        // The loop ends once construction succeeds. The clients are rebuilt every 500 ms, and the
        // last exception is rethrown once i exceeds 60. MOUNT is reached over UDP and NFS over
        // TCP.
        for (int i = 0; mount == null; i++) {
            try {
                mount = new mountClient(InetAddress.getLoopbackAddress(), OncRpcProtocols.ONCRPC_UDP);
                nfs = new nfs_protClient(InetAddress.getLoopbackAddress(), OncRpcProtocols.ONCRPC_TCP);
            } catch (Exception x) {
                if (i > 60) throw x;
                Thread.sleep(500);
            }
        }
        fhstatus st = mount.MOUNTPROC_MNT_1(new dirpath("/"));
        // A status of 0 means the MOUNT worked, and the handle bytes are then wrapped as an
        // nfs_fh.
        assertEquals(0, st.fhs_status);
        rootFh = fh(st.fhs_fhandle.value);
    }

    static nfs_fh fh(byte[] b) {
        nfs_fh f = new nfs_fh();
        f.data = b;
        return f;
    }

    static diropargs where(nfs_fh dir, String name) {
        diropargs a = new diropargs();
        a.dir = dir;
        a.name = new filename(name);
        return a;
    }

    /** Attributes to set: none but size (-1 = leave). */
    static sattr sattr(int size) {
        sattr a = new sattr();
        a.mode = a.uid = a.gid = -1;
        a.size = size;
        a.atime = a.mtime = new nfstime();
        a.atime.seconds = a.atime.useconds = -1;
        return a;
    }

    static diropres lookup(nfs_fh dir, String name) throws Exception {
        return nfs.NFSPROC_LOOKUP_2(where(dir, name));
    }

    static nfs_fh path(String... names) throws Exception {
        nfs_fh f = rootFh;
        for (String n : names) {
            diropres r = lookup(f, n);
            // Each component must look up with NFS_OK, and the failure message names the component
            // that did not.
            assertEquals(n, nfsstat.NFS_OK, r.status);
            f = r.diropres.file;
        }
        return f;
    }

    /** All names of a dir, read in as many calls as the server's cookies take. */
    static List<String> list(nfs_fh dir, int[] calls) throws Exception {
        List<String> names = new ArrayList<String>();
        readdirargs a = new readdirargs();
        a.dir = dir;
        // A cookie of four zero bytes starts at the beginning. count caps the bytes of each reply
        // at 8192.
        a.cookie = new nfscookie(new byte[4]);
        a.count = 8192;
        while (true) {
            readdirres r = nfs.NFSPROC_READDIR_2(a);
            assertEquals(nfsstat.NFS_OK, r.status);
            calls[0]++;
            for (entry e = r.reply.entries; e != null; e = e.nextentry) {
                names.add(e.name.value);
                // The cookie of the last entry received becomes the starting point of the next
                // call. Calls repeat until a reply sets eof.
                a.cookie = e.cookie;
            }
            if (r.reply.eof)
                return names;
        }
    }

    static List<String> list(nfs_fh dir) throws Exception {
        return list(dir, new int[1]);
    }

    static byte[] read(nfs_fh f) throws Exception {
        readargs a = new readargs();
        a.file = f;
        a.count = 8192;
        // One READ of at most 8192 bytes, enough for the small files used here.
        return nfs.NFSPROC_READ_2(a).reply.data;
    }

    /** Waits up to 30 s for name to be listed in dir, or to be gone. */
    static void awaitListed(nfs_fh dir, String name, boolean listed) throws Exception {
        // The list is polled every 500 ms. The assertion fails on the 61st try, so after about 30
        // s.
        for (int i = 0; list(dir).contains(name) != listed; i++) {
            assertTrue(name + (listed ? " not listed" : " still listed"), i < 60);
            Thread.sleep(500);
        }
    }

    @Test
    public void mountListLookUpReadAndQuery() throws Exception {
        List<String> names = list(rootFh);
        assertTrue(names.toString(), names.contains("notes.txt") && names.contains("sync-md:"));
        assertArrayEquals("quokka notes".getBytes(), read(path("notes.txt")));

        nfs_fh word = path("any:", "quokka");
        assertEquals(ftype.NFDIR, nfs.NFSPROC_GETATTR_2(word).attributes.type);
        // Query results appear after indexing, so the entry is awaited instead of being looked up
        // at once.
        awaitListed(word, "notes.txt", true);
        diropres hit = lookup(word, "notes.txt");
        assertEquals(ftype.NFLNK, hit.diropres.attributes.type);
        // READLINK on a query hit gives the absolute path of the real file under root.
        assertEquals(new File(root, "notes.txt").getAbsolutePath(),
                nfs.NFSPROC_READLINK_2(hit.diropres.file).data.value);
        // The same entry under the metadata: umbrella is a file holding its metadata
        assertTrue(new String(read(path("metadata:", "any:", "quokka", "notes.txt"))).contains("quokka"));
        // A command file holds the output of the file layer command it names
        diropres cmd = lookup(rootFh, nfs_server.CMD_PREFIX + "ls many");
        assertEquals(ftype.NFREG, cmd.diropres.attributes.type);
        // The output of "ls many" includes the line "f f44 0" for the last of the 45 files.
        assertTrue(new String(read(cmd.diropres.file)).contains("f f44 0\n"));
        // Past 127 commands each handle still reads its own command's output
        for (int i = 0; i < 130; i++)
            lookup(rootFh, nfs_server.CMD_PREFIX + "ls");
        // After 130 other command lookups, a fresh command handle followed by one more command
        // must still read its own output, "ls many", and not the later "ls".
        cmd = lookup(rootFh, nfs_server.CMD_PREFIX + "ls many");
        lookup(rootFh, nfs_server.CMD_PREFIX + "ls");
        assertTrue(new String(read(cmd.diropres.file)).contains("f f44 0\n"));
    }

    @Test
    public void symlinkTagsAndRemoveUntags() throws Exception {
        nfs_fh x = path("tag:", "x");
        symlinkargs s = new symlinkargs();
        s.from = where(x, "notes.txt");
        s.to = new nfspath(new File(root, "notes.txt").getAbsolutePath());
        // sattr(-1) leaves every attribute as the server chooses.
        s.attributes = sattr(-1);
        assertEquals(nfsstat.NFS_OK, nfs.NFSPROC_SYMLINK_2(s));
        awaitListed(x, "notes.txt", true);
        assertEquals(nfsstat.NFS_OK, nfs.NFSPROC_REMOVE_2(where(x, "notes.txt")));
        awaitListed(x, "notes.txt", false);
        // A link to a name the query dir does not list tags nothing, and the tagging thread ends
        new SymlinkThread(Syxaw.getFile(new File(root, "tag:/x").getPath()), null,
                new File(root, "any:/quokka/nosuch.txt").getAbsolutePath(), null).run();
        // Tagging only works in a query dir
        s.from = where(rootFh, "link");
        // The same link made directly in the root directory is refused with NFSERR_PERM.
        assertEquals(nfsstat.NFSERR_PERM, nfs.NFSPROC_SYMLINK_2(s));
    }

    @Test
    public void readdirResumesAtTheCookieOfTheLastEntry() throws Exception {
        int[] calls = new int[1];
        List<String> names = list(path("many"), calls);
        assertEquals(45, names.size());
        // Forty-five distinct names across more than one call show that no entry was repeated or
        // skipped at a page boundary.
        assertEquals(45, new java.util.HashSet<String>(names).size());
        assertTrue(calls[0] > 1);
    }

    @Test
    public void createWriteTruncateRenameRemove() throws Exception {
        createargs c = new createargs();
        c.where = where(rootFh, "new.txt");
        c.attributes = sattr(-1);
        diropres made = nfs.NFSPROC_CREATE_2(c);
        assertEquals(nfsstat.NFS_OK, made.status);
        assertEquals(nfsstat.NFSERR_EXIST, nfs.NFSPROC_CREATE_2(c).status);
        writeargs w = new writeargs();
        w.file = made.diropres.file;
        w.offset = 2;
        w.data = "cd".getBytes();
        // Writing two bytes at offset 2 of the empty file gives size 4, with bytes 0 and 1 left as
        // zero.
        assertEquals(4, nfs.NFSPROC_WRITE_2(w).attributes.size);
        sattrargs t = new sattrargs();
        t.file = made.diropres.file;
        t.attributes = sattr(3);
        assertEquals(3, nfs.NFSPROC_SETATTR_2(t).attributes.size);
        // Truncating to size 3 keeps the two zero bytes and the 'c' and drops the 'd'.
        assertArrayEquals(new byte[] {0, 0, 'c'}, read(made.diropres.file));

        renameargs r = new renameargs();
        r.from = where(rootFh, "new.txt");
        r.to = where(path("any:", "quokka"), "new.txt");
        // A rename into a query directory is refused. The source stays, so the next rename can
        // still move it.
        assertEquals(nfsstat.NFSERR_PERM, nfs.NFSPROC_RENAME_2(r));
        r.to = where(rootFh, "moved.txt");
        assertEquals(nfsstat.NFS_OK, nfs.NFSPROC_RENAME_2(r));
        assertEquals(nfsstat.NFSERR_NOENT, lookup(rootFh, "new.txt").status);
        assertEquals(nfsstat.NFS_OK, nfs.NFSPROC_REMOVE_2(where(rootFh, "moved.txt")));
        assertEquals(nfsstat.NFSERR_NOENT, lookup(rootFh, "moved.txt").status);
        // Nothing is created inside a virtual dir
        c.where = where(path("any:"), "y.txt");
        assertEquals(nfsstat.NFSERR_PERM, nfs.NFSPROC_CREATE_2(c).status);
        // Only "/" can be mounted, so any other path must give a non-zero status.
        assertNotEquals(0, mount.MOUNTPROC_MNT_1(new dirpath("/elsewhere")).fhs_status);
    }
}
