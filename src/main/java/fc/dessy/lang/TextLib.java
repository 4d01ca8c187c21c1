package fc.dessy.lang;

import java.util.ArrayList;
import java.util.Set;

/** Placeholder: not written yet. */
public class TextLib {

    public static char[] SPLIT_CHARS;

    public static Set<String> STOPWORDS;

    public static String[][] replaceArray;

    public static void addStopWords(ArrayList<String> p0) {
        throw new UnsupportedOperationException("missing: TextLib.addStopWords");
    }

    public static String cleanup(String p0) {
        throw new UnsupportedOperationException("missing: TextLib.cleanup");
    }

    public static String cleanup(String p0, boolean p1, boolean p2) {
        throw new UnsupportedOperationException("missing: TextLib.cleanup");
    }
}
