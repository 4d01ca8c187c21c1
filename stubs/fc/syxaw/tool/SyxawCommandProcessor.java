package fc.syxaw.tool;

import java.io.OutputStream;

/** Placeholder: not written yet. */
public class SyxawCommandProcessor {

    public void exec(String p0, OutputStream p1) {
        throw new UnsupportedOperationException("missing: SyxawCommandProcessor.exec");
    }

    public static SyxawCommandProcessor getInstance() {
        throw new UnsupportedOperationException("missing: SyxawCommandProcessor.getInstance");
    }
}
