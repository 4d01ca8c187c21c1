package fc.dessy.api;

import fc.dessy.Translations;
import fc.dessy.mds.LocalMetadataSource;
import fc.dessy.querying.Query;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The local API the front ends (FUSE, NFS, GUI locations, the remote API) use: directory
 * listings of real and virtual dirs, tagging, re-indexing, metadata, sync and live queries.
 */
public class DessyApi {

	/** Registered live queries and the listeners of each. */
	private static final Map<String, Set<LiveQuerySupport>> liveQueries =
		new LinkedHashMap<String, Set<LiveQuerySupport>>();
	/** The last listing of each live query, as absolute paths in listing order. */
	private static final Map<String, List<String>> liveResults = new LinkedHashMap<String, List<String>>();

	/**
	 * Registers cb for the query (a path below the root, with or without the leading "//"). It
	 * hears queryResultsChanged(query) whenever the query's listing changes.
	 */
	public static void addLiveQuery(String query, LiveQuerySupport cb) {
		if (query == null || cb == null) {
			return;
		}
		List<String> now = liveListing(query);
		synchronized (liveQueries) {
			Set<LiveQuerySupport> cbs = liveQueries.get(query);
			if (cbs == null) {
				cbs = new LinkedHashSet<LiveQuerySupport>();
				liveQueries.put(query, cbs);
				liveResults.put(query, now);
			}
			cbs.add(cb);
		}
	}

	/** Unregisters cb from the query; a query left without listeners is no longer run. */
	public static void removeLiveQuery(String query, LiveQuerySupport cb) {
		synchronized (liveQueries) {
			Set<LiveQuerySupport> cbs = liveQueries.get(query);
			if (cbs != null && cbs.remove(cb) && cbs.isEmpty()) {
				liveQueries.remove(query);
				liveResults.remove(query);
			}
		}
	}

	/**
	 * Runs every live query again and tells the listeners of those whose listing changed.
	 */
	public static void updateLiveQueries() {
		Query.invalidateCache();
		List<String> queries;
		synchronized (liveQueries) {
			queries = new ArrayList<String>(liveQueries.keySet());
		}
		for (String q : queries) {
			List<String> now = liveListing(q);
			List<LiveQuerySupport> cbs;
			synchronized (liveQueries) {
				if (!liveQueries.containsKey(q) || now.equals(liveResults.put(q, now))) {
					continue;
				}
				cbs = new ArrayList<LiveQuerySupport>(liveQueries.get(q));
			}
			for (LiveQuerySupport cb : cbs) {
				try {
					cb.queryResultsChanged(q);
				} catch (RuntimeException e) {
					Log.log("Live query listener failed on " + q, Log.ERROR, e);
				}
			}
		}
	}

	private static List<String> liveListing(String query) {
		List<String> names = new ArrayList<String>();
		List<SyxawFile> l = readdirSyxaw(Syxaw.getFile(rooted(query)));
		if (l != null) {
			for (SyxawFile f : l) {
				names.add(f.toString());
			}
		}
		return names;
	}

	/** "x", "/x" and "//x" all name x below the root. */
	static String rooted(String path) {
		int i = 0;
		while (i < path.length() && path.charAt(i) == '/') {
			i++;
		}
		return "//" + path.substring(i);
	}

	/**
	 * A real dir lists its children (hidden ones left out); a property dir lists its values and
	 * special dirs; a value dir lists the files of its query, ranked. Null if dir is neither or
	 * the listing fails.
	 */
	public static List<SyxawFile> readdirSyxaw(SyxawFile dir) {
		if (dir == null) {
			return null;
		}
		try {
			List<SyxawFile> list = new ArrayList<SyxawFile>();
			if (dir.exists()) {
				String[] names = dir.isDirectory() ? dir.list() : null;
				if (names == null) {
					return null;
				}
				for (String n : names) {
					if (!n.startsWith(".")) {
						list.add(dir.getChildFile(n));
					}
				}
			} else if (VirtualDir.ispv(dir)) {
				Set<String> names = getEntries(dir);
				if (names != null) {
					for (String n : names) {
						list.add(Syxaw.getFile(dir, n));
					}
				}
				String[] specials = VirtualDir.getSpecialDirs(dir);
				if (specials != null) {
					for (String n : specials) {
						list.add(Syxaw.getFile(dir, n));
					}
				}
			} else if (VirtualDir.isvv(dir)) {
				list = getResults(dir);
			} else {
				return null;
			}
			return list;
		} catch (RuntimeException e) {
			Log.log("Cannot read " + dir, Log.ERROR, e);
			return null;
		}
	}

	/**
	 * The values of a property dir, sorted; an umbrella lists the property dirs. Null if none.
	 */
	public static Set<String> getEntries(SyxawFile f) {
		if (f == null) {
			return null;
		}
		Set<String> s = VirtualDir.isvirtual_umbrella(f.getName()) ?
				IndexKeeper.getVirtualDirs() : IndexKeeper.getEntries(f.getName());
		return s == null ? null : new TreeSet<String>(s);
	}

	public static List<SyxawFile> getResults(SyxawFile f) {
		return Query.getResults(f);
	}

	/**
	 * The result of dir named name, or named as the front ends name duplicates:
	 * "base-&lt;uid&gt;[.ext]". Null if none.
	 */
	public static SyxawFile getResult(SyxawFile dir, String name) {
		if (name == null) {
			return null;
		}
		List<SyxawFile> results = getResults(dir);
		for (SyxawFile f : results) {
			if (name.equals(f.getName())) {
				return f;
			}
		}
		for (SyxawFile f : results) {
			StringBuffer n = new StringBuffer(f.getName());
			int dot = n.lastIndexOf(".");
			String suff = "-" + f.getUid().toBase64();
			if (dot < 0) {
				n.append(suff);
			} else {
				n.insert(dot, suff);
			}
			if (name.equals(n.toString())) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Adds word to the property dir (e.g. "tag:") of f.
	 */
	public static void tag(SyxawFile f, String dir, String word) {
		IndexKeeper.addToIndex(dir, word, f);
		IndexKeeper.flushBufferedWrites();
		updateLiveQueries();
	}

	/**
	 * Removes the "prop:value" query from f.
	 */
	public static void untag(SyxawFile f, String query) {
		IndexKeeper.removeQuery(query, f.getUid());
		IndexKeeper.flushBufferedWrites();
		updateLiveQueries();
	}

	/**
	 * Queues f for (re-)indexing; a directory is crawled for its files, a file that is gone is
	 * removed from the index.
	 */
	public static void fileChanged(SyxawFile f) {
		if (f == null || f.getName().startsWith(".")) {
			return;
		}
		if (!f.exists()) {
			fileRemoved(f);
		} else if (f.isDirectory()) {
			// On a thread of its own: the indexing thread calls this, and a crawl blocks
			// while the indexing queue is full.
			final LocalMetadataSource source = new LocalMetadataSource(f);
			new Thread(new Runnable() {
				public void run() {
					source.crawl();
				}
			}).start();
		} else {
			IndexKeeper.indexFile(f);
		}
		Query.invalidateCache();
	}

	public static void fileRemoved(SyxawFile f) {
		if (f == null) {
			return;
		}
		IndexKeeper.removeFile(f);
		IndexKeeper.flushBufferedWrites();
		updateLiveQueries();
	}

	/**
	 * The indexed words of f: a first line "Metadata for file &lt;name&gt;", then one line per
	 * property, "prop:word word ...". Null for a file that does not exist.
	 */
	public static String getMetadata(SyxawFile f) {
		if (f == null || !f.exists()) {
			return null;
		}
		UID uid = f.getUid();
		StringBuffer md = new StringBuffer("Metadata for file " + f.getName() + "\n");
		Set<String> dirs = IndexKeeper.getVirtualDirs();
		if (dirs != null) {
			for (String dir : new TreeSet<String>(dirs)) {
				Set<String> words = IndexKeeper.getWords(uid, dir);
				if (words == null || words.isEmpty()) {
					continue;
				}
				md.append(dir);
				String sep = "";
				for (String w : new TreeSet<String>(words)) {
					md.append(sep).append(w);
					sep = " ";
				}
				md.append('\n');
			}
		}
		return md.toString();
	}

	public static InputStream openMetadata(SyxawFile f) {
		String md = getMetadata(f);
		return md == null ? null : new ByteArrayInputStream(md.getBytes());
	}

	/**
	 * Syncs f through its link (a value dir syncs each of its results) and re-indexes it, then
	 * reports syncDone or syncFailed to mon.
	 */
	public static void syncFiles(SyxawFile f, SyncMonitor mon) {
		if (f != null && !f.exists() && VirtualDir.isvv(f)) {
			syncFiles(getResults(f), mon);
			return;
		}
		List<SyxawFile> l = new ArrayList<SyxawFile>();
		l.add(f);
		syncFiles(l, mon);
	}

	/**
	 * Syncs every file on the sync thread and returns at once; mon hears of the outcome later
	 * (InternetVsRemoteThread waits for it after the call). Syncs run one after another in the
	 * order asked. A failure does not stop the others and is reported with syncFailed instead of
	 * syncDone.
	 */
	public static void syncFiles(final List<SyxawFile> files, final SyncMonitor mon) {
		syncer.execute(new Runnable() {
			public void run() {
				syncNow(files, mon);
			}
		});
	}

	private static final ExecutorService syncer = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "sync");
			t.setDaemon(true);
			return t;
		}
	});

	private static void syncNow(List<SyxawFile> files, SyncMonitor mon) {
		StringBuffer failed = new StringBuffer();
		int done = 0;
		for (SyxawFile f : files) {
			try {
				if (f == null) {
					throw new IOException("no file");
				}
				f.sync();
				done++;
				fileChanged(f);
			} catch (IOException e) {
				Log.log("Sync of " + f + " failed", Log.ERROR, e);
				failed.append(failed.length() > 0 ? ", " : "").append(f).append(": ").append(e.getMessage());
			}
		}
		if (mon == null) {
			return;
		}
		if (failed.length() > 0) {
			mon.syncFailed(failed.toString());
		} else {
			mon.syncDone(Translations.SYNCDONE + (files.size() == 1 ? "" + files.get(0) : done + " files"));
		}
	}
}
