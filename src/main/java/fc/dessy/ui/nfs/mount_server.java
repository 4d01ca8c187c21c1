package fc.dessy.ui.nfs;

/** Placeholder: not written yet. */
public class mount_server {

    public mount_server() {
        throw new UnsupportedOperationException("missing: mount_server.<init>");
    }

    public void run() {
        throw new UnsupportedOperationException("missing: mount_server.run");
    }
}
