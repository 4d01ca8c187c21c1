package fc.dessy.client;

import fc.dessy.client.location.SearchLocation;
import fc.util.log.Log;

/**
 * Worker thread that syncs a search location whenever it is triggered.
 */
public class SyncWorker extends Thread {

	private boolean syncFiles = false;
	private SearchLocation location;
	private boolean running;

	/**
	 * Creates a new instance of the SyncWorker class.
	 * @param location the SearchLocation to sync.
	 */
	public SyncWorker(SearchLocation location) {
		this.location = location;
		syncFiles = false;
		running = false;
	}

	/**
	 * Sets the worker thread running; this run only syncs the files.
	 */
	public synchronized void runSyncFiles() {
		syncFiles = true;
		if (!running) {
			running = true;
			this.start();
		} else {
			this.notify();
		}
	}

	/**
	 * Sets the worker thread running; this run results from both local files
	 * and remote files.
	 */
	public synchronized void runSyncAll() {
		syncFiles = false;
		if (!running) {
			running = true;
			this.start();
		} else {
			this.notify();
		}
	}

	public void run() {
		running = true;

		while (running) {
			// The sync runs while holding this monitor, so runSyncFiles and runSyncAll block until
			// it finishes. wait() then releases the monitor.
			synchronized (this) {
				// Sync the files.
				if (syncFiles) {
					try {
						location.syncFilesBlocking();
					} catch (Throwable th) {
						Log.error("SyncThread: SyncFiles caught: " + th);
						th.printStackTrace();
					}
				}
				// Sync everything.
				else {
					try {
						location.syncAllBlocking();
					} catch (Throwable th) {
						Log.error("SyncThread: SyncFiles caught: " + th);
						th.printStackTrace();
					}
				}
				// Wait until notified of the next run, still holding the monitor, so a run asked
				// for during this one is not missed.
				try {
					// An interrupt is swallowed and simply triggers another pass with the current
					// flag.
					this.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
