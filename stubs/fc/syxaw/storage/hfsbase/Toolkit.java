package fc.syxaw.storage.hfsbase;

import java.io.File;

/** Placeholder: not written yet. */
public class Toolkit {

    public static File SYSTEM_FOLDER_FILE;

    public void check(boolean p0, boolean p1) {
        throw new UnsupportedOperationException("missing: Toolkit.check");
    }

    public void clean(boolean p0) {
        throw new UnsupportedOperationException("missing: Toolkit.clean");
    }

    public void init(boolean p0) {
        throw new UnsupportedOperationException("missing: Toolkit.init");
    }
}
