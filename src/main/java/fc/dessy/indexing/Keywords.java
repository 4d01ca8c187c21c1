package fc.dessy.indexing;

/** Placeholder: not written yet. */
public class Keywords {

    public Keywords(boolean p0, String p1) {
        throw new UnsupportedOperationException("missing: Keywords.<init>");
    }

    public String keywords;

    public String uid;

    public int wordLimit;

    public String toStrings() {
        throw new UnsupportedOperationException("missing: Keywords.toStrings");
    }
}
