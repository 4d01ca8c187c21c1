package fuse;

/** Placeholder: not written yet. */
public class FuseStat {

    public FuseStat() {
        throw new UnsupportedOperationException("missing: FuseStat.<init>");
    }
}
