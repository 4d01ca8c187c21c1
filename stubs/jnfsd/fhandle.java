package jnfsd;

/** Placeholder: not written yet. */
public class fhandle {

    public fhandle(byte[] p0) {
        throw new UnsupportedOperationException("missing: fhandle.<init>");
    }
}
