package fc.syxaw.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Placeholder: not written yet. */
public class Util {

    public static byte[] copyAndDigestStream(InputStream p0, OutputStream p1) throws IOException {
        throw new UnsupportedOperationException("missing: Util.copyAndDigestStream");
    }

    public static boolean isEmpty(String p0) {
        throw new UnsupportedOperationException("missing: Util.isEmpty");
    }

    public static class Sink extends OutputStream {
        public void write(int b) {
            throw new UnsupportedOperationException("missing: Sink.write");
        }
        public Sink() {
            throw new UnsupportedOperationException("missing: Sink.<init>");
        }
    }
}
