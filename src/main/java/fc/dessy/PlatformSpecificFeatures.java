/*
 * Holds the startup hooks that touch the host platform: redirecting standard streams into the log,
 * placing the working and root folders next to the class path, and starting the FUSE mount, NFS
 * daemon, sync server and command-line servers. The FUSE, NFS and sync methods each start a new
 * thread; pipeCliAsync and rdzCliAsync hand off to the server's own start method.
 */
package fc.dessy;

import fc.dessy.ui.fuse.DeFuse;
import fc.dessy.ui.nfs.mainline;
import fc.syxaw.fs.SynchronizationServer;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.syxaw.tool.PipeCLIServer;
import fc.syxaw.tool.RendezvousCLI;
import fc.util.SystemProperties;
import fc.util.log.Log;

import fuse.FuseMount;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;

public class PlatformSpecificFeatures {
	static boolean init = false;
	
	public static final void setLogStreams() {
		final OutputStream err = Log.getLogStream(Log.ERROR);
		final OutputStream out = Log.getLogStream(Log.INFO);
		System.setErr(new PrintStream(err));
		System.setOut(new PrintStream(out));
		
		// Printed through the replaced System.out, so the property dump lands in the INFO log
		// stream.
		final Set<Map.Entry<Object,Object>> s = System.getProperties().entrySet();
		System.out.println("Sysprops:\n------------------------------");
		for (final Map.Entry<Object,Object> e : s) {
		    System.out.println(e.getKey()+"="+e.getValue());
		}
		System.out.println("------------------------------");
	}
	
	public static final void fixLinuxPath() {
		final String dirS = SystemProperties.getProperty(
		        "user.dir");
		final String srootS = SystemProperties.getProperty(
		"syxaw.rootfolder");
		final String cpS = SystemProperties.getProperty(
		        "java.class.path");
		
		File dir = new File(dirS);
		final File cp = new File(cpS);
		// Only a class path naming one existing file passes; several entries joined by the path
		// separator form a name that does not exist, so "user.dir" stays put. Example: class path
		// /opt/dessy/dessy.jar with "user.dir" /home/u moves "user.dir" to /opt/dessy when that
		// folder is writable.
		if (cp.exists()) {
		    final File cpdir = cp.getParentFile();
		
		    if (cpdir != null && dir != null && !cpdir.equals(dir) &&
		            cpdir.canWrite()) {
		        SystemProperties.setProperty(
		                "user.dir", cpdir.getAbsolutePath());
		        dir = cpdir;
		    }
		}
		
		final File f = new File(dir, "image");
		// A failure to create "image" is only logged; the root property below is still pointed at
		// it.
		if (!f.isDirectory() && !f.mkdir()) {
		    Log.error("Could not create syxaw root folder!");
		}
		
		// An explicitly set "syxaw.rootfolder" wins over the computed image folder.
		if (srootS == null)
		    SystemProperties.setProperty(
		    "syxaw.rootfolder", f.getAbsolutePath());
	}
	

	public static final void fuseMountAsync() {
		Log.log("Mounting Dessy fuse fs at "+DessyConfig.FUSE, Log.INFO);
		new Thread(new Runnable() {
		    public void run() {
		        try {
					Log.debug("java.library.path="+
					System.getProperty("java.library.path"));
		            final DeFuse fusefs = new DeFuse(DessyConfig.FUSE);
					// "-f" and "-s" are FUSE's foreground and single-threaded flags; "nonempty"
					// allows mounting over a folder that already holds files.
					FuseMount.mount(new String[] {"-f", "-s", "-o", "nonempty",
					        DessyConfig.FUSE} , fusefs);
		            Log.log("Dessy FUSE fs created at " + ServerConfig.ROOT_FOLDER +
		                    " and mounted at " + DessyConfig.FUSE, Log.INFO);
		        } catch (final IOException e) {
		            Log.log("Could not create fuse fs at "+DessyConfig.FUSE,
		                    Log.INFO, e);
		        } catch (final java.lang.Throwable e) {
		            Log.log("Could not mount fuse fs at "+DessyConfig.FUSE,
		                    Log.INFO, e);
		        }
		    }
		}
		).start();
	}

	public static final void nfsdRunAsync() {
		new Thread(new Runnable() {
		    public void run() {
		        mainline.main(new String[0]);
		    }
		}
	).start();
	}

	public static final void syncServerAsync() {
		(new Thread(new SynchronizationServer(Syxaw.getLockManager()))).start();
	}

	/**
	 * When called from DessyMain, System.out has already been redirected into the log by
	 * setLogStreams.
	 */
	public static final void pipeCliAsync() {
		(new PipeCLIServer()).start(System.in, System.out);
	}

	public static final void rdzCliAsync() {
		RendezvousCLI.getInstance().start();
	}
}
