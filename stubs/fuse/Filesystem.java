package fuse;

import java.nio.ByteBuffer;

/**
 * Stand-in for the FUSE-J 2.x file system interface (fuse.Filesystem), holding the calls
 * DeFuse implements. Paths are absolute from the mount point ("/a/b"); an error is thrown as a
 * FuseException carrying its errno. FuseMount serves an implementation through jnr-fuse.
 */
public interface Filesystem {

    public FuseStat getattr(String path) throws FuseException;

    public String readlink(String path) throws FuseException;

    public FuseDirEnt[] getdir(String path) throws FuseException;

    public void mknod(String path, int mode, int rdev) throws FuseException;

    public void mkdir(String path, int mode) throws FuseException;

    public void unlink(String path) throws FuseException;

    public void rmdir(String path) throws FuseException;

    /** from is the link's content, to the path of the new link. */
    public void symlink(String from, String to) throws FuseException;

    public void rename(String from, String to) throws FuseException;

    public void link(String from, String to) throws FuseException;

    public void chmod(String path, int mode) throws FuseException;

    public void chown(String path, int uid, int gid) throws FuseException;

    public void truncate(String path, long size) throws FuseException;

    public void utime(String path, int atime, int mtime) throws FuseException;

    public FuseStatfs statfs() throws FuseException;

    /** Returns the file handle passed to read, write, flush, release and fsync. */
    public long open(String path, int flags) throws FuseException;

    /** Fills buf (capacity = bytes asked for) from its position; the bytes put are the bytes read. */
    public void read(String path, long fh, ByteBuffer buf, long offset) throws FuseException;

    /** buf holds the bytes to write at offset. */
    public void write(String path, long fh, boolean isWritepage, ByteBuffer buf, long offset) throws FuseException;

    public void flush(String path, long fh) throws FuseException;

    public void release(String path, long fh, int flags) throws FuseException;

    public void fsync(String path, long fh, boolean isDatasync) throws FuseException;
}
