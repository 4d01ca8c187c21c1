package fc.dessy.ui.nfs;

import fc.dessy.api.DessyApi;
import fc.dessy.api.VirtualDir;
import fc.dessy.ui.Util;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Creates a symlink in background after making sure that it's a valid file
 */
class SymlinkThread extends Thread {
    /**
     * Resolves the symlink target on its own thread and tags linkDir with it. Failures are only
     * logged.
     */
    SyxawFile linkDir = null;
    String targetPath = null;
    nfs_server server = null;
    public SymlinkThread(SyxawFile linkDir, SyxawFile linkName, String targetPath, nfs_server server) {
        this.linkDir = linkDir;
        this.targetPath = targetPath;
        this.server = server;
    }

    public synchronized void run() {
        String msg = handleTagging();
        if (msg != null)
            Log.log(msg,Log.ERROR);
    }

    /**
     * Returns null after tagging, or a message saying why no tag was made.
     */
    private String handleTagging() {
        boolean pathAbsolute = false;
        boolean found = true;

        if (targetPath.startsWith(ServerConfig.ROOT_FOLDER_FILE.getAbsolutePath()))
            pathAbsolute = true;
        else {

            String mRoot = server.getMountedRoot();
            if (mRoot != null && targetPath.startsWith(mRoot)) {
                // Map the path below the known mounted root onto the root folder
                targetPath = ServerConfig.ROOT_FOLDER_FILE.getAbsolutePath() + "/" + targetPath.substring(mRoot.length());
                pathAbsolute = true;
            } else {
                // As a last ditch, we find the first target path prefix that contains a .syxaw/qdb directory
                found = false;
                File[] roots = File.listRoots();
                String[] pathElements = targetPath.split("/");
                String root =  null;

                // Start with iterating through local file devices
                for (int i=0;i<roots.length;i++) {
                    root = roots[i].getAbsolutePath();
                    if (targetPath.startsWith(root)) {
                        pathAbsolute = true;
                        break;
                    }
                }
                if (pathAbsolute) {
                    // walk down the path until a .syxaw/qdb directory is found; if found once, stop mapping
                    for (int j=0;j<pathElements.length;j++) {
                        if (pathElements[j].trim().equals("")) // empty element
                            continue;
                        if (!root.endsWith("/"))
                            root = root + "/";
                        File dessyDir = new File(root + ".syxaw" + "/" + "qdb");
                        if (dessyDir.exists()) {
                            found = true;
                            // root is the mount root
                            server.addMountedRoot(root);

                            Log.log("Mounted Dessy root found: " + root, Log.DEBUG);
                            System.out.flush();
                            // Now unravel the rest of the target and fill into targetpath
                            StringBuffer rest = new StringBuffer();
                            for (int k=j;k<pathElements.length;k++) {
                                rest.append("/" + pathElements[k]);
                            }
                            targetPath = ServerConfig.ROOT_FOLDER_FILE.getAbsolutePath() + rest.toString();
                            Log.log("Target path translated to: " + targetPath, Log.DEBUG);
                            break;
                        }
                        root = root + pathElements[j] + "/";
                    }
                }
            }
        }
        if (pathAbsolute && !found)
            return "Target not found: \"" + targetPath + "\"";

        SyxawFile target = null;
        if (pathAbsolute)
            target = Syxaw.getFile(targetPath);
        else {
            SyxawFile parentDir = linkDir;
            // Each leading "../" climbs one level from linkDir.
            while (targetPath.startsWith("../")) {
                parentDir = parentDir.getParentFile();
                targetPath = targetPath.substring(3);
            }
            target = Syxaw.getFile(parentDir, targetPath);
            // A missing target is tolerated when its parent is a virtual dir, because it is
            // resolved by name from the results below.
            if (!target.exists() && !VirtualDir.isvv(target.getParentFile()))
                return "Target not found: \"" + target + "\"";

        }

        if (VirtualDir.isvv(target.getParentFile())) {
            // This is the situation where the user supplied a relative path to the cmd from
            // a virtual directory --> resolve the file'd name from UID
            List<SyxawFile> dirList = DessyApi.getResults(target.getParentFile());
            Log.log("Resolved results: " + dirList ,Log.DEBUG);
            if (dirList != null) {
                Iterator<SyxawFile> it = dirList.iterator();
                // Takes the first result whose name equals the target name and switches to the
                // real file with that UID. A name no result has is not found.
                SyxawFile temp = it.hasNext() ? it.next() : null;
                while (temp != null && !temp.getName().equals(target.getName())) {
                    temp = it.hasNext() ? it.next() : null;
                }
                if (temp == null)
                    return "Target not found: \"" + target + "\"";

                target = Syxaw.getFile(temp.getUid());
            }
            Log.log("Target in a virtual directory resolved to " + target.toString(), Log.DEBUG);
        }
        if (!target.getParentFile().exists())
            return target.getParentFile().toString() + " is not a physical dir or a virtual directory entry.";

        if (!isBelowRoot(target))
            return "Target outside the root folder: \"" + target + "\"";

        Util.tag(linkDir, target);
        return null;
    }

    /**
     * Compares canonical paths so ".." and symlinks are resolved. The separator is appended so
     * "/data/root2" is not taken as inside "/data/root". An IOException counts as outside.
     */
    private static boolean isBelowRoot(SyxawFile target) {
        try {
            String rootPath = ServerConfig.ROOT_FOLDER_FILE.getCanonicalPath();
            String targetCanon = new File(target.toString()).getCanonicalPath();
            String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
            return targetCanon.equals(rootPath) || targetCanon.startsWith(rootPrefix);
        } catch (IOException x) {
            return false;
        }
    }
}
