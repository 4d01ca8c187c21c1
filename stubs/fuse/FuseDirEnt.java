package fuse;

/** Placeholder: not written yet. */
public class FuseDirEnt {

    public FuseDirEnt() {
        throw new UnsupportedOperationException("missing: FuseDirEnt.<init>");
    }

    public int mode;

    public String name;
}
