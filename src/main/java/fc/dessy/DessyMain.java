/*
 * Starts Dessy: it loads properties, decides whether the store needs initialising, sets up
 * logging, checks the root, optionally cleans, initialises and checks the store, then launches the
 * configured services before setting up the index and the remote APIs. The static init flag, true
 * unless a "qdb" entry already exists under the syxaw prefix folder, is passed on to IndexKeeper.
 */
package fc.dessy;

import fc.dessy.api.DessyApiRemote;
import fc.dessy.api.IndexKeeper;
import fc.dessy.api.LiveQueryServer;
import fc.dessy.api.SecureRemoteApi;
import fc.syxaw.fs.Config;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.syxaw.tool.SocketCLIServer;
import fc.util.SystemProperties;
import fc.util.log.Log;
import fc.util.log.StreamLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

public class DessyMain {
	
	/**
	 * Constructing an instance runs the whole startup with no arguments.
	 */
	public DessyMain() throws FileNotFoundException {
	    main(new String[0]);
	}
	
	static boolean init = false;
	public static void main(String[] args) throws FileNotFoundException {
		// Reading NOSYXRUNNER loads DessyConfig, so its static block has already adjusted
		// "user.dir", the log file and the syxaw properties before getProps reads the property
		// set.
		if (!DessyConfig.NOSYXRUNNER)
			SystemProperties.setProperties(getProps());
		else SystemProperties.getProperty(
				Translations.PROPERTY_INDEXING_CRAWL, "true");
		
		// Initialize toolkit
		init = true;
		// An existing "qdb" entry in this folder marks a store set up before, so init is cleared
		// and the store is re-initialised only if STARTUP_INITFS asks.
		File fs = new File(ServerConfig.ROOT_FOLDER+File.separator+ServerConfig.SYXAW_PREFIX);
		if (fs.exists() && fs.isDirectory()) {
			if (new File(fs, "qdb").exists()) {
				init = false;
			}
		}

		// Initialize FS
		Syxaw.getToolkit();

		// Set stdout & stderr streams

		final String logfile = SystemProperties.getProperty("fc.log.file");
		// A null file name logs to standard output, the literal "false" leaves the logger
		// unchanged, and any other value names a file to log to.
		if (logfile == null || !logfile.equals("false")) {
			try {
			    Log.setLogger(logfile != null ?
			            new StreamLogger(new PrintStream(new FileOutputStream(logfile))) : // Use the specified file
			                new StreamLogger(System.out)); // Use std.
			} catch (final IOException e) {
				// FileOutputStream reports a file it cannot open with FileNotFoundException, an
				// IOException, so logging falls back to standard output.
				Log.setLogger(new StreamLogger(System.out));
				Log.log("Opening file "+logfile+" failed ("+e+"), using sysout.",
						Log.ERROR);
			}
		}

		Log.log("Debugs: "+Log.isEnabled(Log.DEBUG)+", Warnings: "+
		Log.isEnabled(Log.WARNING), Log.WARNING);
		
		// Done after the logger is set, so the redirected System.out and System.err feed the
		// chosen log.
		PlatformSpecificFeatures.setLogStreams();
		
		if (!ServerConfig.ROOT_FOLDER_FILE.exists()) {
		    Log.log("Root "+ServerConfig.ROOT_FOLDER_FILE+" does not exist!!",
		            Log.ERROR);
		    throw new FileNotFoundException(
		            "Root "+ServerConfig.ROOT_FOLDER_FILE+" does not exist!!");
		}

		// Check and clean FS
		
		if (Config.STARTUP_CLEANFS) {
		    // The JVM exits after cleaning unless STARTUP_INITFS also asks for init.
		    Syxaw.getToolkit().clean(false);
		    if (!Config.STARTUP_INITFS) {
		        Log.log("File system cleaned, but not selected for init -> I'm done.",
		                Log.INFO);
		        System.exit(0);
		    }
		}

		if (Config.STARTUP_INITFS || init) {
			Syxaw.getToolkit().init(false);
		}
		
		if (Config.STARTUP_CHECKFS)
			Syxaw.getToolkit().check(true, false);

		// Now we should have some files
		SyxawFile root = Syxaw.getFile(ServerConfig.ROOT_FOLDER);
		
		if (DessyConfig.FUSE != null)
			PlatformSpecificFeatures.fuseMountAsync();
		
		if (Config.STARTUP_NFSD)
			PlatformSpecificFeatures.nfsdRunAsync();
		
		if (Config.STARTUP_SYNCD)
			PlatformSpecificFeatures.syncServerAsync();
		
		if (Config.STARTUP_RMIAPI) {
			Log.log("RMI API", Log.ERROR);
		}
		
		// A CLI type without STARTUP_CLISERVER still starts a server, and STARTUP_CLISERVER with
		// no type starts the TCP one; an unknown type is logged as fatal but startup continues.
		if (Config.STARTUP_CLISERVER || Config.CLISERVER_TYPE != null) {
			if ("tcp".equalsIgnoreCase(Config.CLISERVER_TYPE) || 
					Config.CLISERVER_TYPE == null) {
				SocketCLIServer.getInstance().start();
			}
			else if ("pipe".equalsIgnoreCase(Config.CLISERVER_TYPE)) {
				PlatformSpecificFeatures.pipeCliAsync();
			}
			else if ("rdz".equalsIgnoreCase(Config.CLISERVER_TYPE)) {
				PlatformSpecificFeatures.rdzCliAsync();
			}
			else 
				Log.log("Unknown CLI type: "+Config.CLISERVER_TYPE,
						Log.FATAL);
		}
		
		IndexKeeper.init(init);
		
		if (DessyConfig.LINK != null) {
			root.setLink(DessyConfig.LINK, new Integer(-1), null, null, true, true);
			Log.log("Linked "+root+" to "+DessyConfig.LINK, Log.INFO);
		}
		
		if (DessyConfig.REMOTE != null) {
			DessyApiRemote dar = null;
			
			// "true" and "plain" start the plain API and "secure" the secure one, both on port
			// 8889; any other value starts none, yet the live query server may still start below.
			if (DessyConfig.REMOTE.equals("true") || DessyConfig.REMOTE.equals("plain"))
				dar = new DessyApiRemote(8889);
			else if (DessyConfig.REMOTE.equals("secure"))
				dar = new SecureRemoteApi(8889); 
			
			if (dar != null) {
				new Thread(dar).start();
			}
			if (DessyConfig.POLL_ROOT_FOR_NEW_FILES) {
				new Thread(new LiveQueryServer(LiveQueryServer.DEFAULT_PORT)).start();
			}
		}

		Log.log(Translations.DINIT, Log.INFO);
	}
	
	/**
	 * Builds on the current system properties, forcing the NFS storage provider, the IntDbIndex
	 * class and no XML deltas whatever was configured.
	 */
	private static Properties getProps() {
		// Now add the properties needed by dessy
		// Add all the properties of the system to have them as default
		final Properties p = SystemProperties.getProperties();
		// Overwrite storage provider (not configurable):
		p.setProperty("syxaw.storageprovider",
		"fc.dessy.storage.NFSStorageProvider");
		
		// These have also other options:
		p.setProperty(Translations.PROPERTY_INDEX, "fc.dessy.index.IntDbIndex");
		p.setProperty("syxaw.xmldelta", false+"");
		
		return p;
	}
}
