package fc.syxaw.fs;

/** Placeholder: not written yet. */
public class SynchronizationServer implements Runnable {

    public void run() {
        throw new UnsupportedOperationException("missing: SynchronizationServer.run");
    }

    public SynchronizationServer(Object p0) {
        throw new UnsupportedOperationException("missing: SynchronizationServer.<init>");
    }
}
