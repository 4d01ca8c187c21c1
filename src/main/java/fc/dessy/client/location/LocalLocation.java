/*
 * Browses and synchronizes the local Syxaw tree as a search location. Searches and directory reads
 * set a context directory and split its entries into two lists, directories then files, and
 * selectedIndex walks that combined order. A query can first be screened against an index Bloom
 * filter before the disk is read. Sync methods create missing targets, sync single files in place
 * and announce them with DessyApi.fileChanged, hand directories to DessyApi.syncFiles with this as
 * the callback, and report back through syncDone or the listener.
 */
package fc.dessy.client.location;

import fc.dessy.DessyConfig;
import fc.dessy.api.DessyApi;
import fc.dessy.api.IndexKeeper;
import fc.dessy.api.VirtualDir;
import fc.dessy.client.DessyClientFunctions;
import fc.syxaw.api.SynchronizationException;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.StringUtil;
import fc.util.Util;
import fc.util.log.Log;
import fc.util.midp.ds.bloom.Key;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocalLocation extends LocationSkeleton  {
		
	/**
	 * The directory whose listing is shown; null before any listing and after a Bloom miss.
	 * Sync-all and browse-up both work from it.
	 */
	protected SyxawFile context;
	
	private List<SyxawFile> files = new ArrayList<SyxawFile>();
	private List<SyxawFile> dirs = new ArrayList<SyxawFile>();
	
	public static final String title = "Local";
	
	public LocalLocation() {
		super();
		initialize(null, new ArrayList<SyxawFile>());
	}
	

	/**
	 * Reads the directory at the search path prefixed with //; returns -1 when it cannot be
	 * listed, keeping the old listing.
	 */
	public synchronized int dessySearch(String search) {
		long start = System.currentTimeMillis();
		SyxawFile target = Syxaw.getFile("//" + search);
		List<SyxawFile> list = DessyApi.readdirSyxaw(target);
		if (list == null) { 
			return -1;
		}
		initialize(target, list);
		return list.size();
	}
	
	public int dessySearch(String search, ArrayList<String> qWords) {
		// wait until the index bloom filter is available
		while (DessyConfig.INDEX_BLOOM && filter == null) {
			filter = IndexKeeper.getBloomFilter();
			synchronized (this) {
				try { wait(100); } catch (InterruptedException e) { }
			}
		}
		
		// An empty search or a null word list always reads the directory, while an empty non-null
		// word list with a non-empty search does not; a miss clears the listing and returns -2.
		boolean bloom = search.length()==0 || qWords==null || (qWords.size()>0 && bloomDetect(qWords));
		Log.debug("[Local] BloomDetect: " + qWords + ": " + bloom);
		if (bloom) {
			return dessySearch(search);
		} else {
			initialize(null, new ArrayList<SyxawFile>());
			return -2;
		}
	}
	
	public String getTitle() {
		return title;
	}

	public void initialize() {
		initialize(null, new ArrayList<SyxawFile>());
	}

	public void initialize(SyxawFile context, List<SyxawFile> directoryList) {
		this.context = context;
		// The count covers every listed entry, directories and files together.
		howmany = directoryList==null ? 0 : directoryList.size();
		dirs = new ArrayList<SyxawFile>();
		files = new ArrayList<SyxawFile>();
		fillFiles(directoryList, dirs, files);
		if (Log.isEnabled(Log.DEBUG)) {
			Log.debug("local search results: " + dirs + ", " + files);
		}
		// Selection resets to the first entry, which is the first directory if there is one.
		selectedIndex = 0;
	}
	
	private void fillFiles(List<SyxawFile> directoryList, 
			List<SyxawFile> dirList, List<SyxawFile> fileList) { 
		if (directoryList == null || directoryList.size() == 0
			|| dirList == null || fileList == null) { return; }
		for (int i=0; i<directoryList.size(); i++) {
			// Both lists start empty here, so this guard only ends the loop after the last entry;
			// entry order is kept within each list.
			if (dirList.size()+fileList.size() >= directoryList.size()) {
				break; // everything was copied
			}
			if (directoryList.get(i).isDirectory()) {
				dirList.add(directoryList.get(i));
			} else {
				fileList.add(directoryList.get(i));
			}
		}
	}
	
	public boolean isEmpty() {
		return (files==null || files.size()==0) && (dirs==null || dirs.size()==0);
	}
	
	public int getLength() {
		return this.howmany;
	}
	
	public List<String> getDirs() {
		List<String> dirList = new ArrayList<String>();
		Iterator<SyxawFile> it = dirs.iterator();
		while(it.hasNext()) {
			dirList.add(it.next().getName());
		}
		return dirList;
	}
	
	public List<String> getFiles() {
		List<String> list = new ArrayList<String>();
		Iterator<SyxawFile> it = files.iterator();
		while(it.hasNext()) {
			list.add(it.next().getName());
		}
		return list;
	}

	public Map<String, String> getMd() {
		return getMd(selectedSyxawFile());
	}
	
	public Map<String, String> getMd(String f) {
		return getMd(getFile(f));
	}

	/**
	 * The listed entry named f, checking directories before files and taking the first match.
	 */
	public SyxawFile getFile(String f) {
		if (f == null) { return null; }
		SyxawFile temp;
		for (int i=0; i<dirs.size(); i++) {
			temp = dirs.get(i);
			if (temp.getName().equals(f)) {
				return temp;
			}
		}
		for (int i=0; i<files.size(); i++) {
			temp = files.get(i);
			if (temp.getName().equals(f)) {
				return temp;
			}
		}
		return null;
	}

	public Map<String, String> getMd(SyxawFile f) {
		if (f == null) { return null; }
		else if (!f.exists()) { return null; }
		Map<String,String> md = new HashMap<String,String>();
		// A missing metadata stream yields an empty map, whereas a null or absent file yields
		// null.
		InputStream is =  DessyApi.openMetadata(f);
		if (is == null) { return md; }
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(is));
		String temp = null;
		try {
			while((temp=reader.readLine()) != null) {
				if (temp.length()<1 || 
						temp.startsWith("Metadata for file")) {
					continue; 
				}
				// Lines are split on ':' and only the first two parts are used, both non-empty, so
				// Author:Ann gives Author=Ann while Author: is skipped.
				String[] propVal = StringUtil.split(temp, ':');
				if (propVal.length >= 2 && !Util.isEmpty(propVal[0]) 
							&& !Util.isEmpty(propVal[1])) {
					md.put(propVal[0],  propVal[1]);
				}
			}
		} catch (IOException e) {
			Log.error("Error reading metadata of " + f + ": "+e);
			e.printStackTrace();
		} finally {
			try { reader.close(); } catch (IOException e) { }
		}
		return md;
	}
	
	public boolean browseDirOrSelectFile() {
		SyxawFile selectedFile = selectedSyxawFile();
		if (selectedFile == null || selectedIndex == -1) {
			return false;
		}

		// Entering a directory replaces the listing with its contents, while a file is only
		// logged; both report true.
		if (selectedFile.isDirectory()) {
			readdirSub(selectedFile); 
			return true;
		} 
		Log.info("Selected " + selectedFile + "\n");
		return true;
	}

	private void readdirSub(SyxawFile path) {
		long start = System.currentTimeMillis();
		List<SyxawFile> readdir = DessyApi.readdirSyxaw(path);
		// A failed read keeps the current listing and context.
		if (readdir != null) {
			initialize(path, readdir);
		}
		Log.warning("readdir of " + path + " completed in " + (System.currentTimeMillis() - start) + " ms.");
	}
	
	public void browseUpBlocking() {
		// At the root folder, or with no listing yet, browsing up does nothing. The comparison uses
		// the string form of context.
		if (context == null || ServerConfig.ROOT_FOLDER.equals(context.toString())) {
			return;
		}
		readdirSub(context.getParentFile());
	}
	
	public String selectedFile() {
		if ((dirs.size()== 0 && files.size() ==0 )
				|| selectedIndex < 0) {
			return null; 
		}
		// Directories come first: with 2 dirs and 3 files, index 1 is the second dir, index 3 is
		// files.get(1) and index 5 gives null.
		boolean afterdirs = (selectedIndex >= dirs.size());
		if (afterdirs && (selectedIndex - dirs.size()) < files.size()) {
			return files.get(selectedIndex - dirs.size()).getName();
		} else if (!afterdirs){
			return dirs.get(selectedIndex).getName();
		}
		return null;
	}
	
	public SyxawFile selectedSyxawFile() {
		if ((dirs.size()== 0 && files.size() ==0 )
				|| selectedIndex < 0) {
			return null;
		}
		// Same index walk as selectedFile, returning the entry rather than its name.
		boolean afterdirs = (selectedIndex >= dirs.size());
		if (afterdirs && (selectedIndex - dirs.size()) < files.size()) {
			return files.get(selectedIndex - dirs.size());
		} else if (!afterdirs) {
			return dirs.get(selectedIndex);
		}
		return null;
	}
	
	public void syncAllBlocking() {
		// Syncs the whole shown directory: an existing one in place, a missing one only when
		// VirtualDir.isvv accepts it, and otherwise it returns without a report.
		lastSyncStart = System.currentTimeMillis();
		SyxawFile syncTarget = context;
		lastSync = syncTarget;
		if (syncTarget == null) { // no listing yet, or the Bloom filter ruled the search out
			syncFailed("Nothing to synchronize.");
			return;
		}
		if (syncTarget.exists()) { 
			try {
				syncTarget.sync();
			} catch (SynchronizationException e) {
				if (listener != null) {
					listener.syncFailed(e.getMessage());
				}
				e.printStackTrace();
				return;
			} catch (IOException e) {
				if (listener != null) {
					listener.syncFailed(e.getMessage());
				}
				e.printStackTrace();
				return;
			}
			DessyApi.fileChanged(syncTarget);
			syncDone("fakeNotify");
			return; 
		} 
		if (!VirtualDir.isvv(syncTarget)) {
			return;
		}
		DessyApi.syncFiles(syncTarget, this);
	}
	
	public void syncFilesBlocking() {
		syncFiles(selectedSyxawFile());
	}
	
	public void synchronize(String file) {
		if (file == null) { return; }
		SyxawFile f = Syxaw.getFile(file);
		// A path that does not resolve is retried with a leading //, so both a and /a become //a.
		if (!f.exists()) {
			if (!file.startsWith("//")) {
				if (file.startsWith("/")) {
					file = "/" + file;
				} else {
					file = "//" + file;
				}
			}
			f = Syxaw.getFile(file);
		}
		if (!f.exists()) { return;	}
		syncFiles(f);
	}
	
	private void syncFiles(SyxawFile path) {
		lastSyncStart = System.currentTimeMillis();
		if (path == null) { // nothing selected
			syncFailed("Nothing to synchronize.");
			return;
		}
		// Missing targets are created first, as a file or a directory by isDirectory; a false
		// result from createPath is only logged and the sync still goes ahead.
		boolean isFile = !path.isDirectory();
		SyxawFile syncTarget = path;
		try {
			boolean exists = syncTarget.exists();
			if (!exists) {
				if (!createPath(syncTarget, isFile)) {
					Log.error("Could not create file " + syncTarget + " for sync!");
				} 
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.error("Could not create file " + syncTarget + " for sync!");
			if (listener != null) {
				listener.syncFailed("Could not create file " + syncTarget + " for sync!");
			}
			return;
		}
		
		lastSync = syncTarget;
		if (isFile) {
			try {
				// The file gets its link before the sync, and an IOException from either call is
				// reported to the listener.
				DessyClientFunctions.setLink(syncTarget);
				syncTarget.sync();
			} catch (IOException e) {
				if (listener != null) {
					listener.syncFailed(e.getMessage());
				}
				return;
			}
			DessyApi.fileChanged(syncTarget);
			syncDone("fakeNotify");
		} else { 
			DessyApi.syncFiles(syncTarget, this);
		}
	}
	
	public void syncFiles(SearchLocation endpoint) {
		// Only remote locations can be pulled: the root // is linked to the remote address, ending
		// in '/', and then synced through syncFiles.
		if (!(endpoint instanceof RemoteLocation)) {
			return;
		}
		RemoteLocation remote = (RemoteLocation) endpoint;
		String linkStr = remote.endpoint.getAddress();
		if (!linkStr.endsWith("/")) {
			linkStr = linkStr + "/";
		}
		SyxawFile syncTarget = Syxaw.getFile("//");
		syncTarget.setLink(linkStr, new Integer(-1), null, null, true, true);
		syncFiles(syncTarget);
	}
	
	public boolean selectedIsFile() {
		SyxawFile sel = selectedSyxawFile();
		if (sel == null) {
			return false;
		} else {
			return !sel.isDirectory();
		}
	}
	
	public boolean bloomDetect(ArrayList<String> qWords) {
		// Empty words, Bloom indexing turned off or no filter yet all admit the query.
		if (qWords == null || qWords.size()==0) { 
			return true;
		}
		if (!DessyConfig.INDEX_BLOOM) { 
			return true;
		}
		// if not initialized yet to avoid impacting responsiveness
		if (filter == null) { 
			return true; 
		}
		Iterator<String> it = qWords.iterator();
		// Words combine left to right: a miss clears found, but a word after or: can only set it.
		// For a, or:, b with a absent and b present, a gives false and b restores true; a hit
		// after a miss without or: leaves false.
		boolean found = true;
		boolean isOr = false;
		while(it.hasNext()) {
			String s = it.next();
			if (s == null ) { continue; }
			else if (s.equals("or:")) { isOr = true; continue; }
			if (!filter.membershipTest(new Key(s.getBytes()))) {
				if (!isOr) {
					found = false;
				}
			} else {
				if (isOr) {
					found = true;
				}
			}
			// The or: marker applies only to the next non-null word.
			isOr = false;
		}
		return found;
	}

	public void speedReport(long downloadedBytes, long downloadedMillis,
			long uploadedBytes, long uploadedMillis) {
		// no speed reporting on local
	}
	
	public boolean tagSelected(String property, String value) {
		// False when nothing is selected, an argument is null or the file no longer exists.
		return tagFile(selectedSyxawFile(), property, value);
	}

	/**
	 * The name-based variant tags nothing and reports false.
	 */
	boolean tagFile(String file, String property, String value) { return false; }
	
	boolean tagFile(SyxawFile file, String property, String value) {
		if (file == null || property == null || value == null) {
			return false;
		}
		if (!file.exists()) {	return false;	}
		DessyApi.tag(file, property, value);
		return true;
	}
}
