package fc.dessy.querying;

import fc.syxaw.hierfs.SyxawFile;

/** Placeholder: not written yet. */
public class QueryPlugins {

    public static String[] getSpecials(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: QueryPlugins.getSpecials");
    }

    public static String handleDynamic(String p0) {
        throw new UnsupportedOperationException("missing: QueryPlugins.handleDynamic");
    }
}
