package fc.syxaw.util;

/** Placeholder: not written yet. */
public class Log {

    public static Object getStat(String p0, int p1) {
        throw new UnsupportedOperationException("missing: Log.getStat");
    }

    public static int getStatSize(String p0) {
        throw new UnsupportedOperationException("missing: Log.getStatSize");
    }
}
