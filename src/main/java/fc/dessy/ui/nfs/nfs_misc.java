package fc.dessy.ui.nfs;

import fc.dessy.api.VirtualDir;
import fc.dessy.ui.Util;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import jnfsd.fattr;
import jnfsd.ftype;
import jnfsd.nfsstat;
import jnfsd.nfstime;

/**
 * NFS attribute and number helpers. File ids are the low 28 bits of the UID's document number;
 * a link entry (type 0) or metadata entry (type 4) of a virtual dir sets type+1 in the top bits,
 * so it never shares an id with the file it stands for.
 */
public class nfs_misc {

    static final int FSID = 1;
    static final int BLOCKSIZE = 4096;

    /**
     * Attributes of a virtual dir (type 1), a link entry (type 0) or a metadata entry (type 4).
     * For types 0 and 4, f is the real file the entry stands for. Returns an NFS status.
     */
    public static int fill_attributes_virtual(SyxawFile f, fattr a, int type) {
        if (f == null)
            return nfsstat.NFSERR_NOENT;
        long now = System.currentTimeMillis();
        long mtime = now;
        if (type == 1) {
            a.type = ftype.NFDIR;
            // Only query dirs take symlinks (tagging), so only they are writable
            a.mode = VirtualDir.isvv(f) ? 040777 : 040555;
            a.nlink = 2;
            a.size = BLOCKSIZE;
            a.fileid = getfileid(f);
        } else {
            if (!f.exists())
                return nfsstat.NFSERR_NOENT;
            if (type == 4) {
                a.type = ftype.NFREG;
                a.mode = 0100444;
                a.size = Util.metadataSize(f);
            } else {
                a.type = ftype.NFLNK;
                a.mode = 0120777;
                a.size = nfs_server.linkText(f).getBytes().length;
                mtime = new File(f.toString()).lastModified();
            }
            a.nlink = 1;
            a.fileid = getSpecialFileId(f, type);
        }
        a.uid = 0;
        a.gid = 0;
        a.blocksize = BLOCKSIZE;
        a.rdev = 0;
        a.blocks = (a.size + BLOCKSIZE - 1) / BLOCKSIZE;
        a.fsid = FSID;
        a.atime = time(now);
        a.mtime = time(mtime);
        a.ctime = time(mtime);
        return nfsstat.NFS_OK;
    }

    /** Attributes of a real file or dir under the root. Returns an NFS status. */
    static int fill_attributes(SyxawFile f, fattr a) {
        try {
            Map<String, Object> u = Files.readAttributes(new File(f.toString()).toPath(),
                    "unix:mode,nlink,uid,gid,size,lastAccessTime,lastModifiedTime,ctime");
            a.mode = (Integer)u.get("mode");
            a.type = (a.mode & 0170000) == 040000 ? ftype.NFDIR : ftype.NFREG;
            a.nlink = (Integer)u.get("nlink");
            a.uid = (Integer)u.get("uid");
            a.gid = (Integer)u.get("gid");
            a.size = (int)(long)(Long)u.get("size");
            a.blocksize = BLOCKSIZE;
            a.rdev = 0;
            a.blocks = (a.size + BLOCKSIZE - 1) / BLOCKSIZE;
            a.fsid = FSID;
            a.fileid = getfileid(f);
            a.atime = time(((FileTime)u.get("lastAccessTime")).toMillis());
            a.mtime = time(((FileTime)u.get("lastModifiedTime")).toMillis());
            a.ctime = time(((FileTime)u.get("ctime")).toMillis());
            return nfsstat.NFS_OK;
        } catch (IOException x) {
            Log.log("No attributes for " + f, Log.DEBUG, x);
            return nfsstat.NFSERR_NOENT;
        }
    }

    static nfstime time(long millis) {
        nfstime t = new nfstime();
        t.seconds = (int)(millis / 1000);
        t.useconds = (int)(millis % 1000) * 1000;
        return t;
    }

    public static int getfileid(SyxawFile f) {
        return (int)VarLongUtil.varLongToLong(f.getUid().getBytes()) & 0x0fffffff;
    }

    public static int getSpecialFileId(SyxawFile f, int type) {
        return getfileid(f) | ((type + 1) << 28);
    }

    /** True for the "metadata:" umbrella below the root and everything under it. */
    public static boolean isMetadir(SyxawFile f) {
        String root = ServerConfig.ROOT_FOLDER_FILE.getAbsolutePath();
        String path = Util.absPath(f);
        if (path == null || !path.startsWith(root + "/"))
            return false;
        String rel = path.substring(root.length() + 1);
        return rel.equals("metadata:") || rel.startsWith("metadata:/");
    }

    /** Writes i big-endian into b[0..3]. */
    public static void int_to_byte(int i, byte[] b) {
        b[0] = (byte)(i >>> 24);
        b[1] = (byte)(i >>> 16);
        b[2] = (byte)(i >>> 8);
        b[3] = (byte)i;
    }

    /** Reads what int_to_byte wrote. */
    static int byte_to_int(byte[] b) {
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }
}
