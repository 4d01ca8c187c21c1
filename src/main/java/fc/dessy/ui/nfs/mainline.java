/*
 * Starts the ONC RPC services: it reuses a running portmapper or starts an embedded one, then
 * launches the NFS and MOUNT servers on their own threads. When it started the portmapper itself,
 * the main thread waits for that portmapper's service thread to end.
 */
package fc.dessy.ui.nfs;

import fc.util.log.Log;

import org.acplt.oncrpc.apps.jportmap.OncRpcEmbeddedPortmap;

public class mainline {

    public static void main(String args[]) {
        OncRpcEmbeddedPortmap pm = null;
        Log.log("Checking for PORTMAP Server...", Log.INFO);
        if (OncRpcEmbeddedPortmap.isPortmapRunning()) {
            Log.log("PORTMAP Server found.", Log.INFO);
        } else {
            Log.log("PORTMAP Server not found.", Log.INFO);
            try {
                Log.log("Starting PORTMAP Server", Log.INFO);
                // pm stays null when a portmapper was already running or startup failed, and then
                // main returns right after starting the server threads.
                pm = new OncRpcEmbeddedPortmap();
            } catch (Throwable th) {
                Log.log("Failed to start PORTMAP Server", Log.FATAL,th);
            }
        }

        new nfs_thread().start();
        new mount_thread().start();

        if (pm != null) {
            try {
                pm.getEmbeddedPortmapServiceThread().join();
            } catch (Throwable th) {
                Log.log("We were interrupted",Log.ERROR,th);
            }
            Log.log("PORTMAP Server exited", Log.INFO);
            Log.log("PORTMAP Server exited", Log.INFO);
        }
    }

    static class nfs_thread extends Thread {
        public void run() {
            setName("NFS Server");
            try {
                Log.log("Starting NFS Server",Log.INFO);
                new nfs_server().run();
                Log.log("NFS Server exited",Log.INFO);
                // A normal return of the NFS server ends the whole process with status 1; a thrown
                // failure is only logged and the process keeps running.
                System.exit(1);
            } catch (Throwable th) {
                Log.log("NFS Server failed",Log.FATAL,th);
            }
        }
    }

    static class mount_thread extends Thread {
        public void run() {
            setName("MOUNT Server");
            try {
                Log.log("Starting MOUNT Server",Log.INFO);
                new mount_server().run();
                Log.log("MOUNT Server exited",Log.INFO);
            } catch (Throwable th) {
                Log.log("MOUNT Server failed",Log.FATAL,th);
            }
        }
    }
}
