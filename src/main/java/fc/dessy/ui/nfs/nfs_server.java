package fc.dessy.ui.nfs;

/** Placeholder: not written yet. */
public class nfs_server {

    public nfs_server() {
        throw new UnsupportedOperationException("missing: nfs_server.<init>");
    }

    public void addMountedRoot(String p0) {
        throw new UnsupportedOperationException("missing: nfs_server.addMountedRoot");
    }

    public String getMountedRoot() {
        throw new UnsupportedOperationException("missing: nfs_server.getMountedRoot");
    }

    public void run() {
        throw new UnsupportedOperationException("missing: nfs_server.run");
    }
}
