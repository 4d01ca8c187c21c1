package fc.dessy.indexing.util;

import fc.syxaw.hierfs.SyxawFile;

/** Placeholder: not written yet. */
public class MimeTypes {

    public static String getFileMimeType(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: MimeTypes.getFileMimeType");
    }
}
