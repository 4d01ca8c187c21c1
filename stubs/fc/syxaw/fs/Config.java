package fc.syxaw.fs;

/** Placeholder: not written yet. */
public class Config {

    public static String CLISERVER_TYPE;

    public static boolean STARTUP_CHECKFS;

    public static boolean STARTUP_CLEANFS;

    public static boolean STARTUP_CLISERVER;

    public static boolean STARTUP_INITFS;

    public static boolean STARTUP_NFSD;

    public static boolean STARTUP_RMIAPI;

    public static boolean STARTUP_SYNCD;

    public static boolean SYNC_DEPENDENT;
}
