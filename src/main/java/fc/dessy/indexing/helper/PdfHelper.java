package fc.dessy.indexing.helper;

/** Placeholder: not written yet. */
public class PdfHelper {

    public PdfHelper() {
        throw new UnsupportedOperationException("missing: PdfHelper.<init>");
    }
}
