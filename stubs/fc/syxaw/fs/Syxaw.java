package fc.syxaw.fs;

import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.Toolkit;

/** Placeholder: not written yet. */
public class Syxaw {

    public static SyxawFile getFile(UID p0) {
        throw new UnsupportedOperationException("missing: Syxaw.getFile");
    }

    public static SyxawFile getFile(SyxawFile p0, String p1) {
        throw new UnsupportedOperationException("missing: Syxaw.getFile");
    }

    public static SyxawFile getFile(String p0) {
        throw new UnsupportedOperationException("missing: Syxaw.getFile");
    }

    public static Object getLockManager() {
        throw new UnsupportedOperationException("missing: Syxaw.getLockManager");
    }

    public static fc.syxaw.storage.hfsbase.Toolkit getToolkit() {
        throw new UnsupportedOperationException("missing: Syxaw.getToolkit");
    }
}
