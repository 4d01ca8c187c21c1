package fc.dessy.ui.nfs;

import fc.util.log.Log;

import org.acplt.oncrpc.apps.jportmap.OncRpcEmbeddedPortmap;

public class mainline {

    /**
     * Starts an embedded portmapper only if none is running. The NFS and MOUNT servers start even
     * if that fails.
     */
    public static void main(String args[]) {
        OncRpcEmbeddedPortmap pm = null;
        Log.log("Checking for PORTMAP Server...", 6);
        if (OncRpcEmbeddedPortmap.isPortmapRunning()) {
            Log.log("PORTMAP Server found.", 6);
        } else {
            Log.log("PORTMAP Server not found.", 6);
            try {
                Log.log("Starting PORTMAP Server", 6);
                pm = new OncRpcEmbeddedPortmap();
            } catch (Throwable th) {
                Log.log("Failed to start PORTMAP Server", 15,th);
            }
        }

        new nfs_thread().start();
        new mount_thread().start();

        // Only when this process owns the portmapper does main wait for its service thread.
        if (pm != null) {
            try {
                pm.getEmbeddedPortmapServiceThread().join();
            } catch (Throwable th) {
                Log.log("We were interrupted",12,th);
            }
            Log.log("PORTMAP Server exited", 6);
            Log.log("PORTMAP Server exited", 6);
        }
    }

    static class nfs_thread extends Thread {
        public void run() {
            setName("NFS Server");
            try {
                Log.log("Starting NFS Server",6);
                new nfs_server().run();
                Log.log("NFS Server exited",6);
                // A normal return of the NFS server ends the whole process. A failure is only
                // logged.
                System.exit(1);
            } catch (Throwable th) {
                Log.log("NFS Server failed",15,th);
            }
        }
    }

    static class mount_thread extends Thread {
        public void run() {
            setName("MOUNT Server");
            try {
                Log.log("Starting MOUNT Server",6);
                new mount_server().run();
                Log.log("MOUNT Server exited",6);
            } catch (Throwable th) {
                Log.log("MOUNT Server failed",15,th);
            }
        }
    }
}
