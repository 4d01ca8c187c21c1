package jnfsd;

/** Placeholder: not written yet. */
public class nfs_fh {

    public nfs_fh() {
        throw new UnsupportedOperationException("missing: nfs_fh.<init>");
    }

    public byte[] data;
}
