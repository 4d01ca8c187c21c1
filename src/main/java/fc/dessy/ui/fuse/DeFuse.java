package fc.dessy.ui.fuse;

import fc.dessy.DessyConfig;
import fc.dessy.api.DessyApi;
import fc.dessy.api.VirtualDir;
import fc.dessy.ui.Util;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;

import fuse.Filesystem;
import fuse.FuseDirEnt;
import fuse.FuseException;
import fuse.FuseStat;
import fuse.FuseStatfs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * FUSE filesystem implementation exposing physical and virtual folders.
 */
public class DeFuse implements Filesystem {

    private FuseStatfs statfs = null;
    private static final int blocks = 512;
    /**
     * Maps a handle to its open file. A handle is the file's uid as a long, so each physical file
     * has at most one open RandomAccessFile here.
     */
    private HashMap<Long, RandomAccessFile> fhs = new HashMap<Long, RandomAccessFile>();
    /** Number of opens not yet released under each handle of fhs. */
    private HashMap<Long, Integer> opens = new HashMap<Long, Integer>();
    /** Next handle of a metadata entry: each open gets a negative handle of its own. */
    private long metaHandle = -1;
    /**
     * Shared with FsLib by symlink, readlink, unlink and virtual readdir, so all of them see the
     * same name mapping.
     */
    private HashMap<String, SyxawFile> nameMap = new HashMap<String, SyxawFile>();
    private String mountedRoot = null;

    /**
     * statfs reports fixed sizes and zero free blocks and files. It does not reflect real storage.
     */
    public DeFuse(String mroot) throws IOException {
        mountedRoot = new File(mroot).getAbsolutePath();
        statfs = new FuseStatfs();
        statfs.blocks = blocks;
        statfs.blockSize = blocks;
        statfs.blocksFree = 0;
        statfs.files = blocks;
        statfs.filesFree = 0;
        statfs.namelen = 2048;
    }

    /**
     * Listing of special files attributes. path will start with '/'
     * 
     * @see {@link fuse.Filesystem#getattr(java.lang.String)}
     */
    public FuseStat getattr(String path) throws FuseException {
        SyxawFile f = Util.absFile(path);
        FuseStat ft = new FuseStat();
        int ok = -1;

        if (!f.exists()) {
            // Virtual file handling
            if (VirtualDir.ispv(f) || VirtualDir.isvv(f)) {
                // A virtual folder ...
                ok = FsLib.fill_attributes_virtual(f, ft);
            } else if (VirtualDir.isvv(f.getParentFile())) {
                // An entry of a virtual folder

                // Check if we are a metadata file
                String t = path.substring(1);
                // Metadata entries are addressed as "/metadata:<name>". Strip the prefix to
                // resolve the underlying virtual entry, e.g. "/metadata:foo" becomes "/foo".
                if (VirtualDir.swMetadata(t)) {
                    // Get real path
                    String pVirtual = "/" + path.substring("metadata:".length() + 1);
                    String pReal = readlink(pVirtual);
                    // Get real file
                    f = Util.absFile(pReal);
                    ok = FsLib.fill_attributes_metafile(f, ft);
                } else {
                    // Look up virtual file in cached readdir
                    String rpath = readlink(path);
                    if (rpath != null) {
                        // An existing, cached virtual entry.
                        ok = FsLib.fill_attributes_vv(f, ft);
                    } else {
                        // Does not exist..
                        return noEntry("Entry " + path + " not found!");
                    }
                }
            }
        } else {
            // Regular file found.
            // only add virtual dir info in directory gets
            if (f.isDirectory()) {
                ok = FsLib.fill_attributes(f, ft);
            } else if (VirtualDir.isvv(f.getParentFile()) && f.isFile()) {
                ok = FsLib.fill_attributes_vv(f, ft);
            } else {
                // Other case. Some wrong virtual dir? simple directory?
                ok = FsLib.fill_attributes(f, ft);
            }
        }
        // Only 0 from a fill helper counts as success. When no branch ran, ok stays -1, so the
        // path reports ENOENT.
        if (ok == 0) {
            if (DessyConfig.FUSE_DEBUG) Log.log("getattr(" + path + ", " + ft + ")", Log.DEBUG);
            return ft;
        } else {
            return noEntry("Entry " + path + " not found!");
        }
    }

    /**
     * Read link is used to follow symlinked virtual entries
     * 
     * @see {@link fuse.Filesystem#readlink(java.lang.String)}
     */
    public String readlink(String path) throws FuseException {
        String s = FsLib.readLink(path, nameMap, mountedRoot);
        // noEntry always throws, so a null link never returns from here. Callers that get a value
        // back always get a non-null link.
        if (s == null) noEntry("Entry " + path + " cannot be read!");
        if (DessyConfig.FUSE_DEBUG) Log.log("readlink(" + path + "): " + s, Log.DEBUG);
        return s;
    }


    /**
     * Get directory listing for physical and virtual dirs
     * 
     * @see {@link fuse.Filesystem#getdir(java.lang.String)}
     */
    public FuseDirEnt[] getdir(String path) throws FuseException {
        SyxawFile dir = Util.absFile(path);


        FuseDirEnt[] dirList = null;
        // Virtual directories exist only logically, so they are answered before the physical
        // listing. error always throws, so execution never falls through.
        if (!dir.exists()) {
            if (VirtualDir.ispv(dir)) {
                return FsLib.handleVirtualReaddir(dir);
            } else if (VirtualDir.isvv(dir)) {
                return FsLib.handleVirtualEntryReaddir(dir, nameMap);
            } else {
                error("Directory " + dir + " does not exist!", 116);
            }
        }
        String[] list = dir.list();
        int offset = 0;

        // Special directories come first and real entries follow at offset, e.g. 2 special and 3
        // real give 5 slots, with the real entries in slots 2 to 4.
        String[] vds = VirtualDir.getSpecialDirs(dir);
        if (vds != null && vds.length > 0) {
            offset = vds.length;
            dirList = new FuseDirEnt[vds.length + list.length];
            for (int i = 0; i < vds.length; i++) {
                dirList[i] = new FuseDirEnt();
                dirList[i].name = vds[i];
                dirList[i].mode = FsLib.getMode(Syxaw.getFile(dir, dirList[i].name), true);
            }
        } else {
            dirList = new FuseDirEnt[list.length];
        }
        for (int i = 0; i < list.length; i++) {
            dirList[i + offset] = new FuseDirEnt();
            dirList[i + offset].name = list[i];
            dirList[i + offset].mode = FsLib.getMode(Syxaw.getFile(dir, dirList[i + offset].name), false);
        }

        return dirList;
    }

    /**
     * Virtual folders symlinking
     * 
     * link between a physical file, path, to a virtual location.
     * 
     * @see fuse.Filesystem#symlink(java.lang.String, java.lang.String)
     */
    public void symlink(String from, String to) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("symlink(" + from + ", " + to + ")", Log.DEBUG);
        FsLib.symlink(from, to, nameMap, mountedRoot);
    }

    /**
     * Virtual folder unlinking
     * 
     * unlink a virtual link from a virtual folder. Correctly traverse virtual
     * queries and untag the corresponding file.
     * 
     * @see {@link fuse.Filesystem#unlink(java.lang.String)}
     */
    public void unlink(String path) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("unlink(" + path + ")", Log.DEBUG);
        FsLib.unlink(path, nameMap);
    }

    /**
     * Filesystem state notification approrpiate during mount
     * 
     * @see {@link fuse.Filesystem#statfs()}
     */
    public FuseStatfs statfs() throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("statfs(): " + statfs, Log.DEBUG);
        return statfs;
    }

    /**
     * Create an empty file
     * 
     * @see {@link fuse.Filesystem#mknod(java.lang.String, int, int)}
     */
    public void mknod(String path, int mode, int rdev) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("mknod(" + path + ", " + mode + ", " + rdev + ")", Log.DEBUG);

        SyxawFile f = Util.absFile(path);
        // errno 17 is EEXIST and 1 is EPERM. Files cannot be created inside virtual directories.
        if (f.exists()) error("", 17);
        if (VirtualDir.ispv(f.getParentFile()) || VirtualDir.isvv(f.getParentFile())) {
            error("", 1);
        }
        // rdev 0 creates a regular empty file. Type bits are refused with EIO, and any other rdev
        // returns without creating anything.
        if (rdev == 0) {
            try {
                if (!f.createNewFile()) {
                    error("", 116);
                }
            } catch (IOException e) {
                Log.log("Could not create file " + f, Log.ERROR, e);
                error("", 116);
            }
        } else if ((rdev & 0x7000) > 0 || rdev == 0xc000) {
            Log.log("Requested creation of socket, block, char or fifo. Not implemented. (or tried to create dir or symlink with mknod)",
                    Log.ERROR);
            error("Requested creation of socket, block, dir, char or fifo. Not implemented.", 5);
        }
    }

    /**
     * Create a new physical directory
     * 
     * @see {@link fuse.Filesystem#mkdir(java.lang.String, int)}
     */
    public void mkdir(String path, int mode) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("mkdir(" + path + ", " + mode + ")", Log.DEBUG);
        SyxawFile f = Util.absFile(path);
        if (f.exists()) error("Directory " + f + " already exists, cannot create.", 17);
        if (VirtualDir.ispv(f.getParentFile()) || VirtualDir.isvv(f.getParentFile())) {
            error("Creation in virtual directories is not allowed.", 1);
        }
        // A physical directory whose path the virtual-dir test recognises would shadow the virtual
        // one, so it is refused.
        if (VirtualDir.ispv(f)) { 
            error("Creation of physical directories that resemble virtual ones is not allowed.", 1); 
        }

        if (!f.mkdir()) error("Creating directory failed.", 5);
    }

    /**
     * Delete a physical directory
     * 
     * @see {@link fuse.Filesystem#rmdir(java.lang.String)}
     */
    public void rmdir(String path) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("rmdir(" + path + ")", Log.DEBUG);
        SyxawFile f = Util.absFile(path);

        if (!f.exists()) {
            noEntry("Cannot delete non-existent directory " + f);
        }
        if (VirtualDir.ispv(f.getParentFile()) || VirtualDir.isvv(f.getParentFile())) {
            error("Cannot delete virtual directories.", 1);
        }
        if (!f.delete()) {
            error("Rmdir failed.", 5);
        }
    }

    /**
     * Physically rename a file.
     * 
     * @see {@link fuse.Filesystem#rename(java.lang.String, java.lang.String)}
     */
    public void rename(String from, String to) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("rename(" + from + ", " + to + ")", Log.DEBUG);
        SyxawFile f = Util.absFile(from);
        SyxawFile g = Util.absFile(to);

        if (!f.exists()) {
            noEntry("Cannot rename non-existent file " + f);
        }
        if (g.exists()) {
            error("New name for file invalid, file " + g + " already exists.", 17);
        }
        if (VirtualDir.ispv(f.getParentFile()) || VirtualDir.isvv(f.getParentFile())) {
            error("Cannot rename a virtual file.", 1);
        }
        if (VirtualDir.ispv(g.getParentFile()) || VirtualDir.isvv(g.getParentFile())) {
            error("Cannot rename to a virtual file.", 1);
        }
        if (!f.renameTo(g)) {
            error("Renaming failed.", 5);
        } else {
            // Either name may be the directory whose listing is cached, so both are checked.
            Util.clearCache(f);
            Util.clearCache(g);
        }
    }

    /**
     * Open file for read/write.
     * 
     * Open is only useful if opening a physical file. Once a meta-entry is
     * processed, it is handled by read/write. To support virtual metadata
     * files, check for special prefix at start of file-path and that the
     * current file is a virtual file. Will return a negative handle of its own
     * 
     * @see {@link fuse.Filesystem#open(java.lang.String, int)}
     */
    public long open(String path, int flags) throws FuseException {
        SyxawFile f = Util.absFile(path);
        long ret = -1;
        if (f != null) {
            // A metadata entry inside a virtual folder gets a negative handle of its own and is
            // served by path in read. Any other missing file is ENOENT.
            if (!f.exists() || !f.getParentFile().exists()) {
                if (VirtualDir.swMetadata(f.getName()) && VirtualDir.isvv(f.getParentFile())) {
                    return metaHandle--;
                } else {
                    noEntry("Trying to open a virtual file!");
                }
            }
            File ff = new File(Util.absPath(f));
            // The handle is derived from the uid, so opens of the same file share the handle and
            // its RandomAccessFile. A read-only open keeps the one already open; any other open
            // closes it first and opens it anew.
            ret = VarLongUtil.varLongToLong(f.getUid().getBytes());
            opens.merge(ret, 1, Integer::sum);
            if (fhs.containsKey(ret) && (flags & 0x2) == 0 && (flags & 0x1) == 0) return ret;
            if (fhs.containsKey(ret)) {
                try {
                    fhs.get(ret).close();
                } catch (IOException e) {
                    Log.log("Unable to close raf when re-opening.", Log.ERROR);
                }
                fhs.remove(ret);
            }
            RandomAccessFile raf = null;
            // Write access (0x1) or read-write access (0x2) opens in "rw" mode, otherwise in "r".
            // If opening fails, the handle is still returned but nothing is stored, so later reads
            // and writes on it do nothing.
            if ((flags & 0x2) != 0 || (flags & 0x1) != 0) {
                try {
                    raf = new RandomAccessFile(ff, "rw");
                } catch (FileNotFoundException e) {
                    Log.log("Could not read file " + f, Log.ERROR, e);
                }
            } else {
                try {
                    raf = new RandomAccessFile(ff, "r");
                } catch (FileNotFoundException e) {
                    Log.log("Could not read file " + f, Log.ERROR, e);
                }
            }
            if (raf != null && ret != -1) {
                fhs.put(ret, raf);
            }
        }
        if (DessyConfig.FUSE_DEBUG) Log.log("open(" + path + flags + "): " + ret, Log.DEBUG);
        return ret;
    }

    /**
     * Open metadata streams, keyed by the handle passed to read.
     */
    Map<Long, InputStream> metaFileMap = new HashMap<Long, InputStream>();

    /**
     * Vvd support read using metadata:yyy file name in a virtual folder.
     * 
     * @see {@link fuse.Filesystem#read(java.lang.String, long, java.nio.ByteBuffer, long)}
     */
    public void read(String path, long fh, ByteBuffer buf, long offset) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("read(" + path+ ", "+ fh + ", " + buf + ", " + offset + ")", Log.DEBUG);

        SyxawFile f = Util.absFile(path);
        if (!f.exists() || !f.getParentFile().exists()) {
            if (VirtualDir.swMetadata(f.getName()) && VirtualDir.isvv(f.getParentFile())) {
                // Get virtual metafile
                SyxawFile w = Util.getMetaFile(f);
                Log.log("Identified metafile: " + w, Log.DEBUG);
                if (w == null) return;
                // Read from raw, uncoded, metadata
                try {
                    // The metadata stream is read sequentially: a read at offset 0 opens it anew,
                    // any other continues from where the previous read on this handle stopped.
                    InputStream s = metaFileMap.get(fh);
                    if (s == null || offset == 0) {
                        s = DessyApi.openMetadata(w);
                    }
                    metaFileMap.put(fh, s);
                    // At most buf.capacity() bytes are read, regardless of buf's position. The
                    // stream is closed when it reports end of data.
                    byte[] bts = new byte[buf.capacity()];
                    int read = s.read(bts);
                    if (read == -1) s.close();
                    if (read > 0) buf.put(bts, 0, read);
                    Log.log("Read " + read + " bytes from metafile.", Log.DEBUG);
                } catch (FileNotFoundException fnf) {
                    Log.log("Could not find metafile " + f, Log.FATAL, fnf);
                } catch (IOException e) {
                    Log.log("Could not read metafile " + f, Log.FATAL, e);
                }
                return;
            } else {
                noEntry("Trying to read a virtual file!");
            }
        }
        if (!f.canRead()) {
            error("File " + f + " is not readable.", 1);
        }
        // Set current position, read raf data into buf.
        long uidf = VarLongUtil.varLongToLong(f.getUid().getBytes());
        // Only a handle equal to this file's uid is served. Any other handle leaves buf untouched.
        if (fh == uidf) {
            try {
                RandomAccessFile raf = fhs.get(fh);
                if (raf != null) {
                    raf.seek(offset);
                    byte[] bts = new byte[buf.capacity()];
                    int read = raf.read(bts);
                    if (read > 0) buf.put(bts, 0, read);
                }
            } catch (IOException e) {
                Log.log("Could not read file " + f + " from offset=" + offset, Log.ERROR, e);
                error("Unable to read file " + f, 5);
            }
        }
        if (DessyConfig.FUSE_DEBUG) Log.log("read(" + path + ", " + fh + ", " + buf + ", " + offset + ")", Log.DEBUG);
    }

    /**
     * Write physical files that are not metadata
     * 
     * only identified regular physical files that are not inside virtual
     * folders can be written.
     * 
     * @see {@link fuse.Filesystem#write(java.lang.String, long, boolean, java.nio.ByteBuffer, long)}
     */
    public void write(String path, long fh, boolean isWritepage, ByteBuffer buf, long offset) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("write(" + path+ ", "+ fh + ", "+ isWritepage+", " + buf + ", " + offset + ")", Log.DEBUG);

        SyxawFile f = Util.absFile(path);
        if (!f.exists() || !f.getParentFile().exists()) {
            noEntry("Trying to write to a virtual file!");
        }
        if (!f.canWrite()) {
            error("File " + f + " is not writable.", 1);
        }
        // Set current position, write buf data to raf.
        long uidf = VarLongUtil.varLongToLong(f.getUid().getBytes());
        if (fh == uidf) {
            RandomAccessFile raf = fhs.get(fh);
            if (raf != null) {
                try {
                    raf.seek(offset);
                    // buf must hold capacity bytes from its position, since exactly that many are
                    // copied and written at offset.
                    byte[] bytes = new byte[buf.capacity()];
                    buf.get(bytes);
                    raf.write(bytes);
                    // Every successful write notifies listeners and touches the file dates.
                    Util.fileModified(f);
                } catch (IOException e) {
                    Log.log("Could not write to file " + f + " at offset=" + offset, Log.ERROR, e);
                    error("Unable to write to file " + f + "at offset=" + offset, 5);
                } catch (Throwable e) {
                    Log.log("Could not write to file " + f + " at offset=" + offset, Log.ERROR, e);
                }
            }
        }
    }

    /**
     * Release a file used in <code>open</code> call
     * 
     * @see {@link fuse.Filesystem#release(java.lang.String, long, int)}
     */
    public void release(String path, long fh, int flags) throws FuseException {
        InputStream s = metaFileMap.remove(fh);
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.log("Unable to close metafile " + path, Log.ERROR, e);
            }
        }
        // overwrite virtual path, and use readdir/readlink to get physical
        // file.
        path = deVirtualize(path);
        SyxawFile f = Util.absFile(path);
        long uidf = VarLongUtil.varLongToLong(f.getUid().getBytes());
        // Only the last release of a shared handle closes its file.
        if (fh == uidf && opens.merge(fh, -1, Integer::sum) <= 0) {
            opens.remove(fh);
            RandomAccessFile raf = fhs.get(fh);
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    Log.log("Unable to close file " + f, Log.ERROR, e);
                }
            }
            fhs.remove(fh);
        }
        if (DessyConfig.FUSE_DEBUG) Log.log("release(" + path+ ", "+ fh + ", "+ flags +")", Log.DEBUG);
    }

    /**
     * de-virtualize a path to be physical path. Read the link corresponding to
     * this virtual path
     * 
     * @param path
     * @return
     * @throws FuseException
     */
    private String deVirtualize(String path) throws FuseException {
        // Check if we are a metadata file
        if (VirtualDir.swMetadata(path.substring(1))) {
            // Get real path
            return readlink(path);
        } else {
            return path;
        }
    }

    /**
     * Truncate file physically
     * 
     * Set the file length to the given size.
     * 
     * @see {@link fuse.Filesystem#truncate(java.lang.String, long)}
     */
    public void truncate(String path, long size) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("truncate(" + path + ", " + size + ")", Log.DEBUG);

        SyxawFile f = Util.absFile(path);
        if (!f.exists() || !f.getParentFile().exists()) {
            noEntry("Trying to truncate a virtual file!");
        }
        if (!f.canWrite()) {
            error("File " + f + " is not writable.", 1);
        }
        long uidf = VarLongUtil.varLongToLong(f.getUid().getBytes());
        // An already open handle is reused and stays open afterwards. Otherwise a temporary
        // RandomAccessFile is opened and closed after setLength.
        RandomAccessFile raf = fhs.get(uidf);
        boolean opened = true;
        if (raf == null) {
            opened = false;
            try {
                raf = new RandomAccessFile(new File(Util.absPath(f)), "rw");
            } catch (FileNotFoundException e) {
                Log.log("Could not read file " + f, Log.ERROR, e);
            }
        }
        if (raf != null) {
            try {
                raf.setLength(size);
                Util.fileModified(f);
            } catch (IOException e) {
                Log.log("Could not truncate file " + f + " to size=" + size, Log.ERROR, e);
            }
            if (!opened) {
                try {
                    raf.close();
                } catch (IOException e) {
                    Log.log("Could not close truncated file " + f, Log.ERROR, e);
                }
            }
        }
    }

    /**
     * This and the calls below only log, and they return normally, so callers see success.
     */
    public void fsync(String path, long fh, boolean isDatasync) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("fsync(" + path+ ", "+ fh + ", "+ isDatasync +") DOES NOTHING", Log.DEBUG);
    }

    public void flush(String path, long fh) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("flush(" + path+ ", "+ fh +") DOES NOTHING", Log.DEBUG);
    }

    public void utime(String path, int atime, int mtime) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("utime("+path+", "+atime+", "+mtime+")  NOT IMPLEMENTED", Log.DEBUG);
    }

    public void link(String from, String to) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("link(" + from + ", " + to + ") NOT IMPLEMENTED", Log.DEBUG);
    }

    public void chmod(String path, int mode) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("chmod(" + path + ", " + mode + ")  NOT IMPLEMENTED", Log.DEBUG);
    }

    public void chown(String path, int uid, int gid) throws FuseException {
        if (DessyConfig.FUSE_DEBUG) Log.log("chown("+path+", "+uid+", "+gid+")  NOT IMPLEMENTED", Log.DEBUG);
    }

    /**
     * Always throws ENOENT (errno 2). The FuseStat return type lets getattr write "return
     * noEntry(...)".
     */
    private FuseStat noEntry(String msg) throws FuseException {
        throw new FuseException(msg).initErrno(2);
    }
    /**
     * Always throws with the given errno, so code after a call to error never runs.
     */
    private void error(String msg, int errno) throws FuseException {
        throw new FuseException(msg).initErrno(errno);
    }

}
