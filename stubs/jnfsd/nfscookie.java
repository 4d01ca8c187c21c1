package jnfsd;

/** Placeholder: not written yet. */
public class nfscookie {

    public nfscookie(byte[] p0) {
        throw new UnsupportedOperationException("missing: nfscookie.<init>");
    }

    public byte[] value;
}
