package fc.dessy.ui.nfs;

import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jnfsd.dirpath;
import jnfsd.exportnode;
import jnfsd.exports;
import jnfsd.fhstatus;
import jnfsd.groups;
import jnfsd.mountServerStub;
import jnfsd.mountbody;
import jnfsd.mountlist;
import jnfsd.name;
import jnfsd.nfsstat;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.server.OncRpcCallInformation;

/**
 * MOUNT v1 server. The root folder is the one export, named "/" (its server path works too);
 * MNT gives the root handle and records the client, UMNT and UMNTALL drop the records.
 */
public class mount_server extends mountServerStub {

    /** Mount records, each {client host, path}. */
    private final List<String[]> mounts = new ArrayList<String[]>();
    private final ThreadLocal<String> caller = new ThreadLocal<String>();

    public mount_server() throws OncRpcException, IOException {
        super();
    }

    /** Notes the calling host for the procedure about to run. */
    public void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version, int procedure)
            throws OncRpcException, IOException {
        caller.set(call.peerAddress == null ? "" : call.peerAddress.getHostAddress());
        super.dispatchOncRpcCall(call, program, version, procedure);
    }

    public void MOUNTPROC_NULL_1() {
    }

    public fhstatus MOUNTPROC_MNT_1(dirpath path) {
        fhstatus ret = new fhstatus();
        String p = path.value;
        if (!p.equals("/") && !p.equals(ServerConfig.ROOT_FOLDER_FILE.getAbsolutePath())) {
            Log.log("MOUNT refused for " + p, Log.WARNING);
            ret.fhs_status = nfsstat.NFSERR_NOENT;
            return ret;
        }
        ret.fhs_status = 0;
        ret.fhs_fhandle = SyxawAdapter.UIDToFh(SyxawAdapter.getRootUID());
        synchronized (mounts) {
            mounts.add(new String[] {caller.get(), p});
        }
        Log.log("Mounted " + p + " by " + caller.get(), Log.INFO);
        return ret;
    }

    public mountlist MOUNTPROC_DUMP_1() {
        mountlist ret = new mountlist();
        synchronized (mounts) {
            for (int i = mounts.size() - 1; i >= 0; i--) {
                mountbody b = new mountbody();
                b.ml_hostname = new name(mounts.get(i)[0]);
                b.ml_directory = new dirpath(mounts.get(i)[1]);
                b.ml_next = ret;
                ret = new mountlist(b);
            }
        }
        return ret;
    }

    public void MOUNTPROC_UMNT_1(dirpath path) {
        unmount(path.value);
    }

    public void MOUNTPROC_UMNTALL_1() {
        unmount(null);
    }

    /** Drops the caller's records of path, or all of them for null. */
    private void unmount(String path) {
        synchronized (mounts) {
            for (Iterator<String[]> i = mounts.iterator(); i.hasNext(); ) {
                String[] m = i.next();
                if (m[0].equals(caller.get()) && (path == null || m[1].equals(path)))
                    i.remove();
            }
        }
    }

    /** The one export, open to all hosts. */
    public exports MOUNTPROC_EXPORT_1() {
        exportnode e = new exportnode();
        e.ex_dir = new dirpath("/");
        e.ex_groups = new groups();
        e.ex_next = new exports();
        return new exports(e);
    }

    public exports MOUNTPROC_EXPORTALL_1() {
        return MOUNTPROC_EXPORT_1();
    }
}
