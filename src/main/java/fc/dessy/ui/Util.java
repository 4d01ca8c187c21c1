package fc.dessy.ui;

import fc.dessy.api.DessyApi;
import fc.dessy.api.VirtualDir;
import fc.dessy.querying.Query;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.log.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers shared by the FUSE and NFS front ends. The readdir cache fields below are
 * static, so every caller in the process sees and clears the same cache.
 */
public class Util {
    public static final String OPERATOR_OR = "operator:or";

    // Helper strings to obtain consistent vvd readdir lookups
    public static String lastEitherVirtualReadDir = null;
    /**
     * Cached listings for the directory named by lastEitherVirtualReadDir, which holds its uid in
     * base64. clearCache always resets all three fields together.
     */
    public static List<String> lastVirtualReadDirResult = null;
    public static List<SyxawFile> lastVirtualEntryReadDirResult = null;

    /**
     * Get file object of absolute relative-path
     * 
     * @param path
     * @return
     */
    public static SyxawFile absFile(String path) {
        if (path == null) return null;
        return Syxaw.getFile(ServerConfig.ROOT_FOLDER_FILE.getAbsolutePath() + "/" + path);
    }

    /**
     * Return the absolute path of the given file
     * 
     * @param f
     * @return
     */
    public static String absPath(SyxawFile f) {
        if (f == null) return null;
        return f.toString();
    }

    /**
     * Return absolute path in a filesystem with new root
     * 
     * @param f
     * @param newRoot
     * @return
     */
    public static String absPathSwitchRoot(SyxawFile f, String newRoot) {
        String abs = absPath(f);
        if (abs == null || !abs.startsWith(ServerConfig.ROOT_FOLDER)) {
            return null;
        } else {
            // Swaps the ROOT_FOLDER prefix for newRoot, e.g. ROOT_FOLDER "/srv/r", path
            // "/srv/r/a/b", newRoot "/m" gives "/m/a/b". Paths outside ROOT_FOLDER, or a null
            // file, give null.
            return newRoot + abs.substring(ServerConfig.ROOT_FOLDER.length());
        }
    }

    /**
     * Return file in a filesystem with new root
     * 
     * @param f
     * @param newRoot
     * @return
     */
    public static SyxawFile absFileSwitchRoot(SyxawFile f, String newRoot) {
        String abs = absPathSwitchRoot(f, newRoot);
        if (abs != null) {
            return Syxaw.getFile(abs);
        }
        return null;
    }

    /**
     * Untag a target according to parent virtual directory
     * 
     * @param vdirPath
     * @param target
     */
    public static void untag(SyxawFile vdirPath, SyxawFile target) {
        gentag(vdirPath, target, true);
    }

    /**
     * Tag a target according to parent virtual directory
     * 
     * @param vdirPath
     * @param target
     */
    public static void tag(SyxawFile vdirPath, SyxawFile target) {
        gentag(vdirPath, target, false);
    }

    /**
     * Generic tag/untag method
     * 
     * @param vdirPath
     * @param target
     * @param untag
     */
    public static void gentag(SyxawFile vdirPath, SyxawFile target, boolean untag) {
        // Construct info about what to tag according to vdir path
        LinkedList<List<Object>> qs = Query.getQuerySets(vdirPath);
        // Skip first 'and' rule
        Iterator<List<Object>> it = qs.iterator();
        // The first query set returned for the path is never applied as a tag; only the sets after
        // it are.
        if (it.hasNext()) it.next();
        // Walk through queries..
        while (it.hasNext()) {
            List<Object> queries = it.next();
            Iterator<Object> itq = queries.iterator();
            // Walk through query's sets
            while (itq.hasNext()) {
                // Every element of a query set must be a String, or this cast throws
                // ClassCastException.
                String q = (String) itq.next();
                if (!q.equals(OPERATOR_OR)) {
                    // Tag if a simple matching query
                    int p = q.indexOf(':');
                    // Entries without a ':' cannot be split into a property and a value, so they
                    // are skipped.
                    if (p < 0) continue;
                    // prop keeps its trailing colon: "color:red" gives prop "color:" and val
                    // "red", and the cache path becomes ROOT_FOLDER + "/color:/red".
                    String prop = q.substring(0, p + 1);
                    String val = q.substring(p + 1);
                    if (untag) {
                        // Remove simple 'prop:val' tag directly
                        Log.log("Untagging: " + q + " -> " + target, Log.INFO);
                        // Untagging passes the whole "prop:val" string, while tagging below passes
                        // the split parts.
                        DessyApi.untag(target, q);
                    } else {
                        // Tag with 'prop:val' allowing multivaluation
                        // (logical)
                        Log.log("Dessy adding: " + prop + val + " to file \"" + target.toString(),
                                Log.INFO);
                        DessyApi.tag(target, prop, val);
                    }

                    // Clear query's directory's cache
                    Log.log("Clearing cache for " + ServerConfig.ROOT_FOLDER + "/" + prop + "/" + val, Log.INFO);
                    // Runs after each tag or untag so the query directory's cached listing is not
                    // served stale.
                    Util.clearCache(Syxaw.getFile(ServerConfig.ROOT_FOLDER + "/" + prop + "/" + val));
                }
            }
        }

    }

    /**
     * Clear any cached (virtual-dir) directories from f's view
     * 
     * @param f
     */
    public static void clearCache(SyxawFile f) {
        // A null file clears the cache unconditionally. Otherwise it is cleared only when f's uid
        // matches the cached directory.
        if (f == null) {
            lastEitherVirtualReadDir = null;
            lastVirtualEntryReadDirResult = null;
            lastVirtualReadDirResult = null;
        } else {
            String fu = f.getUid().toBase64();
            if (fu.equals(lastEitherVirtualReadDir)) {
                lastEitherVirtualReadDir = null;
                lastVirtualEntryReadDirResult = null;
                lastVirtualReadDirResult = null;
            }
        }
    }

    /**
     * Notify that a file has changed and touch its dates
     * 
     * @param f
     */
    public static void fileModified(SyxawFile f) {
        // Listeners are notified before the dates are touched. The dates matter because they can
        // be used for caching.
        DessyApi.fileChanged(f);
        // Touch file, may have changed, date can be used for caching
        f.setLink(null, true, true, true, true);
        // Try setting c/m date without setting length
        f.setLocal(null, true, true);
    }

    /**
     * Get appropriate metafile file in a virtual folder
     * 
     * @param f
     *            virtual file
     * @return metafile file
     */
    public static SyxawFile getMetaFile(SyxawFile f) {
        // Returns the first entry of the parent's query results that matches, or null if none
        // does. The name test comes first, then the uid form.
        List<SyxawFile> dirList = Query.getResults(f.getParentFile());
        SyxawFile w = null;
        Iterator<SyxawFile> it = dirList.iterator();
        int suffixdot = f.getName().lastIndexOf('.');
        while (it.hasNext()) {
            SyxawFile temp = it.next();
            // Try direct file comparison
            if (temp.getName().equals(VirtualDir.clipUmbrella(f.getName(), false))) {
                w = temp;
                break;
            }
            // Try match with vvd format
            else if (f.getName().endsWith(temp.getUid().toBase64() +
                    (suffixdot >= 0 ? f.getName().substring(suffixdot) : ""))) {
                w = temp;
                break;
            } 
        }
        return w;
    }

    /**
     * Get metadata size of file
     * 
     * @param f
     * @return
     */
    public static int metadataSize(SyxawFile f) {
        String md = DessyApi.getMetadata(f);
        if (md != null) {
            // Counts bytes in the platform default charset, not characters. Null metadata counts
            // as 0.
            return md.getBytes().length;
        } else {
            return 0;
        }
    }

}
