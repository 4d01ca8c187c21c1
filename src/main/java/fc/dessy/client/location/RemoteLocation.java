/*
 * Browses, searches and synchronizes a remote Dessy server through a DessyComms endpoint. A
 * readdir reply is parsed into the inherited dirs and files lists, where each entry may carry a
 * second line with a uid. Browsing moves the current context and reissues readdir. A Bloom filter
 * fetched on connect lets keyword searches be skipped when no word can match. Syncing creates the
 * local SyxawFiles, gives each a link taken from the uid or from the server, and then hands them
 * to DessyApi. connect must succeed before dessySearch with words will run, because isConnected is
 * set as its last step.
 */
package fc.dessy.client.location;

import fc.dessy.DessyConfig;
import fc.dessy.api.DessyApi;
import fc.dessy.api.VirtualDir;
import fc.dessy.client.DessyClientFunctions;
import fc.dessy.client.DessyComms;
import fc.syxaw.api.SynchronizationException;
import fc.syxaw.fs.Config;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.Pair;
import fc.util.StringUtil;
import fc.util.SystemProperties;
import fc.util.Util;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;
import fc.util.midp.ds.bloom.BloomFilter;
import fc.util.midp.ds.bloom.CountingBloomFilter;
import fc.util.midp.ds.bloom.Key;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Selection indexes run over dirs first and then files, so selectedIndex < dirs.size() means a
 * directory is selected.
 */
public class RemoteLocation extends LocationSkeleton {
	
	/**
	 * Current remote directory in "//" form. initialize takes it from the endpoint; readdirSub and
	 * browseUpBlocking also move it.
	 */
	protected String context;
	protected DessyComms endpoint = null;
	/**
	 * Set only after every step of connect has run; dessySearch with query words returns -1 while
	 * it is false.
	 */
	protected boolean isConnected = false;
	
	public RemoteLocation(DessyComms endpoint, SyncMonitor monitor) {
		this.listener = monitor;
		this.endpoint = endpoint;
	}
	
	private String title = "Remote";
	
	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public void initialize(SyxawFile f, List<SyxawFile> files) {
	}
	
	@Override
	public void initialize() {
		// Zero entries makes fillFiles return at once, so the result lists end up empty.
		initialize(0, null);
	}
	
	@Override
	public void initialize(int listEntries, String directoryList) {
		// This replaces any path that readdirSub set just before, so the endpoint's context is the
		// one that stays.
		context = endpoint.getContext();
		
		this.howmany = listEntries;
		
		// New lists on each call, so results from an earlier listing or search never mix with the
		// new ones.
		dirs = new ArrayList<String>();
		files = new ArrayList<String>();
		
		fillFiles(listEntries, directoryList, dirs, files);
		
		if(Log.isEnabled(Log.DEBUG)) {
			Log.debug("remote search results: " + dirs + ", " + files);
		}
		selectedIndex = 0;
		stateChanged("searchdone " + getTitle());
	}
	
	public void initialReaddir() {
		Pair<Integer, String> readdir = endpoint.readdir("//");
		initialize(readdir.getFirst().intValue(), readdir.getSecond());
		
		if(listener != null) listener.syncDone("Connected");
	}
	
	
	public boolean connect() {
		String link = endpoint.getAddress();
		String port = endpoint.getPort();
		
		// For example, the title is "host" with no port, or "host:8080" with one.
		if(Util.isEmpty(port)) {
			title = link;
		} else {
			title = link + ":" + port;
		}
		// On failure nothing is listed, and isConnected stays false.
		if(endpoint.connect() == false) {
			Log.error("Connection failed!", "Failed to connect to " + title);
			return false;
		}
		
		Log.info("Connected to " + title);
		
		initialReaddir();
		
		if(DessyConfig.INDEX_BLOOM_REMOTE) {
			receiveBloomFilter();
		}
		
		if(SystemProperties.getBooleanProperty("fc.dessy.syncdirtree", "false")) {
			SyxawFile root = Syxaw.getFile(ServerConfig.ROOT_FOLDER);
			// The local root is linked to the server address plus "/", so the root maps to the
			// server's root directory.
			link += "/";
			boolean exists = root.exists();
			root.setLink(link, new Integer(-1), new Boolean(exists), new Boolean(exists), true, true);
			Log.log("Linked " + root + " to " + link, Log.INFO);
			
			Log.info("Root now linked to " + root.getLink() + " == " + Syxaw.getFile("//").getLink());
			
			// SYNC_DEPENDENT is turned off only for this tree sync. It is put back after success
			// and after either caught exception.
			boolean save = Config.SYNC_DEPENDENT;
			Config.SYNC_DEPENDENT = false;
			try {
				long start = System.currentTimeMillis();
				root.sync(true, true);
				Log.info("Synced directory tree in " + (System.currentTimeMillis() - start) + " ms.");
			} catch (SynchronizationException e) {
				e.printStackTrace();
				Log.error("Unable to sync dir tree! " + e);
			} catch (IOException e) {
				e.printStackTrace();
				Log.error("Unable to sync dir tree! " + e);
			}
			Config.SYNC_DEPENDENT = save;
		}
		
		isConnected = true;
		return true;
	}
	
	@Override
	public boolean isConnected() {
		return isConnected;
	}
	
	public void receiveBloomFilter() {
		endpoint.send("getBloomFilter");
		byte[] bytes = null;
		try {
			bytes = endpoint.receiveBytes();
		} catch (IOException e1) {
			Log.error("Could not receive Bloom Filter!");
			e1.printStackTrace();
		}
		// No reply, an empty reply or a lone newline means the server has no filter, and the
		// current one is kept.
		if(bytes == null || bytes.length == 0 || (bytes.length == 1 && bytes[0] == 0x0A)) {
			return;
		}
		Log.debug("Received " + bytes.length + " B Bloom filter");
		
		BloomFilter f = new CountingBloomFilter();
		try {
			f.readFields(new DataInputStream(
					new ByteArrayInputStream(bytes)));
		} catch (IOException e) {
			Log.error("Could not deserialize Bloom Filter!");
			e.printStackTrace();
		}
		Log.debug("Setting BF for " + getTitle());
		setBloomFilter(f);
	}
	
	@Override
	public boolean bloomDetect(ArrayList<String> qWords) {
		// true means "may be present", so the search goes ahead when there are no words, Bloom
		// indexing is off, or no filter has arrived.
		if(qWords == null || qWords.size() == 0) return true;
		
		if(!DessyConfig.INDEX_BLOOM_REMOTE) return true;
		
		if(filter == null) return true;
		
		Iterator<String> it = qWords.iterator();
		boolean found = true;
		boolean isOr = false;
		// Each word must pass the filter unless it follows "or:", which can only turn the result
		// back to true. For [a, "or:", b] with a missing and b present, a sets found false and b
		// sets it true again; with both missing the result is false.
		while(it.hasNext()) {
			String s = it.next();
			if(s == null) continue;
			if(s.equals("or:")) {
				isOr = true;
				continue;
			}
			if(filter.membershipTest(new Key(s.getBytes()))) {
				found = (isOr ? true : found);
			} else if(!isOr) {
				found = false;
			}
			isOr = false;
		}
		return found;
	}

	@Override
	public void disconnect() {
		if(endpoint != null) endpoint.disconnect();
		
	}

	private void fillFiles(int listEntries, String directoryList, List<String> dirList, List<String> fileList) {
		// A zero count, a missing listing or a missing target list leaves the lists untouched.
		if(listEntries == 0 || directoryList == null || directoryList.length() == 0 || dirList == null || fileList == null) return;
		
		List<String> pointer = null;
		boolean oddNumber = false;
		int mark = 0;
		// The first line of a pair names the entry after a 'd' prefix (directory) or any other
		// prefix (file), and the second line is appended as "\n"+uid. For example,
		// "dfoo\nu1\nfbar\nu2\n" with count 2 gives dirs ["foo\nu1"] and files ["bar\nu2"]. The
		// scan stops once the count is reached, which happens right after "bar" is added.
		for(int i=1; i<directoryList.length() && (dirList.size() + fileList.size() < listEntries); i++) {
			if(directoryList.charAt(i) == '\n') {
				if(oddNumber) {
					oddNumber = false;
					int last = pointer.size() - 1;
					pointer.set(last, pointer.get(last) + "\n" + directoryList.substring(mark, i));
				} else if(directoryList.charAt(mark) == 'd') {
					dirList.add(directoryList.substring(mark + 1, i));
					pointer = dirList;
					oddNumber = true;
				} else {
					fileList.add(directoryList.substring(mark + 1, i));
					pointer = fileList;
					oddNumber = true;
				}
				mark = i + 1;
			}
		}
		// Handles the final second line, which the count stops the scan before, with or without a
		// trailing newline.
		if(oddNumber && mark < directoryList.length()) {
			int last = pointer.size() - 1;
			int end = directoryList.indexOf('\n', mark);
			pointer.set(last, pointer.get(last) + "\n" + directoryList.substring(mark, end < 0 ? directoryList.length() : end));
		}
	}
	
	public String getFullPath(String file) {
		if(file == null) return file;
		
		// Any uid line is dropped, so only the name is turned into a path.
		String[] nameAndUid = splitFile(file);
		if(nameAndUid != null) file = nameAndUid[0];
		
		int fsep = file.lastIndexOf('/');
		if(fsep >= 0) {
			// "a/b" and "/a/b" both become "//a/b"; a bare name such as "x" in context "//docs"
			// becomes "//docs/x".
			file = file.startsWith("/") ? "/" + file : "//" + file;
		} else {
			file = context + (context.endsWith("/") ? "" : "/") + file;
		}
		return file;
	}
	
	@Override
	public boolean browseDirOrSelectFile() {
		String selectedFile = selectedFile();
		boolean isDir = selectedIndex < dirs.size();
		
		selectedFile = getFullPath(selectedFile);
		
		if(isDir) { // the selection lies within the directories, so a folder is selected
			readdirSub(selectedFile);
			return true;
		}
		return false;
	}
	
	/**
	 * Performs a dessy search on the endpoint.
	 * @param search Keyword(s) to search with
	 * @return the number of results, or -1 on error
	 */
	@Override
	public synchronized int dessySearch(String search) {
		// Server paths are absolute with a "//" prefix, so "music" becomes "//music".
		if(!search.startsWith("//")) search = "//" + search;
		Pair<Integer, String> readdir = endpoint.readdir(search);
		if(readdir != null) {
			initialize(readdir.getFirst().intValue(), readdir.getSecond());
			return readdir.getFirst().intValue();
		}
		return -1;
	}
	
	@Override
	public int dessySearch(String search, ArrayList<String> qWords) {
		// An empty search always goes to the server. A non-empty search goes only when there are
		// words and the filter does not rule them out, so a search with an empty word list is
		// refused with -2.
		boolean bloom = search.length() == 0 || (qWords.size() > 0 && bloomDetect(qWords)); 
		Log.debug("[" + getTitle() + "] BloomDetect: " + qWords + ": " + bloom);
		if(bloom) {
			if(!isConnected()) return -1;
			return dessySearch(search);
		}
		// A refused search clears the shown results before returning -2.
		initialize(0, null);
		return -2;
	}
	
	private void readdirSub(String path) {
		
		// Only briefly in effect: dessySearch calls initialize, which replaces it with the
		// endpoint's context.
		context = path;
		
		long start = System.currentTimeMillis();
		
		// send data for context
		dessySearch(path);
		
		Log.warning("readdir of " + path + " completed in " + (System.currentTimeMillis() - start) + " ms.");
	}
	
	
	@Override
	public void browseUpBlocking() {
		// For example, "//a/b/" loses its trailing slashes to become "//a/b" and is then cut to
		// "//a". From "//a" the last slash is at 1, so the result is "//".
		if(context.equals("//")) return;
		while(context.length() > 2 && context.endsWith("/")) {
			context = context.substring(0, context.length() - 1);
		}
		int lin = context.lastIndexOf('/');
		if(lin > 1) {
			context = context.substring(0, lin);
		} else {
			context = "//";
		}
		readdirSub(context);
	}
	
	
	@Override
	public String selectedFile() {
		if(dirs.size() == 0 && files.size() == 0) return null;
		if(selectedIndex < 0) return null;
		boolean afterdirs = selectedIndex >= dirs.size();
		// Indexes past both lists give null rather than throwing.
		if(afterdirs && selectedIndex - dirs.size() < files.size()) return files.get(selectedIndex - dirs.size());
		if(!afterdirs) return dirs.get(selectedIndex);
		return null;
	}
	
	/**
	 * Splits an entry at its first newline: index 0 of the returned array
	 * holds the file, index 1 the uid. Returns null if the entry has no uid.
	 */
	String[] splitFile(String path) {
		int nl = path.indexOf('\n');
		// A newline at position 0 does not count, so such an entry is treated as having no uid.
		if(nl > 0) {
			return new String[] { path.substring(0, nl),
					path.substring(nl + 1) };
		}
		return null;
	}
	
	@Override
	public String getName(String file) {
		String[] nameAndUid = splitFile(file);
		if(nameAndUid != null) file = nameAndUid[0];
		
		int fsep = file.lastIndexOf('/');
		// A bare name gets a leading slash, so "x\nu1" becomes "/x", while "a/x" is returned
		// unchanged.
		if(fsep < 0) {
			file = '/' + file;
		}
		return file;
	}
	
	@Override
	public boolean selectedIsFile() {
		// Also true when selectedIndex is past the end of files, as long as files is not empty.
		return selectedIndex >= dirs.size() && files.size() > 0;
	}
	
	
	
	public boolean pathIsFile(String s) {
		// Unknown paths, null and empty listings all count as files; only an exact match in dirs,
		// uid line included, gives false.
		if((dirs.size() == 0 && files.size() == 0) || s == null) return true;
		
		if(files.indexOf(s) >= 0) return true;
		if(dirs.indexOf(s) >= 0) return false;
		
		return true;
	}
	
	public String getRootLink() {
		if(endpoint != null && endpoint.isConnected()) {
			return endpoint.getLink("//");
		}
		return null;
	}
	
	public String getLink(String path) {
		return endpoint.getLink(path);
	}
	
	
	
	@Override
	public void syncAllBlocking() {
		lastSyncStart = System.currentTimeMillis();
		
		String path = context;
		
		SyxawFile nf = Syxaw.getFile(path);
		
		// If the context already exists locally, it is synced as a directory and its children's
		// links are set there.
		if(nf.exists()) {
			syncFiles(path, false);
			return;
		}
		
		// Contexts that are neither local nor virtual directories are left alone.
		if(!VirtualDir.isvv(nf)) return; // tree branch is not in local file system
		
		List<SyxawFile> fileSet = new ArrayList<SyxawFile>();
		
		Iterator<String> pit = files.iterator();
		while(pit.hasNext()) {
			path = pit.next();
			// Entries are made absolute the same way as in getFullPath. The uid is split off after
			// prefixing, which still works because the prefix has no newline.
			if(path.startsWith("/")) {
				path = "/" + path;
			} else {
				path = "//" + path;
			}
			String[] pathAndUid = splitFile(path);
			
			String linkStr = null;
			if(pathAndUid != null) {
				path = pathAndUid[0];
				
				linkStr = endpoint.augmentUid(pathAndUid[1]);
			} else {
				linkStr = endpoint.getLink(path);
			}
			
			nf = Syxaw.getFile(path);
			try {
				boolean exists = nf.exists();
				// A file that cannot be created is logged but still gets its link and is still
				// synced.
				if(!exists && !createPath(nf, true)) Log.error("Could not create file " + nf + " for sync!");
				
				setLink(nf, linkStr, exists);
				fileSet.add(nf);
			} catch (IOException e) {
				Log.error("Error syncing " + nf);
				e.printStackTrace();
			}
		}
		
		lastSync = fileSet;
		DessyApi.syncFiles(fileSet, this);
	}
	
	
	@Override
	public void syncFilesBlocking() {
		// get selected
		String sel = selectedFile();
		// Unlike getFullPath, this keeps the uid line in the path, so syncFiles can take the link
		// from the uid.
		int fsep = sel.lastIndexOf('/');
		String path = null;
		if(fsep >= 0) {
			path = sel.startsWith("/") ? "/" + sel : "//" + sel;
		} else {
			path = context + (context.endsWith("/") ? "" : "/") + sel;
		}
		syncFiles(path, selectedIsFile());
		
	}
	
	private void syncFiles(String path, boolean isFile) {
		lastSyncStart = System.currentTimeMillis();
		
		// get link from server
		
		String[] nameAndUid = splitFile(path);
		
		String linkStr = null;
		// A uid gives the link directly through augmentUid; without one, the server is asked for
		// the link by path.
		if(nameAndUid != null) {
			path = nameAndUid[0];
			linkStr = endpoint.augmentUid(nameAndUid[1]);
		} else {
			linkStr = endpoint.getLink(path);
		}
		
		// create file if needed + set link
		SyxawFile nf = Syxaw.getFile(path);
		
		try {
			boolean exists = nf.exists();
			if(!exists && !createPath(nf, isFile)) Log.error("Could not create file " + nf + " for sync!");
			
			setLink(nf, linkStr, exists);
			// For a directory, only the local children get links here (localOnly is true), and the
			// server is not listed again.
			if(!isFile) setLinks(path, true);
			
			lastSync = nf;
			
			if(isFile) {
				try {
					// A failed file sync is reported to the listener and skips the change
					// notification.
					nf.sync();
				} catch(IOException e) {
					if(listener != null) listener.syncFailed(e.getMessage());
					Log.error("Could not sync " + nf + ": " + e);
					e.printStackTrace();
					return;
				}
				DessyApi.fileChanged(nf);
				// A single file sync completes here, so syncDone is called directly instead of
				// waiting for a callback.
				syncDone("fakeNotify");
			} else {
				DessyApi.syncFiles(nf, this);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sets links for the files and folders directly below path on the server.
	 * If path is not a local directory, it will be created and its link will be set.
	 * @param localOnly If true, only local directories will be checked
	 */
	private void setLinks(String path, boolean localOnly) {
		boolean exists = false;
		String subPath = null;
		SyxawFile nf = null;
		String linkStr = null;
		// A trailing slash lets child names be appended directly, as in "//a/" + "b".
		if(!path.endsWith("/")) path += "/";
		
		// When not localOnly, the server listing is mirrored. Missing directories and files are
		// created and linked, and each subdirectory is walked recursively with the same flag.
		if(!localOnly) {
			Pair<Integer, String> dirInfo = endpoint.readdir(path);
			int num = dirInfo.getFirst().intValue();
			String directoryList = dirInfo.getSecond();
			
			List<String> subDirs = new ArrayList<String>();
			List<String> subFiles = new ArrayList<String>();
			fillFiles(num, directoryList, subDirs, subFiles);
			
			
			
			Iterator<String> it = subDirs.iterator();
			while(it.hasNext()) {
				String name = it.next();
				String[] nameAndUid = splitFile(name);
				
				if(nameAndUid != null) {
					name = nameAndUid[0];
					linkStr = endpoint.augmentUid(nameAndUid[1]);
				} else {
					linkStr = endpoint.getLink(path + name);
				}
				
				subPath = path + name;
				nf = Syxaw.getFile(subPath);
				exists = nf.exists();
				try {
					if(!exists && !createPath(nf, false)) Log.error("Could not create dir " + nf + " for sync!");
				} catch(IOException e) {
					e.printStackTrace();
					Log.fatal("Could not create dir " + nf + " for sync! " + e);
				}
				setLink(nf, linkStr, exists);
				
				setLinks(subPath, localOnly);
			}
			it = subFiles.iterator();
			while(it.hasNext()) {
				String name = it.next();
				String[] nameAndUid = splitFile(name);
				
				if(nameAndUid != null) {
					name = nameAndUid[0];
					linkStr = endpoint.augmentUid(nameAndUid[1]);
				} else {
					linkStr = endpoint.getLink(path + name);
				}
				
				subPath = path + name;
				nf = Syxaw.getFile(subPath);
				try {
					exists = nf.exists();
					if(!exists && !createPath(nf, true)) Log.error("Could not create file " + nf + " for sync!");
				} catch(IOException e) {
					e.printStackTrace();
				}
				setLink(nf, linkStr, exists);
			}
			
		}
		
		// Whether or not the server was listed, every entry already in the local directory is
		// passed to DessyClientFunctions.setLink.
		nf = Syxaw.getFile(path);
		if(nf.exists() && nf.isDirectory()) {
			String[] entries = nf.list();
			if(entries != null) {
				for(int i=0; i<entries.length; i++) {
					SyxawFile child = Syxaw.getFile(nf, entries[i]);
					DessyClientFunctions.setLink(child);
				}
			}
		}
	}
	
	
	private void setLink(SyxawFile nf, String linkStr, boolean exists) {
		String link = nf.getLink();
		// An existing link is never overwritten, so a second sync of the same file keeps its first
		// link.
		if(link == null) {
			nf.setLink(linkStr, new Integer(-1), Boolean.valueOf(exists), Boolean.valueOf(exists), true, true);
		}	
	}
	
	private boolean needLink(SyxawFile nf) {
		return nf.getLink() == null;
	}
	
	@Override
	public boolean tagFile(String file, String property, String value) {
		if(file == null || property == null || value == null) return false;
		file = getFullPath(file);
		
		// Property and value are sent joined with no separator between them.
		return endpoint.tagFile(file, property + value);
	}
	
	@Override
	public Map<String, String> getMd() {
		return getMd(selectedFile());
	}
	
	@Override
	public Map<String, String> getMd(String file) {
		if(file == null) return null;
		file = getName(file);
		Map<String, String> md = new HashMap<String, String>();
		endpoint.send("readMetadata " + file);
		String[] arr = null;
		try {
			String temp = endpoint.receive();
			Log.debug("Keywords for " + file + ": " + temp);
			if(temp != null) arr = StringUtil.split(temp, '\n');
		} catch (IOException e1) {
			Log.error("Could not receive metadata for " + file);
			e1.printStackTrace();
			return null;
		}
		
		if(arr == null || arr.length == 0) return null;
		
		String prop = null;
		
		StringBuffer val = new StringBuffer();
		
		// Lines ending in ':' start a property, keeping the colon in the key. Later lines are
		// joined with spaces until the next key, and lines before the first key are dropped. For
		// example, ["title:", "foo", "bar", "tags:"] gives {"title:"="foo bar", "tags:"=""}.
		for(int i=0; i<arr.length; i++) {
			String temp = arr[i];
			if(temp.startsWith("Metadata for file")) continue;
			
			if(temp.endsWith(":")) {
				if(prop != null) {
					md.put(prop, val.toString());
					val = new StringBuffer();
				}
				prop = temp;
			} else if(prop != null) {
				if(val.length() > 0) val.append(' ');
				val.append(temp);
			}
		}
		if(prop != null) {
			md.put(prop, val.toString());
		}
		return md;
	}

	@Override
	public void synchronize(String file) {
		if(file == null) return;
		
		int fi = 0;
		boolean found = false;
		// A match is tried first on the full name and then without its first character. For
		// example, "/b" against files ["a\nu1", "b\nu2"] matches at the second entry as "b", and
		// the loop's increment leaves fi at 2.
		for(; !found && fi < files.size(); fi++) {
			String fic = files.get(fi);
			found = fic.startsWith(file);
			if(!found) {
				found = fic.startsWith(file.substring(1));
				if(found) {
					// The shortened form is kept only for the log line, because the sync path is
					// rebuilt from the selected entry.
					file = file.substring(1);
				}
			}
		}
		Log.debug("Selected file " + file + " found at index: " + fi);
		if(!found) return;
		
		// fi is one past the match, and the selection counts the dirs first.
		setSelectedIndex(dirs.size() + fi - 1);
		
		String sel = selectedFile();
		int fsep = sel.lastIndexOf('/');
		String path = null;
		if(fsep >= 0) {
			path = sel.startsWith("/") ? "/" + sel : "//" + sel;
		} else {
			path = context + (context.endsWith("/") ? "" : "/") + sel;
		}
		Log.debug("Calling syncfiles with " + path + ", " + selectedIsFile());
		syncFiles(path, selectedIsFile());
	}

	@Override
	public void speedReport(long downloadedBytes, long downloadedMillis,
			long uploadedBytes, long uploadedMillis) {
		// ignored
		
	}
	
}
