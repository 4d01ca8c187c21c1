package fc.dessy.api;

import fc.dessy.DessyConfig;
import fc.dessy.index.Index;
import fc.dessy.indexing.CrawlingThread;
import fc.dessy.indexing.FullIndexer;
import fc.dessy.indexing.Indexer;
import fc.dessy.indexing.IndexingThread;
import fc.dessy.indexing.Notifiable;
import fc.dessy.indexing.ProbabilisticIndexer;
import fc.dessy.lang.Stemmer;
import fc.dessy.mds.StoredObject;
import fc.dessy.querying.Query;
import fc.dessy.querying.QueryPlugins;
import fc.dessy.storage.FileSystem;
import fc.dessy.storage.WordCountSet;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.Util;
import fc.util.log.Log;
import fc.util.midp.ds.bloom.BloomFilter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The IndexKeeper class holds and maintains the current 
 * Index state. The index is created using reflection
 * from the class named in the configuration.
 */
public class IndexKeeper {

	/**
	 * Created once by init and never replaced; later init calls reuse it and skip the reflection
	 * step.
	 */
	private static Index index = null;
	private static IndexingThread indexingThread = null;
	private static CrawlingThread crawlingThread = null;
	public static Indexer indexer = null;

	private IndexKeeper() {
	}
	
	/**
	 * Returns before starting any thread when no Index class is configured, and throws
	 * IllegalStateException when it can't be created. Otherwise it picks the
	 * indexer and starts a new indexing thread on every call.
	 */
	public static void init(boolean crawl) {
		if (index == null) {
			if (DessyConfig.INDEX == null) {
				Log.log("Index type was not given or not recognized. Please set the system property " +
						"fc.dessy.index to a class implementing fc.dessy.index.Index.", Log.FATAL);			
				return;
			}
			
			FileSystem.FS_INSTANCE = new FileSystem(ServerConfig.ROOT_FOLDER_FILE);
			try {
				index = (Index) Class.forName(DessyConfig.INDEX).newInstance(); 
			} catch (InstantiationException e) {
				Log.log("Unable to create specified Index: " + DessyConfig.INDEX, Log.FATAL, e);
			} catch (IllegalAccessException e) {
				Log.log("Unable to create specified Index: " + DessyConfig.INDEX, Log.FATAL, e);
			} catch (ClassNotFoundException e) {
				Log.log("Unable to create specified Index: " + DessyConfig.INDEX, Log.FATAL, e);
			}
			if (index == null)
				throw new IllegalStateException("Unable to create specified Index: " + DessyConfig.INDEX);
		}

		// format "seed:files:filesize"; anything else uses the default probabilistic indexer
		String probindex = DessyConfig.INDEXING_PROBABILISTIC;
		if (probindex != null) {
			// Example "42:10:2048": i=3 and j=6, giving seed 42, files 10 and filesize 2048.
			int i = probindex.indexOf(':') + 1;
			int j = probindex.lastIndexOf(':') + 1;
			// i>1 needs a non-empty seed, and j>i needs two separate colons. Non-numeric parts
			// throw NumberFormatException.
			if (i > 1 && j > i) {
				long seed = Long.parseLong(probindex.substring(0, i-1));
				int files = Integer.parseInt(probindex.substring(i, j-1));
				int filesize = Integer.parseInt(probindex.substring(j));
				indexer = new ProbabilisticIndexer(seed, files, filesize);	
			} else {
				indexer = new ProbabilisticIndexer();
			}
		} else {
			// With the property unset, every file is fully indexed.
			indexer = new FullIndexer();
		}

		indexingThread = new IndexingThread();
		// A daemon thread, so it does not keep the JVM alive.
		indexingThread.setDaemon(true);
		indexingThread.start();
		
		// Either the caller or the configuration can turn crawling on.
		if (crawl || DessyConfig.INDEXING_CRAWL) {
			crawlingThread = new CrawlingThread(Syxaw.getFile(ServerConfig.ROOT_FOLDER), indexingThread);
			crawlingThread.start();
		} else {
			Log.log("Not crawling, fc.dessy.indexing.crawl not set to true.", Log.INFO);
		}
	}
	
	/**
	 * Registers with whichever of the two threads exist; before init, neither does.
	 */
	public static void notifyOfIndexing(Notifiable n) {
	    if (crawlingThread != null) {
	        crawlingThread.notifyMe(n);
	    }
	    if (indexingThread != null) {
	        indexingThread.notifyMe(n);
	    }
	}

	/**
	 * Needs init to have run first, because indexingThread is only set there.
	 */
	public static void indexFile(SyxawFile f) {
		indexingThread.indexFile(f);
	}

	public static void indexObject(StoredObject f) {
		indexingThread.indexObject(f);
	}

	public static void addToIndex(String dir, String word, SyxawFile f) {
		if (Util.isEmpty(dir) || Util.isEmpty(word)) {
			return;
		}
		// Stemming applies only to directory names listed exactly in Translations.stemmables.
		if (VirtualDir.stemmable(dir)) {
			index.addQueryToFile(dir, Stemmer.stem(word), f);
		} else {
			index.addQueryToFile(dir, word, f);
		}
		Query.invalidateCache();
	}

	/**
	 * The list alternates directory names ending in ':' with their words, e.g. ["author:",
	 * "smith", "title:", "walking"]. Duplicate words in one directory collapse in the set, and
	 * empty entries are skipped.
	 */
	public static void addToIndex(LinkedList<String> propertiesAndValues, SyxawFile f) {
		if (propertiesAndValues == null || propertiesAndValues.size() == 0) {
			return;
		}
		HashSet<String> words = new HashSet<String>();


		Iterator<String> it = propertiesAndValues.iterator();		
		String n=null;
		String dir=null;

		if (it.hasNext()) {
			n=it.next();
		}

		// If the first entry is not a directory name, nothing is indexed.
		if (Util.isEmpty(n) || !n.endsWith(":")) {
			return;
		}

		dir=n;

		while (it.hasNext()) {
			n=it.next();

			if (Util.isEmpty(n)) {
				continue;
			}

			if (!n.endsWith(":")) {
				// just continue to add words
				if (VirtualDir.stemmable(dir)) {
					n = Stemmer.stem(n);
				}
				words.add(n);
			} else {
				// new virtual directory starting

				// handle old words
				index.addQueriesToFile(dir, words, f);
				// The set is reused for the next directory, so it is cleared once its words are
				// written.
				words.clear();


				//reset the new directory
				dir = n;

			}
		}
		if (words.size() > 0) {
			// handle last directory's worth of words
			index.addQueriesToFile(dir, words, f);
		}
		// The flush runs on the indexing thread. The cache is invalidated after the writes are
		// queued.
		flushBufferedWrites();
		Query.invalidateCache();
	}


	public static void indexerIndex(SyxawFile f) {
		Query.invalidateCache();
		indexer.index(f);
	}

	public static long index(SyxawFile f) {
		return index.indexFile(f);
	}

	public static long index(StoredObject f) {
		return index.indexObject(f);
	}



	public static long removeFile(SyxawFile f) {
		return index.removeFile(f);
	}

	/**
	 * Only schedules the flush on the indexing thread; flush() below writes directly.
	 */
	public static void flushBufferedWrites() {
		indexingThread.scheduleFlush();
	}

	public static void flush() {
		// Does nothing before an Index exists.
		if (index != null) {
			index.flushBufferedWrites();
		}
	}

	public static Set<String> getVirtualDirs() {
		if (index == null) {
			Log.log("Handler is null!!!!", Log.FATAL);
		}
		return index.getIndexNames();
	}

	public static Set<String> getEntries(String virtualDir) {
		if (index == null) {
			Log.log("Handler is null!!!!", Log.FATAL);
		}
		return index.getEntries(virtualDir);
	}

	/**
	 * Returns the files matching the given index and keyword.
	 */
	public static WordCountSet getUids(String indexAndKeyword) {
		if (index == null) {
			Log.log("Handler is null!!!!", Log.FATAL);
		}
		// The query string passes through QueryPlugins.handleDynamic before reaching the index.
		return index.queryForFiles(QueryPlugins.handleDynamic(indexAndKeyword));
	}


	/**
	 * Returns a list of lists, each of which contains the elements
	 * of the path to a matching file relative to the root of the file system (/). 
	 * E.g. "with/path/elements". 
	 */
	public static List<List<String>> getFiles(String indexAndKeyword) {
		if (index == null) {
			Log.log("Handler is null!!!!", Log.FATAL);
		}
		return index.queryForFilePaths(QueryPlugins.handleDynamic(indexAndKeyword));
	}

	/**
	 * Returns a Set of String words that appear within a given file.
	 */
	public static Set<String> getWords(UID uid, String directory) {
		if (index == null) {
			Log.log("Handler is null!!!!", Log.FATAL);
		}
		if ((uid == null) || (directory == null)) {
			return null;
		}
		return index.getWords(uid, directory);
	}
	
	/**
	 * Returns a Set of String words that appear within a given file.
	 */
	public static Set<String> getWords(long fileID, String directory) {
		if (index == null) {
			Log.log("Handler is null!!!!", Log.FATAL);
		}
		// -1 marks a missing file ID and gives null rather than a lookup.
		if ((fileID == -1) || (directory == null)) {
			return null;
		}
		return index.getWords(fileID, directory);
	}

	/**
	 * Returns the total number of words in a given file's index under the given dyndir.
	 * 
	 */
	public static int getFileWordCount(long fileID, String directory) {
		if (index == null) {
			Log.log("Handler is null!!!!", Log.FATAL);
		}
		// A missing file ID or directory counts as zero words.
		if ((fileID == -1) || (directory == null)) {
			return 0;
		}
		return index.getFileWordCount(fileID, directory);
	}

	/**
	 * Returns the average number of words for a file under the given dyndir.
	 */
	public static double getAverageWordCount(String directory) {
		if (index == null) {
			Log.log("Handler is null!!!!", Log.FATAL);
		}
		if (directory == null) {
			return 0;
		}
		return index.getAverageWordCount(directory);
	}

	/**
	 * Returns the count of given word in the given file, or 0 if the
	 * file ID or the query is missing.
	 */
	public static int getWordCount(long fileID, String query) {
		if (index == null) {
			Log.log("Handler is null!!!!", Log.FATAL);
		}
		if ((fileID == -1) || (query == null)) {
			return 0;
		}
		return index.getWordCount(fileID, query);
	}

	/**
	 * Removes the given query for the given UID from the index.
	 */
	public static void removeQuery(String query, UID uid) {
		if (index == null) {
			Log.log("Handler is null!!!!", Log.FATAL);
		}
		index.removeQuery(query, uid);
		// Removing a query changes results, so cached query results are dropped.
		Query.invalidateCache();
	}

	public static long getLastTimestamp() {
		return index.getLastTimestamp();
	}

	public static CrawlingThread getCrawlingThread() {
		return crawlingThread;
	}

	public static long getDocumentCount() {
		return index.getDocumentCount();
	}

	public static BloomFilter getBloomFilter() {
		return index.getBloomFilter();
	}
}
