package fc.dessy.client.experiment;

import fc.dessy.client.DessyClientFunctions;
import fc.dessy.client.location.SearchLocation;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;

import java.io.File;

/**
 * Parent of Experiment threads.
 * Initializes DessyClientFunctions and syncMonitor.
 * Waits for 'init' and 'connect' signals [dessy.initialized, connected]
 * before calling abstract method {@link #experimentLoop()}.
 *
 */
abstract class ExperimentThread extends Thread implements SyncMonitor {

    /** Initialized Dessy client functions? */
    boolean dessyinit = false;
    /** Connected? */
    boolean connected = false;
    /** Running? */
    boolean running = false;

    /** The search tab */
    SearchLocation remoteTab;

    /** The DessyClientFunctions instance */
    DessyClientFunctions dcf;

    /** The experiment This thread belongs to. */
    GenericExperiment parent;

    /** Name of the parent directory of the skeleton dir */
    public static String syxparent = "syxaw";
    /** Name of skeleton dir */
    public static String syxroot = "sync-j";

    /** Name for logging, etc */
    String experimentName = "GenericExperiment";

    /**
     * Constructor. Deletes syncroot so it can be filled
     * while remote browse + sync.
     * @param parent The experiment that called us.
    */
    public ExperimentThread(GenericExperiment parent) {
        this(parent,true);
    }

    /**
     * Constructor. Deletes syncroot if asked so, and creates
     * {@link #syxroot} to be filled while remote browse + sync.
     * @param parent The experiment that called us.
     * @param clear Delete syncroot?
     */
    public ExperimentThread(GenericExperiment parent, boolean clear) {
        // Makes sure the skeleton directories exist, optionally cleared, before the client
        // functions are created.
        this.parent = parent;
        File syxparentF = new File(syxparent);
        File syxrootF = null;
        if (syxparentF == null || ! syxparentF.exists()) {
            if (syxparentF.mkdirs()) {
                syxrootF = new File(syxparentF,syxroot);
            } else {
                Log.fatal("Could not find or create "+syxparentF+"!");
            }
        } else {
            syxrootF = new File(syxparentF,syxroot);
        }
        if (clear) {
            syxrootF = new File(syxparentF,syxroot);
            if (syxrootF.exists()) {
                deleteTree(syxrootF);
            }
            syxrootF.mkdir();
        }
        if (! syxrootF.exists()) {
            syxrootF.mkdir();
        }
        // This thread is passed as the SyncMonitor, so status callbacks arrive at syncDone and
        // syncFailed below.
        dcf = new DessyClientFunctions(experimentName,this);
        dcf.initialize();
    }

    /**
     * Recursively delete a directory tree
     */
    public static void deleteTree(File t) {
        // Children go first because File.delete fails on a non-empty directory.
        if (t.isDirectory()) {
            for (File f : t.listFiles()) {
                if (f.isDirectory()) {
                    deleteTree(f);
                } else {
                    f.delete();
                }
            }
        }
        t.delete();
    }

    public void stateChanged(String status) {
    }

    public void syncDone(String status) {
        // On initialization: connect, register as listener, then start the thread. A failed
        // connection ends the experiment. A null browser leaves the thread unstarted.
        if (status.equals("Dessy initialized")) {
            dessyinit = true;
            connected = DessyClientFunctions.newConnection(null);
            if (!connected) {
                requestExit();
                return ;
            }
            remoteTab = DessyClientFunctions.getRemoteBrowser();
            if (remoteTab == null) {
                return ;
            }
            remoteTab.setListener(this);
            start();
        } else if (dessyinit && connected) {
                // Any later status, once initialized and connected, wakes the thread waiting
                // inside experimentLoop.
                synchronized(this) {
                    notifyAll();
                }
        }
    }

    public void syncFailed(String status) {
        // Clearing running stops loops that test it. notifyAll keeps a waiting loop from blocking
        // forever.
        running = false;
        synchronized(this) {
            notifyAll();
        }
    }

    /**
     * Called by superclass Thread. Calls abstract method
     * {@link #experimentLoop()}, and destroys this experiment.
     */
    public void run() {
        // Set before the loop starts, since subclasses loop while it is true. requestExit
        // afterwards ends the process.
        running = true;
        experimentLoop();
        requestExit();
    }

    /**
     * Runs the actual experiment
     */
    abstract void experimentLoop();

    /**
     * Finishes the experiment.
     */
    void requestExit() {
        parent.destroyApp(false);
    }

}
