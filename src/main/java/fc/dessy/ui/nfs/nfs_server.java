/*
 * Serves NFS version 2 procedures by turning each handle into a file through SyxawAdapter and
 * getFile, then branching on the handle's type: command output, link entry (0), metadata entry
 * (4), a real file on disk, or a virtual dir known only to VirtualDir. Reads, writes and
 * truncation of real files go through SyxawAdapter.RandomAccessFilePool, with each seek and
 * transfer done under the pooled object's lock, and remove and rename flush that pool first.
 * Create, mkdir and rename targets all pass checkNew, while query dirs hand lookups, removes and
 * symlinks to NfsLib or SymlinkThread. The static mountedRoot is read by linkText to give link
 * targets as the client sees them.
 */
package fc.dessy.ui.nfs;

import fc.dessy.api.DessyApi;
import fc.dessy.api.VirtualDir;
import fc.dessy.ui.Util;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.log.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jnfsd.attrstat;
import jnfsd.createargs;
import jnfsd.diropargs;
import jnfsd.diropokres;
import jnfsd.diropres;
import jnfsd.fattr;
import jnfsd.ftype;
import jnfsd.linkargs;
import jnfsd.nfs_fh;
import jnfsd.nfs_prot;
import jnfsd.nfs_protServerStub;
import jnfsd.nfsstat;
import jnfsd.nfspath;
import jnfsd.readargs;
import jnfsd.readdirargs;
import jnfsd.readdirres;
import jnfsd.readlinkres;
import jnfsd.readokres;
import jnfsd.readres;
import jnfsd.renameargs;
import jnfsd.sattrargs;
import jnfsd.statfsokres;
import jnfsd.statfsres;
import jnfsd.symlinkargs;
import jnfsd.writeargs;

import org.acplt.oncrpc.OncRpcException;

/**
 * NFS v2 server over the file layer. Handles carry the file's UID (see SyxawAdapter); real files
 * and dirs are served from disk, virtual dirs through NfsLib, where query results show as
 * symlinks to the real files. A symlink made in a query dir tags its target (SymlinkThread), a
 * remove there untags. A lookup of CMD_PREFIX + command runs the command and serves its output.
 */
public class nfs_server extends nfs_protServerStub {

    /**
     * LOOKUP tests for this prefix before it resolves the dir handle, so a command name works in
     * any directory, even one whose handle is stale.
     */
    static final String CMD_PREFIX = ".syxaw-cmd:";

    /** Root of the mount as the client sees it, once a symlink target has shown it. */
    private static String mountedRoot = null;

    public nfs_server() throws OncRpcException, IOException {
        super();
    }

    public String getMountedRoot() { return mountedRoot; }

    /**
     * The field is static, so the root set here is seen by linkText and by every instance; a later
     * call replaces it.
     */
    public void addMountedRoot(String root) { mountedRoot = root; }

    /** Target of a link entry: the file's path below the mounted root, else on the server. */
    static String linkText(SyxawFile f) {
        // The field is read once into a local, so every step below uses the same value.
        String root = mountedRoot;
        if (root == null)
            return Util.absPath(f);
        if (root.endsWith("/"))
            root = root.substring(0, root.length() - 1);
        String abs = Util.absPath(f), base = ServerConfig.ROOT_FOLDER_FILE.getAbsolutePath();
        // Example: a root of "/m/" with the root folder at "/srv/r" maps "/srv/r/a/b" to "/m/a/b";
        // a path that does not start with the root folder's path comes back unchanged.
        return abs.startsWith(base) ? root + abs.substring(base.length()) : abs;
    }

    /** The file a handle names (for link and metadata entries the real file), null if stale. */
    static SyxawFile getFile(nfs_fh fh) {
        // Command handles name no file, so they yield null here; getAttributes and READ deal with
        // them before calling this.
        int type = SyxawAdapter.isSpecialFh(fh);
        if (type == SyxawAdapter.syx_special)
            return null;
        // For link and metadata handles the type is passed to fhToUID, which gives the UID of the
        // real file the entry stands for.
        UID uid = SyxawAdapter.fhToUID(fh, type);
        return uid == null ? null : Syxaw.getFile(uid);
    }

    static boolean isVirtual(SyxawFile f) {
        // A name that exists on disk is never treated as virtual, even if VirtualDir would accept
        // it.
        return !f.exists() && (VirtualDir.ispv(f) || VirtualDir.isvv(f));
    }

    /** Attributes of whatever the handle names. Returns an NFS status. */
    static int getAttributes(nfs_fh fh, fattr a) {
        // The branches run in a fixed order: command handle, then link or metadata entry, then a
        // real file on disk, then a virtual dir; a handle that matches none is stale.
        int type = SyxawAdapter.isSpecialFh(fh);
        if (type == SyxawAdapter.syx_special) {
            SyxawAdapter.SyxawCommandContext cc = SyxawAdapter.getCommandContext(fh);
            if (cc == null)
                return nfsstat.NFSERR_STALE;
            a.type = ftype.NFREG;
            a.mode = 0100444;
            a.nlink = 1;
            a.size = cc.getLength();
            a.blocksize = nfs_misc.BLOCKSIZE;
            // Rounds up: a 5000-byte output is 2 blocks, an empty one 0.
            a.blocks = (a.size + nfs_misc.BLOCKSIZE - 1) / nfs_misc.BLOCKSIZE;
            a.fsid = nfs_misc.FSID;
            // The top bits 0111 keep command ids apart from plain ids (top bits 0) and from link
            // and metadata ids, whose top bits are 1 and 5 by getSpecialFileId; the low 28 bits
            // come from the first four handle bytes read big-endian.
            a.fileid = 0x70000000 | (nfs_misc.byte_to_int(fh.data) & 0x0fffffff);
            a.atime = a.mtime = a.ctime = nfs_misc.time(cc.lastModified());
            return nfsstat.NFS_OK;
        }
        SyxawFile f = getFile(fh);
        if (f == null)
            return nfsstat.NFSERR_STALE;
        // Link and metadata entries are described through their real file, whatever kind of file
        // it is on disk.
        if (type == 0 || type == 4)
            return nfs_misc.fill_attributes_virtual(f, a, type);
        if (f.exists())
            return nfs_misc.fill_attributes(f, a);
        if (isVirtual(f))
            return nfs_misc.fill_attributes_virtual(f, a, 1);
        return nfsstat.NFSERR_STALE;
    }

    static attrstat attrstat(nfs_fh fh) {
        attrstat ret = new attrstat();
        ret.attributes = new fattr();
        // The fattr is allocated before the status is known, so an error reply still carries an
        // attributes object, just unfilled.
        ret.status = getAttributes(fh, ret.attributes);
        return ret;
    }

    /**
     * Allocates the nested reply objects that every dir operation fills; callers then set the
     * status and the file handle.
     */
    static diropres newDiropres() {
        diropres ret = new diropres();
        ret.diropres = new diropokres();
        ret.diropres.attributes = new fattr();
        return ret;
    }

    /** A diropres for a real file or dir. */
    static diropres realDiropres(SyxawFile f, diropres ret) {
        // The status comes from reading the file's unix attributes; if that fails, the handle is
        // still set but the status is NFSERR_NOENT.
        ret.status = nfs_misc.fill_attributes(f, ret.diropres.attributes);
        ret.diropres.file = SyxawAdapter.UIDToNfsFh(f.getUid());
        return ret;
    }

    public void NFSPROC_NULL_2() {
    }

    public attrstat NFSPROC_GETATTR_2(nfs_fh fh) {
        return attrstat(fh);
    }

    /** Only the size of a real file is set; mode, owner and times are left as they are. */
    public attrstat NFSPROC_SETATTR_2(sattrargs args) {
        SyxawFile f = getFile(args.file);
        // A size of -1 means the client leaves the size unset, so a call that only sets other
        // fields changes nothing.
        if (args.attributes.size != -1) {
            // Only handles for which isSpecialFh gives -1 may be truncated; link, metadata and
            // command handles, dirs and stale handles all get NFSERR_PERM.
            if (SyxawAdapter.isSpecialFh(args.file) != -1 || f == null || !f.isFile()) {
                attrstat ret = new attrstat();
                ret.status = nfsstat.NFSERR_PERM;
                return ret;
            }
            try {
                RandomAccessFile raf = SyxawAdapter.RandomAccessFilePool.getFile(f.getUid(),
                        SyxawAdapter.RandomAccessFilePool.WRITE_MODE);
                // setLength runs under the pooled object's lock, as do the seek and transfer in
                // READ and WRITE, so requests that share that object do not interleave.
                synchronized (raf) {
                    raf.setLength(args.attributes.size);
                }
                Util.fileModified(f);
            } catch (IOException x) {
                Log.log("Could not truncate " + f, Log.ERROR, x);
                attrstat ret = new attrstat();
                ret.status = nfsstat.NFSERR_IO;
                return ret;
            }
        }
        // The attributes are read again after the change, so the reply shows the new size.
        return attrstat(args.file);
    }

    public void NFSPROC_ROOT_2() {
    }

    public diropres NFSPROC_LOOKUP_2(diropargs args) {
        diropres ret = newDiropres();
        String name = args.name.value;
        if (name.startsWith(CMD_PREFIX)) {
            SyxawAdapter.SyxawCommandContext cc =
                SyxawAdapter.newCommandContext(name.substring(CMD_PREFIX.length()));
            // The command runs to completion inside the lookup, before any reply; READ then serves
            // its output through the handle that getFh gives.
            cc.exec();
            ret.diropres.file = new nfs_fh();
            ret.diropres.file.data = cc.getFh();
            // getAttributes finds the context again by this handle; if it cannot, the reply is
            // NFSERR_STALE.
            ret.status = getAttributes(ret.diropres.file, ret.diropres.attributes);
            return ret;
        }
        SyxawFile dir = getFile(args.dir);
        if (dir == null) {
            ret.status = nfsstat.NFSERR_STALE;
            return ret;
        }
        SyxawFile f = Syxaw.getFile(dir, name);
        // In a query dir every name goes to NfsLib, whether or not it also exists on disk.
        if (VirtualDir.isvv(dir))
            return NfsLib.vvLookup(name, f, dir, ret);
        if (f.exists())
            return realDiropres(f, ret);
        // A name missing on disk that VirtualDir recognises gets a plain UID handle and dir
        // attributes.
        if (isVirtual(f)) {
            ret.status = nfs_misc.fill_attributes_virtual(f, ret.diropres.attributes, 1);
            ret.diropres.file = SyxawAdapter.UIDToNfsFh(f.getUid());
            return ret;
        }
        ret.status = nfsstat.NFSERR_NOENT;
        return ret;
    }

    public readlinkres NFSPROC_READLINK_2(nfs_fh fh) {
        readlinkres ret = new readlinkres();
        SyxawFile f = getFile(fh);
        // Only link-entry handles (type 0) can be read as links; any other handle type, or a stale
        // one, gives NFSERR_NXIO.
        if (SyxawAdapter.isSpecialFh(fh) != 0 || f == null)
            ret.status = nfsstat.NFSERR_NXIO;
        else if (!f.exists())
            ret.status = nfsstat.NFSERR_NOENT;
        else {
            ret.status = nfsstat.NFS_OK;
            ret.data = new nfspath(linkText(f));
        }
        return ret;
    }

    /** Reads a real file, the metadata of a metadata entry, or a command's output. */
    public readres NFSPROC_READ_2(readargs args) {
        readres ret = new readres();
        ret.reply = new readokres();
        ret.reply.attributes = new fattr();
        // Attributes come first: a stale handle ends the call here, and the type they report is
        // what picks out dirs below.
        ret.status = getAttributes(args.file, ret.reply.attributes);
        if (ret.status != nfsstat.NFS_OK)
            return ret;
        int type = SyxawAdapter.isSpecialFh(args.file);
        // At most NFS_MAXDATA bytes are sent, whatever count the client asks for.
        byte[] buf = new byte[Math.min(args.count, nfs_prot.NFS_MAXDATA)];
        int n;
        if (type == SyxawAdapter.syx_special) {
            SyxawAdapter.SyxawCommandContext cc = SyxawAdapter.getCommandContext(args.file);
            // Seek and read form one step under the context's lock, so parallel reads at different
            // offsets do not mix.
            synchronized (cc) {
                cc.seek(args.offset);
                n = cc.read(buf, 0, buf.length);
            }
        } else if (ret.reply.attributes.type == ftype.NFDIR) {
            ret.status = nfsstat.NFSERR_ISDIR;
            return ret;
        } else {
            SyxawFile f = getFile(args.file);
            if (type == 4) {
                String md = DessyApi.getMetadata(f);
                byte[] b = md == null ? new byte[0] : md.getBytes();
                // n is negative when the offset lies past the end: with 6 bytes of metadata and an
                // offset of 10, n is -4, nothing is copied and the reply holds no data.
                n = Math.min(buf.length, b.length - args.offset);
                if (n > 0)
                    System.arraycopy(b, args.offset, buf, 0, n);
            } else {
                try {
                    RandomAccessFile raf = SyxawAdapter.RandomAccessFilePool.getFile(f.getUid(),
                            SyxawAdapter.RandomAccessFilePool.READ_MODE);
                    synchronized (raf) {
                        raf.seek(args.offset);
                        // read returns -1 at end of file, and the copy below turns that into an
                        // empty reply.
                        n = raf.read(buf);
                    }
                } catch (IOException x) {
                    Log.log("Could not read " + f, Log.ERROR, x);
                    ret.status = nfsstat.NFSERR_IO;
                    return ret;
                }
            }
        }
        // Trims the buffer to the bytes read; max(n, 0) maps -1 or a negative metadata count to
        // zero.
        ret.reply.data = Arrays.copyOf(buf, Math.max(n, 0));
        return ret;
    }

    public void NFSPROC_WRITECACHE_2() {
    }

    public attrstat NFSPROC_WRITE_2(writeargs args) {
        SyxawFile f = getFile(args.file);
        attrstat ret = new attrstat();
        // This is the same gate as in SETATTR, but a stale handle reports NFSERR_STALE here
        // instead of NFSERR_PERM.
        if (SyxawAdapter.isSpecialFh(args.file) != -1 || f == null || !f.isFile()) {
            ret.status = f == null ? nfsstat.NFSERR_STALE : nfsstat.NFSERR_PERM;
            return ret;
        }
        try {
            RandomAccessFile raf = SyxawAdapter.RandomAccessFilePool.getFile(f.getUid(),
                    SyxawAdapter.RandomAccessFilePool.WRITE_MODE);
            synchronized (raf) {
                raf.seek(args.offset);
                raf.write(args.data);
            }
            Util.fileModified(f);
        } catch (IOException x) {
            Log.log("Could not write " + f, Log.ERROR, x);
            ret.status = nfsstat.NFSERR_IO;
            return ret;
        }
        return attrstat(args.file);
    }

    /**
     * Checks the target of a create, mkdir or rename: a real dir as parent and a free name that
     * does not look virtual. Returns an NFS status.
     */
    static int checkNew(SyxawFile dir, SyxawFile f) {
        // Create, mkdir and rename all call this, so an existing target name is refused with
        // NFSERR_EXIST instead of being replaced.
        if (dir == null)
            return nfsstat.NFSERR_STALE;
        // A name that ispv accepts is refused even inside a real dir.
        if (isVirtual(dir) || VirtualDir.ispv(f))
            return nfsstat.NFSERR_PERM;
        if (f.exists())
            return nfsstat.NFSERR_EXIST;
        return nfsstat.NFS_OK;
    }

    public diropres NFSPROC_CREATE_2(createargs args) {
        diropres ret = newDiropres();
        SyxawFile dir = getFile(args.where.dir);
        // f stays null for a stale parent, and checkNew then returns NFSERR_STALE before f is
        // used.
        SyxawFile f = dir == null ? null : Syxaw.getFile(dir, args.where.name.value);
        ret.status = checkNew(dir, f);
        if (ret.status != nfsstat.NFS_OK)
            return ret;
        try {
            // If the name came into being after checkNew, createNewFile returns false and the
            // client gets NFSERR_IO.
            if (!f.createNewFile()) {
                ret.status = nfsstat.NFSERR_IO;
                return ret;
            }
        } catch (IOException x) {
            Log.log("Could not create " + f, Log.ERROR, x);
            ret.status = nfsstat.NFSERR_IO;
            return ret;
        }
        return realDiropres(f, ret);
    }

    /** In a query dir this untags the file; elsewhere it deletes a real file. */
    public int NFSPROC_REMOVE_2(diropargs args) {
        SyxawFile dir = getFile(args.dir);
        if (dir == null)
            return nfsstat.NFSERR_STALE;
        // A remove in a query dir untags through NfsLib; nothing on disk is deleted here.
        if (VirtualDir.isvv(dir))
            return NfsLib.handleVirtualRemove(dir, args.name.value);
        SyxawFile f = Syxaw.getFile(dir, args.name.value);
        if (!f.exists())
            return nfsstat.NFSERR_NOENT;
        // Dirs must be removed through RMDIR.
        if (f.isDirectory())
            return nfsstat.NFSERR_ISDIR;
        // The whole pool is flushed, not only this file, before the name goes away; RENAME does
        // the same.
        SyxawAdapter.RandomAccessFilePool.flush();
        return f.delete() ? nfsstat.NFS_OK : nfsstat.NFSERR_IO;
    }

    public int NFSPROC_RENAME_2(renameargs args) {
        SyxawFile fromDir = getFile(args.from.dir), toDir = getFile(args.to.dir);
        if (fromDir == null || toDir == null)
            return nfsstat.NFSERR_STALE;
        SyxawFile f = Syxaw.getFile(fromDir, args.from.name.value);
        SyxawFile g = Syxaw.getFile(toDir, args.to.name.value);
        if (!f.exists())
            return isVirtual(fromDir) ? nfsstat.NFSERR_PERM : nfsstat.NFSERR_NOENT;
        // The target must be free, so renaming onto an existing name fails with NFSERR_EXIST.
        int status = checkNew(toDir, g);
        if (status != nfsstat.NFS_OK)
            return status;
        SyxawAdapter.RandomAccessFilePool.flush();
        if (!f.renameTo(g))
            return nfsstat.NFSERR_IO;
        // Either name may be the directory whose listing is cached
        Util.clearCache(f);
        Util.clearCache(g);
        return nfsstat.NFS_OK;
    }

    public int NFSPROC_LINK_2(linkargs args) {
        // Hard links are refused in every directory.
        return nfsstat.NFSERR_PERM;
    }

    /** Only in a query dir: tags the target in the background. */
    public int NFSPROC_SYMLINK_2(symlinkargs args) {
        SyxawFile dir = getFile(args.from.dir);
        if (dir == null)
            return nfsstat.NFSERR_STALE;
        // Outside query dirs symlinks are refused, in real dirs too.
        if (!VirtualDir.isvv(dir))
            return nfsstat.NFSERR_PERM;
        Log.log("NFS symlink " + dir + "/" + args.from.name.value + " -> " + args.to.value, Log.DEBUG);
        // The reply goes out before tagging ends, so NFS_OK does not mean the tag is set; the
        // thread receives this server, which offers addMountedRoot.
        new SymlinkThread(dir, Syxaw.getFile(dir, args.from.name.value), args.to.value, this).start();
        return nfsstat.NFS_OK;
    }

    public diropres NFSPROC_MKDIR_2(createargs args) {
        diropres ret = newDiropres();
        SyxawFile dir = getFile(args.where.dir);
        SyxawFile f = dir == null ? null : Syxaw.getFile(dir, args.where.name.value);
        ret.status = checkNew(dir, f);
        if (ret.status != nfsstat.NFS_OK)
            return ret;
        // mkdir returning false, for instance when another creator got there first, is reported as
        // NFSERR_IO.
        if (!f.mkdir()) {
            ret.status = nfsstat.NFSERR_IO;
            return ret;
        }
        return realDiropres(f, ret);
    }

    public int NFSPROC_RMDIR_2(diropargs args) {
        SyxawFile dir = getFile(args.dir);
        if (dir == null)
            return nfsstat.NFSERR_STALE;
        // Virtual dirs have no real subdirs to remove.
        if (isVirtual(dir))
            return nfsstat.NFSERR_PERM;
        SyxawFile f = Syxaw.getFile(dir, args.name.value);
        if (!f.exists())
            return nfsstat.NFSERR_NOENT;
        if (!f.isDirectory())
            return nfsstat.NFSERR_NOTDIR;
        // A dir with any entry is refused; nothing is deleted recursively.
        if (f.list().length > 0)
            return nfsstat.NFSERR_NOTEMPTY;
        return f.delete() ? nfsstat.NFS_OK : nfsstat.NFSERR_IO;
    }

    /** A real dir lists its special dirs, then its entries. */
    public readdirres NFSPROC_READDIR_2(readdirargs args) {
        SyxawFile dir = getFile(args.dir);
        // The cookie's four bytes are read big-endian, the form int_to_byte writes.
        int cookie = nfs_misc.byte_to_int(args.cookie.value);
        readdirres ret = null;
        // A dir missing on disk is served from VirtualDir: ispv dirs list through
        // handleVirtualReaddir, isvv dirs through handleVirtualEntryReaddir.
        if (dir != null && !dir.exists()) {
            if (VirtualDir.ispv(dir))
                ret = NfsLib.handleVirtualReaddir(dir, cookie);
            else if (VirtualDir.isvv(dir))
                ret = NfsLib.handleVirtualEntryReaddir(dir, cookie);
        } else if (dir != null && dir.isDirectory()) {
            List<String> names = new ArrayList<String>();
            // The special dir names come first, then the disk entries, and the combined list goes
            // to virtualReaddir along with the cookie.
            String[] vds = VirtualDir.getSpecialDirs(dir);
            if (vds != null)
                names.addAll(Arrays.asList(vds));
            names.addAll(Arrays.asList(dir.list()));
            ret = NfsLib.virtualReaddir(names, dir, cookie);
        }
        // Reached when no branch built a reply: a stale handle gives NFSERR_STALE, a disk entry
        // that is not a dir gives NFSERR_NOTDIR, and a missing name that VirtualDir does not know
        // gives NFSERR_NOENT.
        if (ret == null) {
            ret = new readdirres();
            ret.status = dir == null ? nfsstat.NFSERR_STALE
                : dir.exists() ? nfsstat.NFSERR_NOTDIR : nfsstat.NFSERR_NOENT;
        }
        return ret;
    }

    /** Sizes of the disk holding the root folder. */
    public statfsres NFSPROC_STATFS_2(nfs_fh fh) {
        statfsres ret = new statfsres();
        // The status is always OK; the handle is not examined, and the numbers describe the disk
        // of the root folder.
        ret.status = nfsstat.NFS_OK;
        ret.reply = new statfsokres();
        ret.reply.tsize = nfs_prot.NFS_MAXDATA;
        ret.reply.bsize = nfs_misc.BLOCKSIZE;
        ret.reply.blocks = blocks(ServerConfig.ROOT_FOLDER_FILE.getTotalSpace());
        ret.reply.bfree = blocks(ServerConfig.ROOT_FOLDER_FILE.getFreeSpace());
        ret.reply.bavail = blocks(ServerConfig.ROOT_FOLDER_FILE.getUsableSpace());
        return ret;
    }

    /**
     * Clamps to int: 20 TiB is 5,368,709,120 blocks of 4096 bytes, which is beyond
     * Integer.MAX_VALUE, so 2,147,483,647 is reported.
     */
    static int blocks(long bytes) {
        return (int)Math.min(bytes / nfs_misc.BLOCKSIZE, Integer.MAX_VALUE);
    }
}
