/*
 * Mounts a Filesystem written against FUSE-J's interface by going through jnr-fuse rather than
 * FUSE-J's own native binding: mount sorts the arguments into jnr-fuse options and one mount
 * point, and Adapter maps each jnr-fuse callback onto the matching Filesystem call, with a
 * FuseException turned into a negative errno.
 */
package fuse;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jnr.ffi.Pointer;
import ru.serce.jnrfuse.FuseFillDir;
import ru.serce.jnrfuse.FuseStubFS;
import ru.serce.jnrfuse.struct.FileStat;
import ru.serce.jnrfuse.struct.FuseFileInfo;
import ru.serce.jnrfuse.struct.Statvfs;
import ru.serce.jnrfuse.struct.Timespec;

/**
 * Stand-in for FUSE-J's fuse.FuseMount: mount(args, fs) mounts fs for real through the served
 * jnr-fuse (libfuse 2, Debian fuse + libfuse2) and returns when the file system is unmounted
 * (fusermount -u MOUNTPOINT). args are FUSE-J's: options such as "-s" (single-threaded) and
 * "-o opt", and the mount point last.
 */
public class FuseMount {

    public static void mount(String[] args, Filesystem fs) {
        String mountPoint = null;
        List<String> opts = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-o") && i + 1 < args.length) {
                opts.add(args[i]);
                opts.add(args[++i]);
            } else if (args[i].startsWith("-")) {
                // jnr-fuse always runs in the foreground ("-f").
                if (!args[i].equals("-f")) opts.add(args[i]);
            } else {
                mountPoint = args[i];
            }
        }
        if (mountPoint == null) throw new IllegalArgumentException("No mount point in arguments");
        new Adapter(fs).mount(Paths.get(mountPoint), true, false, opts.toArray(new String[0]));
    }

    /** Answers jnr-fuse's calls with the FUSE-J Filesystem's, errors as -errno. */
    static class Adapter extends FuseStubFS {
        private final Filesystem fs;

        Adapter(Filesystem fs) {
            this.fs = fs;
        }

        private static int fail(Throwable t) {
            if (t instanceof FuseException) return -((FuseException) t).getErrno();
            System.err.println("FUSE call failed: " + t);
            t.printStackTrace();
            return -5;
        }

        /** A call whose only answer is success or a FuseException. */
        private interface Call {
            void run() throws FuseException;
        }

        /** 0 when c succeeds, else -errno. */
        private static int call(Call c) {
            try {
                c.run();
                return 0;
            } catch (Throwable t) {
                return fail(t);
            }
        }

        public int getattr(String path, FileStat stat) {
            return call(() -> {
                FuseStat s = fs.getattr(path);
                stat.st_mode.set(s.mode);
                stat.st_nlink.set(s.nlink);
                stat.st_uid.set(s.uid);
                stat.st_gid.set(s.gid);
                stat.st_size.set(s.size);
                stat.st_blocks.set(s.blocks);
                stat.st_atim.tv_sec.set(s.atime);
                stat.st_mtim.tv_sec.set(s.mtime);
                stat.st_ctim.tv_sec.set(s.ctime);
            });
        }

        public int readlink(String path, Pointer buf, long size) {
            return call(() -> {
                byte[] b = fs.readlink(path).getBytes(StandardCharsets.UTF_8);
                int n = (int) Math.min(b.length, size - 1);
                buf.put(0, b, 0, n);
                buf.putByte(n, (byte) 0);
            });
        }

        public int readdir(String path, Pointer buf, FuseFillDir filler, long offset, FuseFileInfo fi) {
            return call(() -> {
                FuseDirEnt[] ents = fs.getdir(path);
                // Entries go to the filler without their mode, so the type bits in FuseDirEnt.mode
                // never reach the kernel here, whereas FUSE-J passes them on with each entry.
                filler.apply(buf, ".", null, 0);
                filler.apply(buf, "..", null, 0);
                for (FuseDirEnt e : ents) {
                    if (e != null) filler.apply(buf, e.name, null, 0);
                }
            });
        }

        public int mknod(String path, long mode, long rdev) {
            return call(() -> fs.mknod(path, (int) mode, (int) rdev));
        }

        public int mkdir(String path, long mode) {
            return call(() -> fs.mkdir(path, (int) mode));
        }

        public int unlink(String path) {
            return call(() -> fs.unlink(path));
        }

        public int rmdir(String path) {
            return call(() -> fs.rmdir(path));
        }

        public int symlink(String oldpath, String newpath) {
            return call(() -> fs.symlink(oldpath, newpath));
        }

        public int rename(String oldpath, String newpath) {
            return call(() -> fs.rename(oldpath, newpath));
        }

        public int link(String oldpath, String newpath) {
            return call(() -> fs.link(oldpath, newpath));
        }

        public int chmod(String path, long mode) {
            return call(() -> fs.chmod(path, (int) mode));
        }

        public int chown(String path, long uid, long gid) {
            return call(() -> fs.chown(path, (int) uid, (int) gid));
        }

        public int truncate(String path, long size) {
            return call(() -> fs.truncate(path, size));
        }

        public int utimens(String path, Timespec[] timespec) {
            return call(() -> fs.utime(path, (int) timespec[0].tv_sec.get(), (int) timespec[1].tv_sec.get()));
        }

        public int statfs(String path, Statvfs stbuf) {
            return call(() -> {
                FuseStatfs s = fs.statfs();
                stbuf.f_bsize.set(s.blockSize);
                stbuf.f_frsize.set(s.blockSize);
                stbuf.f_blocks.set(s.blocks);
                stbuf.f_bfree.set(s.blocksFree);
                stbuf.f_bavail.set(s.blocksFree);
                stbuf.f_files.set(s.files);
                stbuf.f_ffree.set(s.filesFree);
                stbuf.f_favail.set(s.filesFree);
                stbuf.f_namemax.set(s.namelen);
            });
        }

        public int open(String path, FuseFileInfo fi) {
            return call(() -> fi.fh.set(fs.open(path, fi.flags.get())));
        }

        public int read(String path, Pointer buf, long size, long offset, FuseFileInfo fi) {
            try {
                ByteBuffer b = ByteBuffer.allocate((int) size);
                fs.read(path, fi.fh.longValue(), b, offset);
                buf.put(0, b.array(), 0, b.position());
                return b.position();
            } catch (Throwable t) {
                return fail(t);
            }
        }

        public int write(String path, Pointer buf, long size, long offset, FuseFileInfo fi) {
            try {
                byte[] b = new byte[(int) size];
                buf.get(0, b, 0, b.length);
                // isWritepage is always false here, whereas FUSE-J hands on the kernel's writepage
                // flag.
                fs.write(path, fi.fh.longValue(), false, ByteBuffer.wrap(b), offset);
                return b.length;
            } catch (Throwable t) {
                return fail(t);
            }
        }

        public int flush(String path, FuseFileInfo fi) {
            return call(() -> fs.flush(path, fi.fh.longValue()));
        }

        public int release(String path, FuseFileInfo fi) {
            return call(() -> fs.release(path, fi.fh.longValue(), fi.flags.get()));
        }

        public int fsync(String path, int isdatasync, FuseFileInfo fi) {
            return call(() -> fs.fsync(path, fi.fh.longValue(), isdatasync != 0));
        }
    }
}
