package fc.dessy.indexing;

import fc.dessy.DessyConfig;
import fc.dessy.api.IndexKeeper;
import fc.dessy.mds.MetadataSourceProvider;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.log.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Crawls the registered metadata sources, then holds until the indexing thread reports its work
 * done through lastIndexingDone.
 */
public class CrawlingThread extends Thread {

	private  long CRAWLING_INTERVAL = -1;
	private  boolean isRunning = false;
	private boolean unfinished = true;
	private List<Notifiable> notifiables = null;
	
	private IndexingThread it = null;
	
	public CrawlingThread (SyxawFile rootToCrawl, IndexingThread indexThread) {
		it = indexThread;
		// Registers with the indexing thread, which then calls lastIndexingDone after each batch
		// it flushes.
		it.wakeMe(this);
		notifiables = new ArrayList<Notifiable>();
		CRAWLING_INTERVAL = DessyConfig.INDEXING_CRAWLING_INTERVAL;
		MetadataSourceProvider.addLocalSource(rootToCrawl);
		MetadataSourceProvider.addRemoteSource(null, MetadataSourceProvider.FLICKR_METADATA_SOURCE); // remote source
	}
	
	@Override
	public synchronized void run () {
		isRunning = true;
		 
		while (isRunning) {
			unfinished = true;
			long start = new Date().getTime();
			MetadataSourceProvider.crawlSources ();
			Log.log("Crawling complete.", Log.INFO);
			
			// An interval of -1 means crawl once, flush, report and end. An interval of 0 makes
			// wait block until notified.
			if (CRAWLING_INTERVAL > -1) {
				// Waits only while crawled items are still queued: a batch indexed before this
				// point, or a crawl that queued nothing, has nothing left to wait for. Read under
				// the indexing thread's lock, so a batch ends only after the flag is set.
				synchronized (it) { unfinished = it.pending(); }
				// Polls once a second; lastIndexingDone only clears the flag and never calls
				// notify.
				while (unfinished) {
					try {
						wait (1000);
					} catch (InterruptedException e) {}
				}
				notifyNotifiables ();
				try {
					wait (CRAWLING_INTERVAL);
				} catch (InterruptedException e) {}
			} else { // one-time
				synchronized (it) { unfinished = it.pending(); }
				while (unfinished) {
					try {
						wait (1000);
					} catch (InterruptedException e) {}
				}
				// Buffered writes are flushed only in one-time mode.
				IndexKeeper.flushBufferedWrites();
				long end = new Date().getTime();
				Log.log("Indexing " + " took "
						+ (end - start) + " milliseconds.", Log.INFO);
				notifyNotifiables ();
				return;
			}
		}
		
	}
	
	public boolean unfinished () {
		return unfinished;
	}

	public void lastIndexingDone () {
		// only flush once, after all indexing is done.
		if (unfinished) {
			unfinished = false;
		}
	}
	
	/**
	 * Takes effect only after the current cycle's waits have ended.
	 */
	public void requestStop () {
		isRunning = false;
	}
	
	private void notifyNotifiables () {
		Iterator<Notifiable> it = notifiables.iterator();
		while (it.hasNext()) {
			it.next().notifyOfCompletion("Crawling finished.");
		}
	}
	
	public void notifyMe (Notifiable n) {
		notifiables.add(n);
	}
}
