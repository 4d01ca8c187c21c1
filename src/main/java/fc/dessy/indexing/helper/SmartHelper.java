package fc.dessy.indexing.helper;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/** Placeholder: not written yet. */
public class SmartHelper {

    public SmartHelper() {
        throw new UnsupportedOperationException("missing: SmartHelper.<init>");
    }

    public static ArrayList<String> getStopwords(String p0) throws FileNotFoundException {
        throw new UnsupportedOperationException("missing: SmartHelper.getStopwords");
    }
}
