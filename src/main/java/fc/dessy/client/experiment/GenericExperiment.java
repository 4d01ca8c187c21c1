package fc.dessy.client.experiment;

import fc.dessy.client.DessyClientFunctions;
import fc.util.log.Log;

/**
 * Experiment superclass.
 */
public abstract class GenericExperiment {

    /** Shortcut to Runtime.getRuntime() */
    public static Runtime r = Runtime.getRuntime();

    /** Current experiment thread */
    ExperimentThread runner;

    /** Create GenericExperiment. */
    public GenericExperiment(String title) {
        Log.info("Starting experiment: "+title);
    }

    public GenericExperiment() {
        
    }

    protected void destroyApp(boolean force) {
        // postExperiment runs after disconnecting. System.exit(0) follows whatever force is, so
        // nothing after this call runs.
        if (DessyClientFunctions.getRemoteBrowser() != null)
            DessyClientFunctions.getRemoteBrowser().disconnect();
        postExperiment();
        System.exit(0);
    }

    protected void pauseApp() {
        
    }

    /**
     * Creates experiment thread.
     * Do not start it here.
     * @return The created experiment thread.
     */
    protected abstract ExperimentThread createExperiment();

    /**
     * The thread is only created here. ExperimentThread.syncDone starts it once initialization is
     * reported.
     */
    public void startApp() {
        preExperiment();
        runner = createExperiment();
    }
        
    protected void preExperiment() {}

    /**
     * Called when the experiment is finished, before exiting.
     */
    abstract void postExperiment();

    /**
     * Runs the garbage collector and logs memory usage.
     * @return The memory usage line.
     */
    public static String memStat() {
        // Collect first so that used reflects live objects more closely. The same line is logged
        // and returned.
        System.gc();
        long tmem = r.totalMemory();
        long fmem = r.freeMemory();
        Log.debug("Memory: total="+tmem+" free="+fmem+" used="+(tmem-fmem));
        return "Memory: total="+tmem+" free="+fmem+" used="+(tmem-fmem);
    }
    
}
