package fc.dessy.client.experiment;

import fc.util.Stack;
import fc.util.log.Log;

/**
 * Syncs recursively all remote files found within the remote search location.
 * When all files are synced, the experiment is finished via {@link #requestExit()}.
 *
 */
class SyncExperimentThread extends ExperimentThread {

    public SyncExperimentThread(GenericExperiment parent) {
        super(parent);
    }

    void experimentLoop() {
        // Depth-first walk. The stack keeps the selected index of each directory entered, so the
        // position can be restored on the way back up.
        Stack<Integer> currentFileStack = new Stack<Integer>();

        while (running) {
            int howmany = remoteTab.getLength();
            if (Log.isEnabled(Log.DEBUG))
                Log.debug("howmany="+howmany);
            // An empty listing skips straight to nextFile.
            if (howmany > 0) {
                boolean isFile = remoteTab.selectedIsFile();
                if (Log.isEnabled(Log.DEBUG))
                    Log.debug("isFile?"+isFile);
                if (!isFile) {
                    // Pushed before browsing in, so the index refers to the parent listing.
                    currentFileStack.push(remoteTab.getSelectedIndex());
                    if (!remoteTab.browseDirOrSelectFile()) {
                        Log.error("Could not browse dir: "+
                                "(is file? "+remoteTab.selectedIsFile()+")");
                        break;
                    }
                    continue;
                } else {
                    if (Log.isEnabled(Log.DEBUG))
                        Log.debug("sync file call");
                    // Waits for the notify from syncDone or syncFailed. The sync starts while
                    // this monitor is held, so that notify comes only once wait releases it. A
                    // failure also clears running, which ends the outer loop.
                    synchronized(this) {
                        remoteTab.syncFiles();
                        if (Log.isEnabled(Log.DEBUG))
                            Log.debug("sync call done, waiting for update");
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (Log.isEnabled(Log.DEBUG))
                        Log.debug("update received, running gc");
                    Log.warning(GenericExperiment.memStat());
                }
            }
            boolean nextSuccessful = remoteTab.nextFile();
            if (Log.isEnabled(Log.DEBUG))
                Log.debug("next: "+nextSuccessful);
            // Go back up until a directory with a next entry is found
            while (!nextSuccessful) {
                if (Log.isEnabled(Log.DEBUG))
                    Log.debug("filestack empty?"+currentFileStack.isEmpty());
                // An empty stack means the top level has no next entry, so the whole tree is done.
                if (currentFileStack.isEmpty()) {
                    requestExit();
                    return;
                }
                remoteTab.browseUpBlocking();
                // Restoring the parent's index makes nextFile move past the directory just
                // finished.
                remoteTab.setSelectedIndex(currentFileStack.pop().intValue());

                nextSuccessful = remoteTab.nextFile();
            }
        }

    }

    public void speedReport(long downloadedBytes, long downloadedMillis, long uploadedBytes,
            long uploadedMillis) {
        
    }

}
