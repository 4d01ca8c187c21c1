package fc.syxaw.api;

/** Placeholder: not written yet. */
public interface Metadata {

    public long getLength();

    public long getModTime();
}
