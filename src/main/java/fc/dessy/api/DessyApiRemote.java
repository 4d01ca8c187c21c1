package fc.dessy.api;

import fc.util.connection.ServerConnection;
import java.io.IOException;

/** Placeholder: not written yet. */
public class DessyApiRemote implements Runnable {

    public void run() {
        throw new UnsupportedOperationException("missing: DessyApiRemote.run");
    }

    public DessyApiRemote(int p0) {
        throw new UnsupportedOperationException("missing: DessyApiRemote.<init>");
    }

    public int port;

    public ServerConnection ss;

    protected void createServer() throws IOException {
        throw new UnsupportedOperationException("missing: DessyApiRemote.createServer");
    }
}
