/*
 * Starts one InternetVsRemoteThread. Its constructor initializes the client, and later callbacks
 * start the thread.
 */
package fc.dessy.client.experiment;

/**
 * Extension of GenericExperiment that runs one InternetVsRemoteThread.
 */
public class InternetVsRemoteSyncExperiment extends GenericExperiment {
    public InternetVsRemoteSyncExperiment() {
        super("Internet VS Remote");
        
    }

    void postExperiment() {
        
    }

    /**
     * Like startApp, but skips preExperiment.
     */
    protected void runTests() {
        runner = createExperiment();
    }
    
    protected ExperimentThread createExperiment() {
        return new InternetVsRemoteThread(this);
    }

    public static void main(String[] args) throws Exception {
        GenericExperiment e = new InternetVsRemoteSyncExperiment();
        e.startApp();
    }
}
