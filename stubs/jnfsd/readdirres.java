package jnfsd;

/** Placeholder: not written yet. */
public class readdirres {

    public readdirres() {
        throw new UnsupportedOperationException("missing: readdirres.<init>");
    }

    public jnfsd.dirlist reply;

    public int status;
}
