/*
 * Serves NFS lookup, directory listing and removal for virtual directories whose contents come
 * from query results instead of a physical directory. The readdir entry points gather names or
 * result files and hand them to a pager that returns at most 42 entries per reply. For repeated
 * result names they first store a UID-qualified alias in the shared static nameMap. Lookup and
 * remove find an alias through that map only after a listing has registered it. Each readdir
 * handler also records the last listed directory in Util.
 */
package fc.dessy.ui.nfs;

import fc.dessy.api.DessyApi;
import fc.dessy.api.VirtualDir;
import fc.dessy.ui.Util;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jnfsd.dirlist;
import jnfsd.diropres;
import jnfsd.entry;
import jnfsd.filename;
import jnfsd.nfscookie;
import jnfsd.nfsstat;
import jnfsd.readdirres;

public class NfsLib {

    // User cookies must be negative to distinguish them from auto-generated cookies (see virtualReaddir)
    private static final int USER_COOKIE = 0x80000000;

    /**
     * Cookie placed on the final entry of a listing; a readdir called with it returns an empty
     * reply marked eof.
     */
    private static final int LAST_ENTRY = 1;
    // Maximum number of entries returned per readdir reply
    private static final int ENTRY_BATCH = 42;

    /**
     * Maps "dirName/aliasedName" to the result file for names that repeat in one virtual
     * directory. It is created lazily by whichever method first needs it and is keyed by the
     * directory's name alone, not its path.
     */
    private static HashMap<String,SyxawFile> nameMap;


	/**
	 * A file that VirtualDir.ispv accepts gets type-1 attributes and a plain UID handle. Otherwise
	 * the passed file is dropped and the name is resolved by alias, then query result, then
	 * physical child. A metadir gives it type-4 attributes, any other directory type 0. If filling
	 * the attributes fails, their status is returned with no handle set.
	 */
	static diropres vvLookup(String fileName, SyxawFile file, SyxawFile dir, diropres ret) {
        if (VirtualDir.ispv(file)) {
            ret.status = nfs_misc.fill_attributes_virtual(file, ret.diropres.attributes, 1);
            if (ret.status != nfsstat.NFS_OK)
                return ret;
            ret.diropres.file = SyxawAdapter.UIDToNfsFh(file.getUid());
            return ret;
        }
        // Resolve link in a virtual dir (the rare case)
        file = null;

        // Only names containing '-' can be aliases made by handleVirtualEntryReaddir, so other
        // names skip the map.
        if (fileName.contains("-")) {
            String toGet = dir.getName() + "/" + fileName;
            if (nameMap == null) {
                nameMap = new HashMap<String,SyxawFile>();
            }
            file = nameMap.get(toGet);
            Log.log("Got: " + toGet + " -> " + file, Log.DEBUG);
        }
        if (file == null)
            file = DessyApi.getResult(dir, fileName);
        if (file == null)
            file = Syxaw.getFile(dir,fileName);

        if (nfs_misc.isMetadir(dir))
            ret.status = nfs_misc.fill_attributes_virtual(file, ret.diropres.attributes, 4);
        else
            ret.status = nfs_misc.fill_attributes_virtual(file, ret.diropres.attributes, 0);

        if (ret.status != nfsstat.NFS_OK)
            return ret;

        // The handle type matches the attribute type above, so SyxawAdapter.isSpecialFh later
        // reports 4 or 0 for this handle.
        if (nfs_misc.isMetadir(dir))
            ret.diropres.file = SyxawAdapter.UIDToNfsSpecialFh(file.getUid(), 4);
        else
            ret.diropres.file = SyxawAdapter.UIDToNfsSpecialFh(file.getUid(), 0);

        return ret;
    }

    /**
     * Lists the result files of a virtual entry directory. Before paging, it registers an alias
     * for every repeat of a name, so that virtualEntryReaddir shows the alias for those files.
     */
    static readdirres handleVirtualEntryReaddir(SyxawFile f, int cookie) {
        List<SyxawFile> dirList = DessyApi.getResults(f);
        {
            // Check for dupe names and register!
            HashSet<String> uniqueNames = new HashSet<String>();
            Iterator<SyxawFile> it = dirList.iterator();
            while (it.hasNext())
                uniqueNames.add(it.next().getName());

            it = dirList.iterator();
            while (it.hasNext()) {
                SyxawFile nf = it.next();
                StringBuffer nextName = new StringBuffer();
                nextName.append(nf.getName());

                // Check for repeated names
                if (uniqueNames.contains(nextName.toString())) {
                    // The first file seen with a name removes that name from the set and keeps its
                    // plain name. Later files with the same name no longer find it and fall
                    // through to get an alias. Example: results a.txt, a.txt, b leave the first
                    // a.txt and b plain and register only the second a.txt.
                    uniqueNames.remove(nextName.toString());
                    continue;
                }
                if (nameMap == null) {
                    nameMap = new HashMap<String,SyxawFile>();
                }
                // Disambiguate the repeated name with the UID before the suffix
                int suffixdot = nextName.lastIndexOf(".");
                // The '-' plus base64 UID goes before the last dot, or at the end when there is
                // none: "a.txt" becomes "a-<uid>.txt". virtualEntryReaddir rebuilds the same
                // string to find the alias, so both builders must stay identical.
                String suff = "-" + nf.getUid().toBase64();
                if (suffixdot < 0)
                    nextName.append(suff);
                else
                    nextName.insert(suffixdot, suff);
                nameMap.put(f.getName() + "/" + nextName, nf);
            }
        }
        readdirres ret = virtualEntryReaddir(dirList, f, cookie);
        // Keeps the directory and its full, unpaged result list in Util.
        Util.lastEitherVirtualReadDir = Util.absPath(f);
        Util.lastVirtualEntryReadDirResult = dirList;
        return ret;
    }

    /**
     * Children are the entry names from DessyApi.getEntries followed by any special directories; a
     * null entry set adds nothing.
     */
    static readdirres handleVirtualReaddir(SyxawFile f, int cookie) {
        ArrayList<String> dirList = new ArrayList<String>();
        Set<String> entries = DessyApi.getEntries(f);
        if (entries != null)
            dirList.addAll(entries);
        String[] vds = VirtualDir.getSpecialDirs(f);
        if (vds != null && vds.length > 0) {
            for (int i = 0; i < vds.length; i++)
            dirList.add(vds[i]);
        }
        readdirres ret = virtualReaddir(dirList, f, cookie);
        // For "sync:" and "sync-md:" the remembered listing is cleared instead of set.
        if (!(f.getName().equals("sync:") || f.getName().equals("sync-md:"))) {
            Util.lastEitherVirtualReadDir = Util.absPath(f);
            Util.lastVirtualReadDirResult = dirList;
        } else {
            Util.lastEitherVirtualReadDir = null;
            Util.lastVirtualReadDirResult = null;
        }
        return ret;
    }

    /**
     * Each entry's cookie is the hash of the name after it ORed with USER_COOKIE, or LAST_ENTRY
     * for the final name, so the next call resumes at the first name whose hash matches. Any
     * Throwable is logged and yields null.
     */
    @SuppressWarnings("deprecation")
    static readdirres virtualReaddir(List<String> dirList, SyxawFile f, int cookie) {
        try {
            // view contents
            readdirres ret = new readdirres();
            ret.status = nfsstat.NFS_OK;
            ret.reply = new dirlist();
            ret.reply.entries = null;
            ret.reply.eof = false;


            // find start point
            int startvalue = 0;
            // entrycounter caps a reply at ENTRY_BATCH. eof is true only when everything from
            // startvalue fits: with 100 names, calls starting at 0, 42 and 84 return 42, 42 and 16
            // entries, and only the last sets eof.
            int entrycounter = 0;
            entry curr = null;
            entry next = null;
            int size = dirList.size();

            if (cookie == LAST_ENTRY) {
                Log.log("Cookie indicates read past EOF, returning emptyness-- incorrect?",Log.ERROR);
                ret.reply.eof = true;
                ret.status = nfsstat.NFS_OK;
                return ret;
            } else if (cookie == 0) {
                startvalue = 0;
            } else {
                startvalue = -1;
                // Linear scan for the resume point; when two names share a hash the earlier wins.
                // An unknown cookie, such as one from before the list changed, restarts at 0.
                for (int i=0;i<size && startvalue == -1;i++) {
                    // userCookie: negative (to avoid collision with auto generated cookies), maps to long as positive:
                    startvalue = ((dirList.get(i).hashCode() | USER_COOKIE) == cookie) ? i : (-1);
                }
                if (startvalue == -1) {
                    Log.log("Dir cookie not found, sending from start -- maybe incorrect? c=" + cookie, Log.ERROR);
                    startvalue = 0;
                }
            }

            // get entries
            for (int i=startvalue; i<size && entrycounter < ENTRY_BATCH; i++) {
                SyxawFile g = f.getChildFile(dirList.get(i));
                entrycounter++;
                next = new entry();
                next.fileid = nfs_misc.getfileid(g);
                next.name = new filename(g.getName());
                int nextCookie = LAST_ENTRY;
                if (i+1<size) {
                    nextCookie = dirList.get(i+1).hashCode() | USER_COOKIE;
                }
                // Equality means a later name hashes to the incoming cookie, so resuming with it
                // would land on the same earlier name again; this is only logged.
                if (nextCookie == cookie)
                    Log.log("Cookie loop! file: " + dirList.get(i+1),Log.FATAL);
                next.cookie = new nfscookie(new byte[4]);
                nfs_misc.int_to_byte(nextCookie, next.cookie.value);
                next.nextentry = null;

                if (ret.reply.entries == null) {
                    ret.reply.entries = next;
                } else {
                    curr.nextentry = next;
                }
                curr = next;
            }


            // done?
            if (size-startvalue > ENTRY_BATCH)
                ret.reply.eof = false;
            else
                ret.reply.eof = true;
            return ret;
        } catch (Throwable th) {
            Log.log("Throwable in virtual read!! ",Log.FATAL,th);
            return null;
        }
    }

    /**
     * Uses the same paging and cookie scheme as virtualReaddir, but over result files whose
     * cookies hash toString(). A null list is treated as empty, giving an empty reply with eof
     * true. File ids use type 4 in a metadir and 0 elsewhere, matching vvLookup's handles.
     */
    @SuppressWarnings("deprecation")
    static readdirres virtualEntryReaddir(List<SyxawFile> dirList, SyxawFile f, int cookie) {
        // view contents
        readdirres ret = new readdirres();
        ret.status = nfsstat.NFS_OK;
        ret.reply = new dirlist();
        ret.reply.entries = null;
        ret.reply.eof = false;


        // find start point
        int startvalue = 0;
        int entrycounter = 0;
        entry curr = null;
        entry next = null;
        if (dirList == null)
            dirList = new ArrayList<SyxawFile>();
        int size = dirList.size();

        if (cookie == LAST_ENTRY) {
            Log.log("Cookie indicates read past EOF, returning emptiness-- incorrect?",Log.ERROR);
            ret.reply.eof = true;
            ret.status = nfsstat.NFS_OK;
            return ret;
        } else if (cookie == 0) {
            startvalue = 0;
        } else {
            startvalue = -1;
            for (int i=0;i<size && startvalue == -1;i++) {
                // userCookie: negative (to avoid collision with auto generated cookies), maps to long as positive:
                startvalue = ((dirList.get(i).toString().hashCode() | USER_COOKIE) == cookie) ? i : (-1);
            }
            if (startvalue == -1) {
                Log.log("Dir cookie not found, sending from start -- maybe incorrect? c=" + cookie, Log.ERROR);
                startvalue = 0;
            }
        }

        boolean metadir = nfs_misc.isMetadir(f);


        // get entries
        for (int i=startvalue; i<size && entrycounter < ENTRY_BATCH; i++) {

            SyxawFile nf = dirList.get(i);
            entrycounter++;
            next = new entry();
            next.fileid = nfs_misc.getSpecialFileId(nf, metadir ? 4 : 0);
            Log.log("File " + nf + " uidnum=" + VarLongUtil.varLongToLong(nf.getUid().getBytes()) + " got id=" + next.fileid,Log.DEBUG);

            String baseName = nf.getName();
            StringBuffer nextName = new StringBuffer(baseName);
            // The alias is shown only if handleVirtualEntryReaddir registered this exact
            // UID-qualified name for this directory name. Other files, including the first holder
            // of a repeated name, keep their base name.
            if (nameMap != null) {
                // Use the UID-qualified name if it was registered as a duplicate
                int suffixdot = nextName.lastIndexOf(".");
                String suff = "-" + nf.getUid().toBase64();
                if (suffixdot < 0)
                    nextName.append(suff);
                else {
                    nextName.insert(suffixdot, suff);
                }
                SyxawFile nmf = nameMap.get(f.getName() + "/" + nextName);
                if (nmf != null) {
                    next.name = new filename(nextName.toString());
                } else {
                    next.name = new filename(baseName);
                }
            } else {
                next.name = new filename(baseName);
            }
            int nextCookie = LAST_ENTRY;
            if (i+1<size) {
                nextCookie = dirList.get(i+1).toString().hashCode() | USER_COOKIE;
            }
            if (nextCookie == cookie)
                Log.log("Cookie loop! file: " + dirList.get(i+1),Log.FATAL);
            if (nextCookie == cookie)
                Log.log("Cookie loop",Log.FATAL);
            next.cookie = new nfscookie(new byte[4]);
            nfs_misc.int_to_byte(nextCookie, next.cookie.value);
            next.nextentry = null;

            if (ret.reply.entries == null) {
                ret.reply.entries = next;
            } else {
                curr.nextentry = next;
            }
            curr = next;
        }


        // done?
        if (size-startvalue > ENTRY_BATCH)
            ret.reply.eof = false;
        else
            ret.reply.eof = true;
        return ret;
    }

	/**
	 * Resolves the name through nameMap, then the query results. Returns NFSERR_IO if neither finds
	 * it, else untags the file from the dir and returns NFS_OK.
	 */
	static int handleVirtualRemove(SyxawFile dir, String fname) {
        {
            Log.log("NFS virtual remove for " + dir.toString() + "/" + fname,Log.DEBUG);
            // query is used only in the error message below.
            String query = dir.getParentFile().getName() + dir.getName();
            SyxawFile f = null;
            if (nameMap != null) {
                f = nameMap.get(dir.getName() + "/" + fname);
            }
            if (f == null) {
                f = DessyApi.getResult(dir, fname);
            }
            if (f == null) {
                Log.log("Cannot identify file to delete: " + query + " -> " + fname,Log.ERROR);
                return nfsstat.NFSERR_IO;
            }
            Util.untag(dir, f);
        }
        return nfsstat.NFS_OK;
    }

}
