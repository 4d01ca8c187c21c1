/*
 * Batches files and stored objects for indexing on a single background thread. Producers call
 * indexFile and indexObject, which append to two queues under this object's monitor and block
 * while a queue holds maxFiles items; run wakes about once a second, drains each queue through
 * IndexKeeper.indexer, flushes the index, refreshes live queries and tells the crawling thread its
 * batch is done. A small batch is held back while items keep arriving within waitTime, and
 * waitTime grows when batches are held back and shrinks when a queue fills. When root polling is
 * enabled, run also compares the root folder listing with remembered timestamps and reports added,
 * removed and changed files to DessyApi.
 */
package fc.dessy.indexing;

import fc.dessy.DessyConfig;
import fc.dessy.api.DessyApi;
import fc.dessy.api.IndexKeeper;
import fc.dessy.mds.StoredObject;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.log.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IndexingThread extends Thread {

    /**
     * Pending files in arrival order; duplicates are rejected by indexFile, and the queue is
     * cleared only after the whole batch is indexed.
     */
    private List<SyxawFile> filesToIndex = new ArrayList<SyxawFile>();
    private List<StoredObject> objsToIndex = new ArrayList<StoredObject>();
    /**
     * Time of the most recent enqueue, in milliseconds; deferral and scheduled flushes both
     * measure from it.
     */
    private long lastModification = 0;
    // Process queue every second:
    private static long sleepTime = 1000;
    /**
     * Shared by all instances since it is static; it bounds both the deferral window and each
     * producer's wait slice while blocked.
     */
    private static long waitTime = 2000;
    // Set once waitTime has grown for the batch now deferred; cleared when a batch is indexed.
    private boolean waitGrown = false;

    /**
     * A batch with fewer items than this may be deferred, while maxFiles is the queue size at
     * which producers block.
     */
    private static int fileLimit = 50;
    private static int maxFiles = 100;
    
    private List<Notifiable> notifiables = null;
    private CrawlingThread crawlingThread = null;

    /**
     * Set through scheduleFlush; run performs the flush once no batch was indexed in a pass and
     * waitTime has passed since the last enqueue.
     */
    public boolean flushScheduled = false;

    private static final int MAX_FILES_BUFFERED = 0;
    private static final int MAX_OBJS_BUFFERED = 1;
    private static final int NOT_ENOUGH_FILES = 9;
    private static final int NOT_ENOUGH_OBJS = 10;
    private static final int CANNOT_BUFFER_MORE = 11;

    public static final boolean delayedlogging = false;

    public IndexingThread() {
        notifiables = new ArrayList<Notifiable>();
        if (IndexKeeper.indexer == null) Log.log("Indexer is null!!!!", Log.FATAL);
    }

    /**
     * Absolute path of each visible root entry mapped to the modification time last seen for it.
     */
    private Map<String, Long> rootFiles = new HashMap<String, Long>();

    /**
     * On the first call only the timestamps of the current entries are recorded and nothing is
     * reported; later calls report new entries as changed, entries gone since the last call as
     * removed, and entries with a newer modification time as changed.
     */
    private void gatherFiles(boolean firstTime) {
        if (ServerConfig.ROOT_FOLDER_FILE == null) return;

        String[] files = ServerConfig.ROOT_FOLDER_FILE.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Names starting with a dot are never tracked.
                if (name.startsWith(".")) return false;
                return true;
            }
        });

        Set<String> absPaths = new HashSet<String>();
        for (String f : files) {
            absPaths.add(new File(ServerConfig.ROOT_FOLDER_FILE, f)
                    .getAbsolutePath());
        }
        // Set arithmetic over the two key sets: deleted are remembered but no longer listed, old
        // are in both, added are listed but not yet remembered.
        Set<String> deleted = new HashSet<String>();
        deleted.addAll(rootFiles.keySet());
        deleted.removeAll(absPaths);

        Set<String> old = new HashSet<String>();
        old.addAll(absPaths);
        old.retainAll(rootFiles.keySet());

        Set<String> added = new HashSet<String>();
        added.addAll(absPaths);
        added.removeAll(rootFiles.keySet());

        if (added.size() > 0) {
            for (String s : added) {
                File f = new File(s);
                rootFiles.put(s, f.lastModified());
                if (!firstTime) DessyApi.fileChanged(Syxaw.getFile(s));
            }
        }
        if (firstTime) return;

        if (deleted.size() > 0) {
            for (String s : deleted) {
                rootFiles.remove(s);
                DessyApi.fileRemoved(Syxaw.getFile(s));
            }
        }
        if (old.size() == 0) return;
        for (String s : old) {
            File f = new File(s);
            Long timestamp = rootFiles.get(s);
            // A newer timestamp is reported once and then remembered, so the same edit is not
            // reported on the next poll.
            if (timestamp != null && timestamp < f.lastModified()) {
                DessyApi.fileChanged(Syxaw.getFile(s));
                rootFiles.put(s, f.lastModified());
            } else if ((timestamp != null && timestamp == f.lastModified())
                    || timestamp != null) {
            } else {
                rootFiles.put(s, f.lastModified());
                DessyApi.fileChanged(Syxaw.getFile(s));
            }
        }

    }

    public void run() {

        boolean anyChanges;
        StringBuffer msgBuf = new StringBuffer();

        // Seeds rootFiles before the loop so that files already present at startup are not
        // reported as new.
        if (DessyConfig.POLL_ROOT_FOR_NEW_FILES) gatherFiles(true);
        while (true) {
            anyChanges = false;
            // The queues are guarded by this object's monitor, which the producers hold too.
            synchronized (this) {
                // Files and objects are drained in separate synchronized blocks, so a blocked
                // producer can take the monitor between the two.
                anyChanges |= processFiles(msgBuf);
            }
            synchronized (this) {
                anyChanges |= processObjs(msgBuf);
            }
            if (anyChanges) {
                waitGrown = false;
                // One flush covers everything indexed in this pass, followed by a live-query
                // refresh and the signal that lets a waiting CrawlingThread end its wait.
                IndexKeeper.flush();
                DessyApi.updateLiveQueries();
                if (crawlingThread != null) crawlingThread.lastIndexingDone();
                if (msgBuf.length() > 0) {
                    Log.info(msgBuf.toString());
                    msgBuf = new StringBuffer();
                }

            } else {
                long now = new Date().getTime();
                // Example: with waitTime at 2000 and the last enqueue at 10000, a scheduled flush
                // runs on the first idle pass after 12000.
                if (flushScheduled && now > (lastModification + waitTime)) {
                    Log.info("Flushing as per scheduled.");
                    IndexKeeper.flush();
                    flushScheduled = false;
                }
            }
            synchronized (this) {
                try {
                    // Waiting releases the monitor, so producers can enqueue during the sleep.
                    wait(sleepTime);
                } catch (InterruptedException e) {
                }
            }
            if (DessyConfig.POLL_ROOT_FOR_NEW_FILES) gatherFiles(false);
        }
    }

    /**
     * Returns true only if a batch was indexed in this call; a deferred or empty queue returns
     * false.
     */
    private boolean processFiles(StringBuffer msgBuf) {
        String msg;
        Iterator<SyxawFile> i;
        int fis = 0;
        boolean changes = false;
        if (filesToIndex != null && filesToIndex.size() > 0) {
            // The size is read before the queue is cleared so that the notification and the log
            // can report it.
            fis = filesToIndex.size();
        }
        if (filesToIndex != null && filesToIndex.size() > 0) {
            long now = new Date().getTime();
            // A small batch with a recent addition is deferred, and waitTime grows by 10% once
            // for that batch: 2000 becomes 2200. Truncation keeps any value below 10 from
            // growing, since 9 * 1.1 = 9.9 becomes 9.
            if ((filesToIndex.size() < fileLimit)
                    && (now - lastModification) < waitTime) {
                // Example: 10 files queued, last one added 500 ms ago, waitTime 2000: the batch is
                // deferred and waitTime grows to 2200 for the next check.
                if (!waitGrown) adjust(NOT_ENOUGH_FILES);
                waitGrown = true;
                return false;
            } else if (filesToIndex.size() == maxFiles) {
                // Only a queue holding exactly maxFiles items shrinks waitTime; the whole batch is
                // still indexed in the same call.
                adjust(MAX_FILES_BUFFERED);
            }
            i = filesToIndex.iterator();
            while (i.hasNext()) {
                msg = IndexKeeper.indexer.index(i.next());
                changes = true;
                if (msg != null) Log.info(msg);
            }
            notifyNotifiables(fis + " files indexed.");
            Log.info("Flushing after " + fis + " files.");
            filesToIndex.clear();
        }
        return changes;
    }

    /**
     * Same deferral and batch rules as processFiles, applied to stored objects; it shares
     * fileLimit, maxFiles, waitTime and waitGrown with the file queue.
     */
    private boolean processObjs(StringBuffer msgBuf) {
        String msg;
        Iterator<StoredObject> i;
        boolean changes = false;
        if (objsToIndex != null && objsToIndex.size() > 0) {
            long now = new Date().getTime();
            if ((objsToIndex.size() < fileLimit) && (now - lastModification) < waitTime) {
                if (!waitGrown) adjust(NOT_ENOUGH_OBJS);
                waitGrown = true;
                return false;
            } else if (objsToIndex.size() == maxFiles) {
                adjust(MAX_OBJS_BUFFERED);
            }
            i = objsToIndex.iterator();
            while (i.hasNext()) {
                msg = IndexKeeper.indexer.index(i.next());
                changes = true;
                if (msg != null) Log.info(msg);
            }
            // Notifiables run before the clear, so the count still holds the batch size.
            notifyNotifiables(objsToIndex.size() + " objects indexed.");
            objsToIndex.clear();
        }
        return changes;
    }

    public void scheduleFlush() {
        this.flushScheduled = true;
    }

    /** Queues a file for indexing, blocking while the queue is full. */
    public synchronized void indexFile(SyxawFile f) {
        // Uses equals on the queued files, so re-queuing a file that is still waiting does nothing
        // and leaves lastModification unchanged.
        if (filesToIndex.contains(f)) return;
        if (filesToIndex.size() >= maxFiles) {
            adjust(CANNOT_BUFFER_MORE);
        }
        // Blocks the producer until the consumer drains the queue. wait releases this object's
        // monitor in the meantime. Root polling queues on this thread, which never waits for itself.
        while (filesToIndex.size() >= maxFiles && Thread.currentThread() != this) {
            try {
                wait(IndexingThread.waitTime);
            } catch (InterruptedException e) {
            }
        }
        filesToIndex.add(f);
        // Each accepted file restarts the deferral window for small batches.
        lastModification = new Date().getTime();
    }

    /** Queues an object for indexing, blocking while the queue is full. */
    public synchronized void indexObject(StoredObject f) {
        // Unlike indexFile, this loop has no exception for the indexing thread itself, so any
        // caller blocks while maxFiles objects are queued.
        if (objsToIndex.contains(f)) return;
        while (objsToIndex.size() >= maxFiles) {
            try {
                wait(IndexingThread.waitTime);
            } catch (InterruptedException e) {
            }
        }
        objsToIndex.add(f);
        lastModification = new Date().getTime();
    }

    /** True while a queued file or object is not yet indexed. */
    public synchronized boolean pending() {
        // CrawlingThread reads this under this monitor, so its answer matches the queues as run
        // last left them.
        return !filesToIndex.isEmpty() || !objsToIndex.isEmpty();
    }

    /**
     * Registers the crawling thread that is told after each indexed batch that it may stop
     * waiting.
     */
    public synchronized void wakeMe(CrawlingThread th) {
        crawlingThread = th;
    }

    private void notifyNotifiables(String msg) {
        Iterator<Notifiable> it = notifiables.iterator();
        while (it.hasNext()) {
            it.next().notifyOfCompletion(msg);
        }
    }

    /**
     * Listeners are called on the indexing thread with a count message after each batch; the list
     * is not synchronized, so registration belongs before indexing starts.
     */
    public void notifyMe(Notifiable n) {
        notifiables.add(n);
    }

    /**
     * Tunes the static waitTime by event type: a full queue multiplies it by 0.9, a deferred batch
     * by 1.1, and a blocked producer leaves it as is. Example: 2000 becomes 1800 when a queue
     * fills. The guard stops shrinking at 1, since 2 * 0.9 = 1.8 truncates to 1.
     */
    private void adjust(int eventId) {

        StringBuffer buf = new StringBuffer();

        switch (eventId) {
            case MAX_FILES_BUFFERED:
            case MAX_OBJS_BUFFERED:
                if (waitTime > 1) {
                    waitTime = (long) (waitTime * 0.9);
                }
                break;
            case NOT_ENOUGH_OBJS:
            case NOT_ENOUGH_FILES:
                waitTime = (long) (waitTime * 1.1);
                break;
            case CANNOT_BUFFER_MORE:
                break;
        }

        // Keeps maxFiles at least 1 and fileLimit no larger than maxFiles, halving maxFiles for
        // fileLimit when needed: maxFiles 1 gives 0, which is then raised to 1.
        if (maxFiles < 1) {
            maxFiles = 1;
        }
        if (maxFiles < fileLimit) {
            fileLimit = maxFiles / 2;
            if (fileLimit < 1) {
                fileLimit = maxFiles;
            }
        }
        if (buf.length() > 0) Log.log(buf.toString(), Log.INFO);

    }
}
