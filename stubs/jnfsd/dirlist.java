package jnfsd;

/** Placeholder: not written yet. */
public class dirlist {

    public dirlist() {
        throw new UnsupportedOperationException("missing: dirlist.<init>");
    }

    public jnfsd.entry entries;

    public boolean eof;
}
