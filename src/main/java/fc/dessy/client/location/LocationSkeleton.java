package fc.dessy.client.location;

import fc.dessy.api.DessyApi;
import fc.dessy.client.SyncWorker;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.StringUtil;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;
import fc.util.midp.ds.bloom.BloomFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The state and members shared by the search locations: the listing (dirs, then files), the
 * selection and the first shown row, the listener that hears of searches and syncs, and the
 * non-blocking syncs, which run the location's *Blocking methods on its SyncWorker.
 */
public abstract class LocationSkeleton implements SearchLocation {

	private static int nextId = 0;

	private final int id;

	public List<String> dirs = new ArrayList<String>();

	public List<String> files = new ArrayList<String>();

	public BloomFilter filter;

	/** Number of entries of the listing, dirs and files together. */
	public int howmany;

	/** What the running sync is about (a SyxawFile or a list of them), for the done message. */
	public Object lastSync;

	public long lastSyncStart;

	public SyncMonitor listener;

	public int selectedIndex;

	private int firstShown = 0;

	private SyncWorker worker;

	public LocationSkeleton() {
		synchronized (LocationSkeleton.class) {
			id = nextId++;
		}
	}

	public int getId() {
		return id;
	}

	/**
	 * Opens the listing of path. Only a RemoteLocation has an endpoint to connect to; the others
	 * are always connected.
	 */
	public boolean connect(String path) {
		initialize(path);
		return isConnected();
	}

	public boolean isConnected() {
		return true;
	}

	/** Nothing is held open here. */
	public void disconnect() {
	}

	public boolean tagSelected(String property, String value) {
		return tagFile(selectedFile(), property, value);
	}

	public void setListener(SyncMonitor listener) {
		this.listener = listener;
	}

	/** A server's listing only fills a RemoteLocation; the others start over empty. */
	public void initialize(int listEntries, String directoryList) {
		initialize();
	}

	/** Lists path (below the root, "" for the root itself). */
	public void initialize(String path) {
		if (path == null) {
			initialize();
		} else {
			dessySearch(path);
		}
	}

	public boolean isEmpty() {
		return (dirs == null || dirs.size() == 0) && (files == null || files.size() == 0);
	}

	public boolean selectFile() {
		return browseDirOrSelectFile();
	}

	/** Entries are shown as they are listed. */
	public String getName(String file) {
		return file;
	}

	public int getLength() {
		return howmany;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int i) {
		selectedIndex = i;
	}

	public int getFirstShown() {
		return firstShown;
	}

	public void setFirstShown(int i) {
		firstShown = i;
	}

	/** Moves the selection to the next entry; false at the last one. */
	public boolean nextFile() {
		if (selectedIndex + 1 >= getLength()) {
			return false;
		}
		selectedIndex++;
		return true;
	}

	public boolean previousFile() {
		if (selectedIndex <= 0) {
			return false;
		}
		selectedIndex--;
		return true;
	}

	public List<String> getDirs() {
		return dirs;
	}

	public List<String> getFiles() {
		return files;
	}

	public void syncAll() {
		worker().runSyncAll();
	}

	public void syncFiles() {
		worker().runSyncFiles();
	}

	private synchronized SyncWorker worker() {
		if (worker == null) {
			worker = new SyncWorker(this);
			worker.setDaemon(true);
		}
		return worker;
	}

	/**
	 * Adds the metadata of the selected entry to the local file of the same path below the root,
	 * if there is one: each word of a property's value is tagged into that property.
	 */
	public void syncMd() {
		String sel = selectedFile();
		Map<String, String> md = getMd();
		if (sel == null || md == null) {
			return;
		}
		String path = getName(sel);
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		SyxawFile f = Syxaw.getFile("//" + path);
		if (!f.exists()) {
			Log.debug("No local copy of " + sel + " for its metadata");
			return;
		}
		lastSyncStart = System.currentTimeMillis();
		lastSync = f;
		for (Map.Entry<String, String> e : md.entrySet()) {
			String prop = e.getKey().endsWith(":") ? e.getKey() : e.getKey() + ":";
			for (String w : StringUtil.splitWords(e.getValue())) {
				DessyApi.tag(f, prop, w);
			}
		}
		syncDone("fakeNotify");
	}

	public void setBloomFilter(BloomFilter filter) {
		this.filter = filter;
	}

	public BloomFilter getBloomFilter() {
		return filter;
	}

	/**
	 * Tells the listener what was synchronized and how long it took; lastSync is cleared, so a
	 * repeated call reports "Nothing to synchronize.".
	 */
	public void syncDone(String status) {
		if (listener != null) {
			if (lastSync != null) {
				listener.syncDone(lastSync + " synchronized in " + (System.currentTimeMillis() - lastSyncStart)
						+ " ms.");
			} else {
				listener.syncDone("Nothing to synchronize.");
			}
		}
		lastSync = null;
	}

	public void syncFailed(String status) {
		if (listener != null) {
			listener.syncFailed(status);
		}
	}

	public void stateChanged(String status) {
		if (listener != null) {
			listener.stateChanged(status);
		}
	}

	/**
	 * Creates f (an empty file, or a directory) and the directories above it that are missing.
	 * True if f exists afterwards.
	 */
	public boolean createPath(SyxawFile f, boolean isFile) throws IOException {
		SyxawFile parent = f.getParentFile();
		if (parent != null && !parent.exists()) {
			createPath(parent, false);
		}
		if (!f.exists()) {
			if (isFile) {
				f.createNewFile();
			} else {
				f.mkdir();
			}
		}
		return f.exists();
	}

	abstract boolean tagFile(String file, String property, String value);
}
