package fc.syxaw.storage.hfsbase;

import java.io.File;
import java.util.Iterator;

/** Placeholder: not written yet. */
public abstract class ObjectDb {

    public ObjectDb(File p0, boolean p1) {
        throw new UnsupportedOperationException("missing: ObjectDb.<init>");
    }

    public void delete(String p0) {
        throw new UnsupportedOperationException("missing: ObjectDb.delete");
    }

    protected Object deserialize(byte[] p0) {
        throw new UnsupportedOperationException("missing: ObjectDb.deserialize");
    }

    public Iterator keys() {
        throw new UnsupportedOperationException("missing: ObjectDb.keys");
    }

    public Object lookup(String p0) {
        throw new UnsupportedOperationException("missing: ObjectDb.lookup");
    }

    protected byte[] serialize(Object p0) {
        throw new UnsupportedOperationException("missing: ObjectDb.serialize");
    }

    public void update(String p0, Object p1) {
        throw new UnsupportedOperationException("missing: ObjectDb.update");
    }
}
