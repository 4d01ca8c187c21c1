/*
 * Times either Google searches or one remote sync, chosen by EXPERIMENT_MODE, logging start and
 * finish stamps through ts. syncDone connects to the remote browser only in remote mode, starts
 * the thread once after initialization, and counts every later sync callback. In remote mode it
 * also wakes the thread waiting in remoteSync.
 */
package fc.dessy.client.experiment;

import fc.dessy.DessyConfig;
import fc.dessy.Translations;
import fc.dessy.client.DessyClientFunctions;
import fc.util.StringUtil;
import fc.util.SystemProperties;
import fc.util.Util;
import fc.util.log.Log;

/**
 * Runs Google and Dessy searches depending on 
 * configured {@link fc.dessy.DessyConfig#EXPERIMENT_MODE}.
 *
 */
class InternetVsRemoteThread extends ExperimentThread {

    /** # of syncs done */
    private int counter = 0;

	public InternetVsRemoteThread(GenericExperiment parent)
    {
        super(parent);
    }

    void experimentLoop() {
        if (DessyConfig.EXPERIMENT_MODE)
            remoteSync();
        else 
            googleSync();
    }

    private void googleSync() {
        ts("Google sync started");
        String queryString = SystemProperties.getProperty("fc.dessy.experiment.InternetQueries"); //$NON-NLS-1$
        String[] queries = null;
        if (!Util.isEmpty(queryString))
            queries = StringUtil.split(queryString, ';');
        
        // Falls back to the built-in query list when the property is empty or splits into nothing.
        if (queries==null || queries.length==0)
            queries = Translations.googleQueries;
        
        for (String k : queries) {

        	dcf.doGoogleSearch(k);
            Log.info("Query: "+k);
        	// Blocks until this query's results are synced, so queries run one at a time.
        	DessyClientFunctions.getGoogleBrowser().syncAllBlocking();
        }
        
        ts("Google sync finished");
    }

    private void remoteSync() {
        ts("Remote sync started");
        // Waits for the notify from syncDone or syncFailed. The sync starts while this monitor
        // is held, so that notify comes only once wait releases it. Interrupts are ignored.
        synchronized(this) {
            remoteTab.syncAllBlocking();
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        ts("Remote sync finished");
    }

    /**
     * Timestamp logging. Warning message containing current {@link System#currentTimeMillis()}. 
     */
    protected void ts(String m) {
        Log.warning(m+" "+System.currentTimeMillis());
    }

    public void syncDone(String status) {
        if (status.equals("Dessy initialized")) { //$NON-NLS-1$
            dessyinit = true;
            if (DessyConfig.EXPERIMENT_MODE) {
                connected = DessyClientFunctions.newConnection(null);
                if (!connected)  {
                    requestExit();
                    return ;
                }
                remoteTab = DessyClientFunctions.getRemoteBrowser();
                if (remoteTab == null) {
                    return ;
                }
                remoteTab.setListener(this);
            }

            // running is set in run, so a repeated initialization callback after the thread has
            // begun does not call start a second time, which Thread would reject.
            if (!running)
                start();
        } else if (dessyinit && (!DessyConfig.EXPERIMENT_MODE || connected)) {
                // Only remoteSync waits on this monitor, so the notify is skipped in Google mode,
                // where the searches block on their own.
                if (running && DessyConfig.EXPERIMENT_MODE)
                    synchronized(this) {
                        notifyAll();
                    }
               
                // Counts each sync callback after initialization, in either mode.
                ++counter;
                Log.warning(counter+" "+status);
                
                if (DessyConfig.EXPERIMENT_MODE)
                    ts("Remote sync finished");
                 
        }
    }

    public void speedReport(long downloadedBytes, long downloadedMillis, long uploadedBytes,
            long uploadedMillis) {
        
    }
}
