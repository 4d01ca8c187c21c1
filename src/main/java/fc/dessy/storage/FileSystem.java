package fc.dessy.storage;

/** Placeholder: not written yet. */
public class FileSystem {

    public static FileSystem FS_INSTANCE;

    public long getFileCount() {
        throw new UnsupportedOperationException("missing: FileSystem.getFileCount");
    }
}
