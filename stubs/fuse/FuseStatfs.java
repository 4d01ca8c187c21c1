package fuse;

/** Placeholder: not written yet. */
public class FuseStatfs {

    public FuseStatfs() {
        throw new UnsupportedOperationException("missing: FuseStatfs.<init>");
    }

    public int blockSize;

    public int blocks;

    public int blocksFree;

    public int files;

    public int filesFree;

    public int namelen;
}
