package fuse;

/** Stand-in for FUSE-J's fuse.FuseStatfs: the file system figures statfs answers. */
public class FuseStatfs {

    public int blockSize;

    public int blocks;

    public int blocksFree;

    public int files;

    public int filesFree;

    public int namelen;

    public FuseStatfs() {
    }
}
