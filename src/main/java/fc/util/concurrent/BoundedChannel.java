package fc.util.concurrent;

/** A channel capable of holding only a limited number of objects */
public interface BoundedChannel extends Channel {
    /** report max capacity */
    int capacity();
}
