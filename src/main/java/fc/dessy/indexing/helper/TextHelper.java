package fc.dessy.indexing.helper;

import java.io.BufferedReader;
import java.util.List;

/** Placeholder: not written yet. */
public class TextHelper {

    public TextHelper() {
        throw new UnsupportedOperationException("missing: TextHelper.<init>");
    }

    public static List<String> nextWords(String p0, BufferedReader p1) {
        throw new UnsupportedOperationException("missing: TextHelper.nextWords");
    }
}
