package fc.syxaw.tool;

/** Placeholder: not written yet. */
public class SocketCLIServer {

    public static SocketCLIServer getInstance() {
        throw new UnsupportedOperationException("missing: SocketCLIServer.getInstance");
    }

    public void start() {
        throw new UnsupportedOperationException("missing: SocketCLIServer.start");
    }
}
