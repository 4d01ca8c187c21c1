package fc.syxaw.util;

/** Placeholder: not written yet. */
public interface Cache {

    public Object get(Object p0);

    public void put(Object p0, Object p1);
}
