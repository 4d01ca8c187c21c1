package fc.syxaw.util;

/** Placeholder: not written yet. */
public class LruCache implements Cache {

    public LruCache(int p0, int p1) {
        throw new UnsupportedOperationException("missing: LruCache.<init>");
    }

    public Object get(Object p0) {
        throw new UnsupportedOperationException("missing: LruCache.get");
    }

    public void put(Object p0, Object p1) {
        throw new UnsupportedOperationException("missing: LruCache.put");
    }
}
