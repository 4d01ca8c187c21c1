package fc.dessy.ui.fuse;

import fc.dessy.api.DessyApi;
import fc.dessy.api.VirtualDir;
import fc.dessy.ui.Util;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.log.Log;

import fuse.FuseDirEnt;
import fuse.FuseException;
import fuse.FuseStat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Attributes, listings and links of DeFuse, the FUSE view of the root folder. Real files and
 * directories show as they are; virtual directories ("any:", "any:/word") as directories; the
 * entries of a virtual value directory as symlinks to the matching files under the mount point;
 * "metadata:NAME" in such a directory as a read-only file holding NAME's metadata. A symlink made
 * into a virtual value directory tags its target, an unlink there untags it.
 *
 * nameMap (owned by DeFuse) maps "<virtual dir path>/<entry name>" to the file for names the
 * query results alone don't resolve: duplicate names, told apart as in NfsLib by "-" plus the
 * base64 UID before the suffix, and names given to new symlinks.
 */
public class FsLib {

    private static final int S_IFDIR = 0040000;
    private static final int S_IFREG = 0100000;
    private static final int S_IFLNK = 0120000;
    private static final int ENOENT = 2;

    /**
     * Fills ft from the real file or directory f. Returns 0, or ENOENT if it can't be read.
     */
    public static int fill_attributes(SyxawFile f, FuseStat ft) {
        try {
            Map<String, Object> a = Files.readAttributes(Paths.get(Util.absPath(f)),
                    "unix:mode,nlink,uid,gid,size,lastAccessTime,lastModifiedTime,ctime");
            ft.mode = (Integer) a.get("mode");
            ft.nlink = (Integer) a.get("nlink");
            ft.uid = (Integer) a.get("uid");
            ft.gid = (Integer) a.get("gid");
            ft.size = (Long) a.get("size");
            ft.blocks = (int) ((ft.size + 511) / 512);
            ft.atime = seconds(a.get("lastAccessTime"));
            ft.mtime = seconds(a.get("lastModifiedTime"));
            ft.ctime = seconds(a.get("ctime"));
            return 0;
        } catch (IOException e) {
            Log.log("Cannot read attributes of " + f + ": " + e, Log.DEBUG);
            return ENOENT;
        }
    }

    private static int seconds(Object fileTime) {
        return (int) (((FileTime) fileTime).toMillis() / 1000);
    }

    /**
     * Fills ft for the metadata file of the real file f: a read-only regular file as long as f's
     * metadata, with f's owner and times.
     */
    public static int fill_attributes_metafile(SyxawFile f, FuseStat ft) {
        int ok = fill_attributes(f, ft);
        if (ok != 0) return ok;
        ft.mode = S_IFREG | 0444;
        ft.nlink = 1;
        ft.size = Util.metadataSize(f);
        ft.blocks = (int) ((ft.size + 511) / 512);
        return 0;
    }

    /**
     * Fills ft for a virtual directory: a directory with the root folder's owner and times.
     */
    public static int fill_attributes_virtual(SyxawFile f, FuseStat ft) {
        int ok = fill_attributes(Syxaw.getFile(ServerConfig.ROOT_FOLDER_FILE.getAbsolutePath()), ft);
        if (ok != 0) return ok;
        ft.mode = S_IFDIR | 0755;
        ft.nlink = 2;
        ft.size = 0;
        ft.blocks = 0;
        return 0;
    }

    /**
     * Fills ft for an entry of a virtual value directory: a symlink, or the metadata file for a
     * "metadata:NAME" entry.
     */
    public static int fill_attributes_vv(SyxawFile f, FuseStat ft) {
        if (VirtualDir.swMetadata(f.getName())) {
            SyxawFile w = Util.getMetaFile(f);
            if (w == null) return ENOENT;
            return fill_attributes_metafile(w, ft);
        }
        int ok = fill_attributes_virtual(f, ft);
        if (ok != 0) return ok;
        ft.mode = S_IFLNK | 0777;
        ft.nlink = 1;
        return 0;
    }

    /**
     * Type bits of a directory entry: special (virtual) directories and real directories are
     * directories, anything else a regular file.
     */
    public static int getMode(SyxawFile f, boolean special) {
        if (special || f.isDirectory()) return S_IFDIR;
        return S_IFREG;
    }

    /**
     * Lists a virtual directory such as "any:": its values, then its special directories, all of
     * them directories.
     */
    public static FuseDirEnt[] handleVirtualReaddir(SyxawFile f) {
        List<String> names = new ArrayList<String>();
        Set<String> entries = DessyApi.getEntries(f);
        if (entries != null) names.addAll(entries);
        String[] vds = VirtualDir.getSpecialDirs(f);
        if (vds != null) {
            for (int i = 0; i < vds.length; i++) names.add(vds[i]);
        }
        FuseDirEnt[] ret = new FuseDirEnt[names.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new FuseDirEnt();
            ret[i].name = names.get(i);
            ret[i].mode = S_IFDIR;
        }
        return ret;
    }

    /**
     * Lists a virtual value directory such as "any:/word": the matching files as symlinks. The
     * first file of a name keeps it; later ones get "-" plus their base64 UID before the suffix
     * ("a.txt" becomes "a-UID.txt") and are registered in nameMap.
     */
    public static FuseDirEnt[] handleVirtualEntryReaddir(SyxawFile f, HashMap<String, SyxawFile> nameMap) {
        List<SyxawFile> results = DessyApi.getResults(f);
        if (results == null) results = new ArrayList<SyxawFile>();
        Set<String> seen = new HashSet<String>();
        FuseDirEnt[] ret = new FuseDirEnt[results.size()];
        for (int i = 0; i < ret.length; i++) {
            SyxawFile nf = results.get(i);
            StringBuffer name = new StringBuffer(nf.getName());
            if (!seen.add(name.toString())) {
                int suffixdot = name.lastIndexOf(".");
                String suff = "-" + nf.getUid().toBase64();
                if (suffixdot < 0)
                    name.append(suff);
                else
                    name.insert(suffixdot, suff);
                nameMap.put(key(f, name.toString()), nf);
            }
            ret[i] = new FuseDirEnt();
            ret[i].name = name.toString();
            ret[i].mode = S_IFLNK;
        }
        return ret;
    }

    private static String key(SyxawFile dir, String name) {
        return Util.absPath(dir) + "/" + name;
    }

    /**
     * The file an entry of a virtual value directory stands for (the name without a "metadata:"
     * prefix), or null.
     */
    private static SyxawFile resolve(SyxawFile dir, String name, HashMap<String, SyxawFile> nameMap) {
        if (!VirtualDir.isvv(dir)) return null;
        if (VirtualDir.swMetadata(name)) name = VirtualDir.clipUmbrella(name, false);
        SyxawFile f = nameMap.get(key(dir, name));
        if (f == null) f = DessyApi.getResult(dir, name);
        return f;
    }

    /**
     * Target of the virtual entry at path: the matching file's path under the mount point, or null
     * if the name matches no file.
     */
    public static String readLink(String path, HashMap<String, SyxawFile> nameMap, String mountedRoot) {
        SyxawFile f = Util.absFile(path);
        SyxawFile target = resolve(f.getParentFile(), f.getName(), nameMap);
        if (target == null) return null;
        return Util.absPathSwitchRoot(target, mountedRoot);
    }

    /**
     * Makes the symlink "to" with content "from": "to" must lie in a virtual value directory, and
     * "from" (absolute, or relative to that directory) name a file under the mount point or the
     * root folder, or an entry of another virtual value directory. The file is tagged with the
     * directory's query.
     */
    public static void symlink(String from, String to, HashMap<String, SyxawFile> nameMap, String mountedRoot)
            throws FuseException {
        SyxawFile link = Util.absFile(to);
        SyxawFile dir = link.getParentFile();
        if (!VirtualDir.isvv(dir)) {
            throw new FuseException("Symlinks can only be made in virtual directories: " + to).initErrno(1);
        }
        String p = from;
        if (!p.startsWith("/")) {
            p = mountedRoot + to.substring(0, to.lastIndexOf('/') + 1) + from;
        }
        p = Paths.get(p).normalize().toString();
        String root = ServerConfig.ROOT_FOLDER_FILE.getAbsolutePath();
        SyxawFile target = null;
        if (p.equals(mountedRoot) || p.startsWith(mountedRoot + "/")) {
            target = Util.absFile(p.substring(mountedRoot.length()));
        } else if (p.equals(root) || p.startsWith(root + "/")) {
            target = Syxaw.getFile(p);
        } else {
            throw new FuseException("Link target outside the file system: " + from).initErrno(1);
        }
        if (!target.exists()) target = resolve(target.getParentFile(), target.getName(), nameMap);
        if (target == null || !target.exists()) {
            throw new FuseException("Link target not found: " + from).initErrno(ENOENT);
        }
        Log.log("Tagging " + target + " by symlink " + to, Log.DEBUG);
        Util.tag(dir, target);
        nameMap.put(key(dir, link.getName()), target);
    }

    /**
     * Removes path: an entry of a virtual value directory is untagged from the directory's query,
     * a real file deleted.
     */
    public static void unlink(String path, HashMap<String, SyxawFile> nameMap) throws FuseException {
        SyxawFile f = Util.absFile(path);
        SyxawFile dir = f.getParentFile();
        if (f.exists()) {
            if (!f.delete()) throw new FuseException("Cannot delete " + f).initErrno(5);
            DessyApi.fileRemoved(f);
            return;
        }
        if (VirtualDir.swMetadata(f.getName())) {
            throw new FuseException("Metadata files cannot be removed: " + path).initErrno(1);
        }
        SyxawFile target = resolve(dir, f.getName(), nameMap);
        if (target == null) throw new FuseException("No entry " + path).initErrno(ENOENT);
        Log.log("Untagging " + target + " by unlink " + path, Log.DEBUG);
        Util.untag(dir, target);
        nameMap.remove(key(dir, f.getName()));
    }
}
