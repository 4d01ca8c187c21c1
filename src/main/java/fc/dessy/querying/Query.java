package fc.dessy.querying;

import fc.syxaw.hierfs.SyxawFile;
import java.util.LinkedList;
import java.util.List;

/** Placeholder: not written yet. */
public class Query {

    public static LinkedList<List<Object>> getQuerySets(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: Query.getQuerySets");
    }

    public static List<SyxawFile> getResults(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: Query.getResults");
    }

    public static void invalidateCache() {
        throw new UnsupportedOperationException("missing: Query.invalidateCache");
    }

    public static boolean isRoot(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: Query.isRoot");
    }
}
