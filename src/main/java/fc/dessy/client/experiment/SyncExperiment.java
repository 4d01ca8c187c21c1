/*
 * Runs one SyncExperimentThread, then logs the collected "sync" statistics as one warning before
 * exit.
 */
package fc.dessy.client.experiment;

import fc.syxaw.util.Log;

/**
 * Extension of GenericExperiment that runs one SyncExperimentThread.
 */
public class SyncExperiment extends GenericExperiment {
    
    public SyncExperiment() {
        super("SyncExperiment");
        
    }

    protected ExperimentThread createExperiment() {
        return new SyncExperimentThread(this);        
    }

    void postExperiment() {
        String l = "sync";
        int maxage = Log.getStatSize(l);
        StringBuffer syxStats = new StringBuffer();
        // Walks indexes downward, one line each; for example, with three entries it appends 2, 1,
        // then 0.
        for (int i=maxage-1; i>=0; --i) {
            syxStats.append(Log.getStat(l,i).toString()+"\n");
        }
        fc.util.log.Log.warning(syxStats.toString());
    }

    public static void main(String[] args) throws Exception {
        GenericExperiment e = new SyncExperiment();
        e.startApp();
    }

}
