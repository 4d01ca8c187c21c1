/*
 * Presents web search results as a browsable location in which every entry is a file.
 * initialize(String) runs GoogleAPI.search and stores three parallel lists, where index i of files
 * holds a result name, uris its address and descs its description. Selecting by selectedIndex
 * yields a URI, while getMd and synchronize look results up by name. Syncing maps each URI to a
 * flat file under the Syxaw root folder through cleanPath, links that file to an address built
 * from a digest of the URI, syncs it and reports to the listener through syncDone.
 */
package fc.dessy.client.location;

import fc.dessy.Translations;
import fc.dessy.api.DessyApi;
import fc.dessy.lang.TextLib;
import fc.dessy.mds.GoogleAPI;
import fc.syxaw.api.SynchronizationException;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.syxaw.util.Util;
import fc.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InternetLocation extends LocationSkeleton {
	
	/** paths equal to "files" of a LocationFile */
	protected List<String> uris;
	/**
	 * Result descriptions, parallel by index to uris and files.
	 */
	protected List<String> descs;
	
	/** search query words */
	protected String context;
	
	/** if true, does not start next sync until previous one is done */
	private boolean batch;
		
	public static final String title = "Google";
	
	public InternetLocation() {
		this(null);
	}
	
	public InternetLocation(String queryWords) {
		super();
		// No directories are ever listed here; results are flat.
		dirs = Collections.EMPTY_LIST;
		initialize(queryWords);
	}
	
	public String getTitle() {
		return title;
	}

	public synchronized void initialize() {
		initialize(null);
	}
	
	public synchronized void initialize(String queryWords) {
		// The count and selection are reset before the null check, so a null query or an empty
		// result leaves zero results.
		howmany = 0;
		selectedIndex = 0;
		if (queryWords == null) { 
			return;
		}
		
		long start = System.currentTimeMillis();
		ArrayList<ArrayList<String>> list = GoogleAPI.search(queryWords);
		if (list == null || list.size() == 0 || list.get(2) == null) {
			return; // no results
		}
		// The search result is read by position: index 2 holds names, index 3 descriptions and
		// index 1 URIs.
		files = list.get(2);
		descs = list.get(3);
		uris = list.get(1);
		howmany = files.size();
		
		Log.info("Google search \"" + queryWords + "\" (" + howmany + ") completed in "+
				(System.currentTimeMillis()-start) + " ms.");
	}
	
	public void initialize(SyxawFile context, List<SyxawFile> directoryList) {
		// dummy
	}
	
	public synchronized int dessySearch(String search, ArrayList<String> queryWords) {
		return dessySearch(search);
	}
	
	public synchronized int dessySearch(String search) {
		initialize(search);
		return howmany;
	}

	public boolean browseDirOrSelectFile() {
		String selectedFile = selectedFile();
		// Only logs the selection; web results cannot be entered, so both paths return false.
		if (selectedFile == null || selectedIndex == -1) {
			return false;
		}
		
		Log.info("Selected " + selectedFile + "\n");
		return false;
	}
	
	public boolean selectFile() {
		return browseDirOrSelectFile();
	}

	public void browseUpBlocking() {
		// Nothing to do here...
	}
	
	/**
	 * Returns the URI, not the name, of the selected result; null when nothing is listed, the
	 * index is negative or the URI list is too short.
	 */
	public String selectedFile() {
		if (files.size() == 0 || selectedIndex < 0) {
			return null;
		}
		if (uris.size()> selectedIndex) {
			return uris.get(selectedIndex);
		} else {
			return null;
		}		
	}
	
	public boolean selectedIsFile() {
		return true;
	}
		
	public Map<String, String> getMd() {
		// Looks up by the name at selectedIndex, unlike selectedFile, which returns the URI.
		return getMd(files.get(selectedIndex));
	}
	
	public Map<String, String> getMd(String file) {
		if (file == null || files == null || !files.contains(file)) {
			return null;
		}
		Map<String, String> md = new HashMap<String, String>();
		// indexOf takes the first match, so with duplicate names the earliest result's metadata is
		// returned; URI and description are added only when their lists reach that index.
		int fileIndex = files.indexOf(file);
		md.put("Name", file);
		if (uris.size()> fileIndex) {
			md.put("URI", uris.get(fileIndex));
		}
		if (descs.size()> fileIndex) {
			md.put("Description", descs.get(fileIndex));
		}
		return md;
	}
	
	public void synchronize(String file) {
		if (file == null || files == null || !files.contains(file)) {
			return;
		}
		int fileIndex = files.indexOf(file);
		if (uris.size()> fileIndex) {
			// Names map to URIs by shared index, and the URI is always synced as a single file.
			syncFiles(uris.get(fileIndex), true);
		}
	}
	
	
	/** Begins sync of one file, or all files in one dir */
	public void syncFilesBlocking() {
		String sel = selectedFile();
		// Internet-pointer to local file. params are (path_in_google, is_file)
		syncFiles(sel, selectedIsFile());		
	}
	
	/**
	 * Records the start time and target so that syncDone can report elapsed time. Single files are
	 * synced here and announced with fileChanged, while others go to DessyApi.syncFiles with this
	 * as the callback. A failure notifies the listener and returns without calling syncDone.
	 */
	private void syncFiles(String path, boolean isFile) {
		lastSyncStart = System.currentTimeMillis();
		// syxaw proxy -> getFile
		SyxawFile syncTarget = cleanPath(path);
		lastSync = syncTarget;
		if (isFile) {
			try {
				syncTarget.sync();
			} catch (SynchronizationException e) {
				if (listener != null) { 
					 listener.syncFailed(e.getMessage());
				}
				Log.error("Could not sync " + syncTarget + ": " + e);
				e.printStackTrace();
				return;
			} catch (IOException e) {
				if (listener != null) { 
					listener.syncFailed(e.getMessage());
				}
				Log.error("Could not sync " + syncTarget + ": " + e);
				e.printStackTrace();
				return;
			}
			DessyApi.fileChanged(syncTarget);
			syncDone("fakeNotify");
		} else { 
			DessyApi.syncFiles(syncTarget, this);
		}
	}

	/**
	 * Digests the path's bytes in the platform default charset, hex-encodes the digest and keeps
	 * its first 22 characters; returns null when digesting fails.
	 */
	private final String createHash(String path) {
		String hash = null;
		InputStream is = new ByteArrayInputStream(path.getBytes());
		try {
			byte[] digest = fc.syxaw.util.Util.copyAndDigestStream(is, new Util.Sink()); 						
			hash = fc.util.Util.getHexString(digest);
			hash = hash.substring(0, 22);
		} catch (IOException e) {
			Log.error("Could not digest stream from path " + path);
			e.printStackTrace();
		} finally { 
			try { is.close(); } catch (IOException e) { } // ignore
		}
		is = null;
		return hash;
	}
	
	private SyxawFile cleanPath(String path) {
		String hash = createHash(path);
		// The link carries the hash and then the full original path as its query; an empty hash is
		// used when hashing failed.
		String linkStr = "simple-test.www-gw.example/" + (hash==null ? "" : hash) + "?" + path; 
		String filePath = path.substring(7);
		
		int queryStart = filePath.indexOf('?');
		if (queryStart > 0) {
			filePath = filePath.substring(0, queryStart);
		}
		
		filePath = TextLib.cleanup(filePath, true, false);
		
		// A trailing slash names a directory page, so index.html is appended.
		if (filePath.endsWith("/")) {
			filePath = filePath + "index.html";
		}
		int lastSlash = filePath.lastIndexOf('/');
		if (lastSlash > 0) {
			String basename = filePath.substring(lastSlash+1);
			if (basename.startsWith(".")) { // so that the suffix does not get removed
				basename = "s" + basename;
			}
			int lastDot = basename.lastIndexOf('.');
			
			// Only the last segment is changed: a name without a dot gets .html, so a cleaned
			// a.org/page ends as a.org-page.html once slashes become dashes; a path with no slash
			// past position 0 keeps its name.
			if (lastDot < 0) { 
				basename = basename + ".html";
			}
			filePath = filePath.substring(0, lastSlash+1) + basename;
		}
		// Slashes become dashes so each result is a flat file directly under the root folder.
		filePath = filePath.replace('/', '-');
		
		filePath = ServerConfig.ROOT_FOLDER_FILE + "/" + filePath;
		SyxawFile syncTarget = Syxaw.getFile(filePath);
		boolean exists = syncTarget.exists();
		try {
			if (!exists) {
				if (!createPath(syncTarget, true)) {
					Log.error("Could not create file " + syncTarget + " for sync!");
				} 
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.error("Could not create file " + syncTarget + " for sync: " + e);
		}
		// An existing link is kept; see setLink.
		setLink(syncTarget, linkStr, exists);
		return syncTarget;
	}
	
	public void syncAllBlocking() {
		// sync all files
		if (getLength() ==0) {
			syncDone("fakeNotify");
			return;
		} 
		// Stops at the shorter of the result count and the URI list.
		for (int i=0; i<getLength() && i<uris.size(); i++) {
			String path = uris.get(i);
			boolean skip = false;
			for (String domain : Translations.googleSkipDomains) {
				// A domain matches bare or after an http prefix in upper or lower case.
				if (path.startsWith(domain) || path.startsWith("HTTP://" + domain) 
						|| path.startsWith("http://" + domain)) {
					skip=true;
				}
			}
			if (skip) { continue; }
			SyxawFile syncTarget = cleanPath(path);
			
			lastSyncStart = System.currentTimeMillis();
			lastSync = syncTarget;
			
			// Unlike syncFiles, this tests the created target with isFile; syncDone is reported
			// once per synced result, and the first failure ends the whole loop.
			if (syncTarget.isFile()) {
				try {
					syncTarget.sync();
				} catch (SynchronizationException e) {
					if (listener != null) { 
						 listener.syncFailed(e.getMessage());
					}
					Log.error("Could not sync " + syncTarget + ": " + e);
					e.printStackTrace();
					return;
				} catch (IOException e) {
					if (listener != null) { 
						listener.syncFailed(e.getMessage());
					}
					Log.error("Could not sync " + syncTarget + ": " + e);
					e.printStackTrace();
					return;
				}
				DessyApi.fileChanged(syncTarget);
				syncDone("fakeNotify");
			} else { 
				DessyApi.syncFiles(syncTarget, this);
			}
		}
	}
	
	/**
	 * Reports the time since lastSyncStart for the last target and then clears it, so a second
	 * call reports nothing to synchronize; in batch mode it wakes threads waiting on this object.
	 */
	public final void syncDone(String status) {
		if (listener != null) { 
			if (lastSync != null) {
				listener.syncDone(lastSync + " synchronized in " + (System.currentTimeMillis() - lastSyncStart) + " " +
						"ms.");
			} else {
				listener.syncDone("Nothing to synchronize.");
			}
		}
		lastSync = null;
		if (batch) {
			synchronized (this) {
				notifyAll(); // the user can continue sending
			}
		}
	}
		
	private void setLink(SyxawFile nf, String linkStr, boolean exists) {
		String link = nf.getLink();
		// New links get -1 and the earlier existence flag for both Boolean arguments.
		if (link == null) {
			nf.setLink(linkStr, new Integer(-1), Boolean.valueOf(exists), Boolean.valueOf(exists), true, true);
		}			
	}

	public boolean bloomDetect(ArrayList<String> words) {
		// Always admits the query, since web search has no local index to test.
		return true;
	}

	public void speedReport(long downloadedBytes, long downloadedMillis,
			long uploadedBytes, long uploadedMillis) {
	}

	boolean tagFile(String file, String property, String value) {
		return false;
	}

}
