package fc.syxaw.tool;

import java.io.InputStream;
import java.io.PrintStream;

/** Placeholder: not written yet. */
public class PipeCLIServer {

    public PipeCLIServer() {
        throw new UnsupportedOperationException("missing: PipeCLIServer.<init>");
    }

    public void start(InputStream p0, PrintStream p1) {
        throw new UnsupportedOperationException("missing: PipeCLIServer.start");
    }
}
