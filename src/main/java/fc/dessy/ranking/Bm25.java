package fc.dessy.ranking;

/** Placeholder: not written yet. */
public class Bm25 {

    public static double propWeight(String p0) {
        throw new UnsupportedOperationException("missing: Bm25.propWeight");
    }
}
