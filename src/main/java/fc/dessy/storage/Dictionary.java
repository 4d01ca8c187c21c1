package fc.dessy.storage;

import fc.util.midp.ds.bloom.BloomFilter;

/** Placeholder: not written yet. */
public class Dictionary {

    public Dictionary(boolean p0, boolean p1) {
        throw new UnsupportedOperationException("missing: Dictionary.<init>");
    }

    public void flushBuffer() {
        throw new UnsupportedOperationException("missing: Dictionary.flushBuffer");
    }

    public BloomFilter getBloomFilter() {
        throw new UnsupportedOperationException("missing: Dictionary.getBloomFilter");
    }

    public long getId(String p0) {
        throw new UnsupportedOperationException("missing: Dictionary.getId");
    }

    public long getId(String p0, boolean p1) {
        throw new UnsupportedOperationException("missing: Dictionary.getId");
    }

    public String getWord(long p0) {
        throw new UnsupportedOperationException("missing: Dictionary.getWord");
    }
}
