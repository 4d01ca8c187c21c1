package fuse;

/** Placeholder: not written yet. */
public interface Filesystem {


}
