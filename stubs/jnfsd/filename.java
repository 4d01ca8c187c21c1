package jnfsd;

/** Placeholder: not written yet. */
public class filename {

    public filename(String p0) {
        throw new UnsupportedOperationException("missing: filename.<init>");
    }
}
