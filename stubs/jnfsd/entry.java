package jnfsd;

/** Placeholder: not written yet. */
public class entry {

    public entry() {
        throw new UnsupportedOperationException("missing: entry.<init>");
    }

    public jnfsd.nfscookie cookie;

    public int fileid;

    public jnfsd.filename name;

    public jnfsd.entry nextentry;
}
