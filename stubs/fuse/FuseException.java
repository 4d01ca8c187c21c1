package fuse;

/** Placeholder: not written yet. */
public class FuseException extends Exception {

    public FuseException(String p0) {
        throw new UnsupportedOperationException("missing: FuseException.<init>");
    }

    public FuseException initErrno(int p0) {
        throw new UnsupportedOperationException("missing: FuseException.initErrno");
    }
}
