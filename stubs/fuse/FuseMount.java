package fuse;

/** Placeholder: not written yet. */
public class FuseMount {

    public static void mount(String[] p0, Filesystem p1) {
        throw new UnsupportedOperationException("missing: FuseMount.mount");
    }
}
