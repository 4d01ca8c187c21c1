package fuse;

/** Stand-in for FUSE-J's fuse.FuseDirEnt: one directory entry, its name and type bits (mode). */
public class FuseDirEnt {

    public String name;

    public int mode;

    public FuseDirEnt() {
    }
}
