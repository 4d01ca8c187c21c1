/*
 * Declares a Bloom filter over records of type E: adding one record or a list, collection or array
 * of them, membership tests, deletion by Key, and serialization through DataOutput and DataInput.
 */
package fc.util.midp.ds.bloom;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface BloomFilter<E> {
    public abstract boolean add(E record);
    public abstract boolean membershipTest(E record);
    public abstract void add(List<E> records);
    public abstract void add(Collection<E> records);
    public abstract void add(E[] records);
    public abstract void delete(Key node);
    public abstract void write(DataOutput out) throws IOException;
    public abstract void readFields(DataInput in) throws IOException;
}
