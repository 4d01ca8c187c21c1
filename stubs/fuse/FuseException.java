package fuse;

/** Stand-in for FUSE-J's fuse.FuseException: an error answered to the kernel as -errno. */
public class FuseException extends Exception {

    private int errno = 5;

    public FuseException(String msg) {
        super(msg);
    }

    public FuseException initErrno(int errno) {
        this.errno = errno;
        return this;
    }

    public int getErrno() {
        return errno;
    }
}
