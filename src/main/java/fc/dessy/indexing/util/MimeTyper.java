package fc.dessy.indexing.util;

import java.io.InputStream;

/** Placeholder: not written yet. */
public class MimeTyper {

    public MimeTyper(InputStream p0) {
        throw new UnsupportedOperationException("missing: MimeTyper.<init>");
    }

    public void close() {
        throw new UnsupportedOperationException("missing: MimeTyper.close");
    }

    public String getMimeType() {
        throw new UnsupportedOperationException("missing: MimeTyper.getMimeType");
    }
}
