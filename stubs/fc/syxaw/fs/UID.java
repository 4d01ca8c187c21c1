package fc.syxaw.fs;

/** Placeholder: not written yet. */
public class UID {

    public static UID createFromBase64(String p0) {
        throw new UnsupportedOperationException("missing: UID.createFromBase64");
    }

    public static UID createFromBytes(byte[] p0) {
        throw new UnsupportedOperationException("missing: UID.createFromBytes");
    }

    public byte[] getBytes() {
        throw new UnsupportedOperationException("missing: UID.getBytes");
    }

    public String toBase64() {
        throw new UnsupportedOperationException("missing: UID.toBase64");
    }
}
