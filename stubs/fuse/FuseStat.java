package fuse;

/**
 * Stand-in for FUSE-J's fuse.FuseStat: the attributes getattr answers (mode holds type and
 * permission bits, times are seconds since the epoch).
 */
public class FuseStat {

    public int mode;
    public int nlink;
    public int uid;
    public int gid;
    public long size;
    public int atime;
    public int mtime;
    public int ctime;
    public int blocks;

    public FuseStat() {
    }

    public String toString() {
        return "FuseStat[mode=" + Integer.toOctalString(mode) + ", nlink=" + nlink + ", uid=" + uid
                + ", gid=" + gid + ", size=" + size + ", mtime=" + mtime + "]";
    }
}
