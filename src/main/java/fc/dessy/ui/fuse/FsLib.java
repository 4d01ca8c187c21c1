package fc.dessy.ui.fuse;

import fc.syxaw.hierfs.SyxawFile;
import fuse.FuseDirEnt;
import fuse.FuseStat;
import java.util.HashMap;

/** Placeholder: not written yet. */
public class FsLib {

    public static int fill_attributes(SyxawFile p0, FuseStat p1) {
        throw new UnsupportedOperationException("missing: FsLib.fill_attributes");
    }

    public static int fill_attributes_metafile(SyxawFile p0, FuseStat p1) {
        throw new UnsupportedOperationException("missing: FsLib.fill_attributes_metafile");
    }

    public static int fill_attributes_virtual(SyxawFile p0, FuseStat p1) {
        throw new UnsupportedOperationException("missing: FsLib.fill_attributes_virtual");
    }

    public static int fill_attributes_vv(SyxawFile p0, FuseStat p1) {
        throw new UnsupportedOperationException("missing: FsLib.fill_attributes_vv");
    }

    public static int getMode(SyxawFile p0, boolean p1) {
        throw new UnsupportedOperationException("missing: FsLib.getMode");
    }

    public static FuseDirEnt[] handleVirtualEntryReaddir(SyxawFile p0, HashMap<String, SyxawFile> p1) {
        throw new UnsupportedOperationException("missing: FsLib.handleVirtualEntryReaddir");
    }

    public static FuseDirEnt[] handleVirtualReaddir(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: FsLib.handleVirtualReaddir");
    }

    public static String readLink(String p0, HashMap<String, SyxawFile> p1, String p2) {
        throw new UnsupportedOperationException("missing: FsLib.readLink");
    }

    public static void symlink(String p0, String p1, HashMap<String, SyxawFile> p2, String p3) {
        throw new UnsupportedOperationException("missing: FsLib.symlink");
    }

    public static void unlink(String p0, HashMap<String, SyxawFile> p1) {
        throw new UnsupportedOperationException("missing: FsLib.unlink");
    }
}
