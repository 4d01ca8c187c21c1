package fc.syxaw.fs;

import fc.util.SystemProperties;

/**
 * Stand-in for the file layer's startup and sync settings (fc.syxaw.fs.Config), read from system
 * properties when the class loads.
 */
public class Config {

	/** syxaw.cliserver: tcp (also when unset), pipe or rdz. Giving it starts the CLI. */
	public static String CLISERVER_TYPE = SystemProperties.getProperty("syxaw.cliserver");

	/** syxaw.checkfs: check (and repair) the UID store at startup. */
	public static boolean STARTUP_CHECKFS = SystemProperties.getBooleanProperty("syxaw.checkfs");

	/** syxaw.cleanfs: remove the system folder (UIDs, links, index) at startup. */
	public static boolean STARTUP_CLEANFS = SystemProperties.getBooleanProperty("syxaw.cleanfs");

	/** syxaw.cli: start the CLI server. */
	public static boolean STARTUP_CLISERVER = SystemProperties.getBooleanProperty("syxaw.cli");

	/** syxaw.initfs: register every file under the root at startup. */
	public static boolean STARTUP_INITFS = SystemProperties.getBooleanProperty("syxaw.initfs");

	/** syxaw.nfsd: start the NFS server. */
	public static boolean STARTUP_NFSD = SystemProperties.getBooleanProperty("syxaw.nfsd");

	/** syxaw.rmiapi: only logged. */
	public static boolean STARTUP_RMIAPI = SystemProperties.getBooleanProperty("syxaw.rmiapi");

	/** syxaw.syncd (default true): start the SynchronizationServer. */
	public static boolean STARTUP_SYNCD = SystemProperties.getBooleanProperty("syxaw.syncd", "true");

	/**
	 * syxaw.syncdependent (default true): a directory sync also fetches the content of the files
	 * below it; when false it only brings the directory tree (directories, linked).
	 */
	public static boolean SYNC_DEPENDENT =
		SystemProperties.getBooleanProperty("syxaw.syncdependent", "true");

	/** syxaw.syncport (default 8891): port of the SynchronizationServer, and of links without one. */
	public static int SYNC_PORT = SystemProperties.getIntProperty("syxaw.syncport", 8891);

	/** syxaw.cliport (default 8892): port of the tcp CLI server (loopback only). */
	public static int CLI_PORT = SystemProperties.getIntProperty("syxaw.cliport", 8892);
}
