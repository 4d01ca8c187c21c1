package fc.dessy.lang;

/** Placeholder: not written yet. */
public class Stemmer {

    public static String stem(String p0) {
        throw new UnsupportedOperationException("missing: Stemmer.stem");
    }
}
