package fc.dessy.client.location;

import fc.syxaw.hierfs.SyxawFile;
import fc.util.dessy.SyncMonitor;
import fc.util.midp.ds.bloom.BloomFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface SearchLocation extends SyncMonitor {
	/**
	 * Must be unique for the identification of the instance.
	 */
	public int getId();
	
	public boolean connect(String path);
	
	public boolean isConnected();
	
	/**
	 * Disconnects from the endpoint. If not needed anymore,
	 * the resources of this instance should be freed.
	 */
	public void disconnect();
	
	public boolean tagSelected(String property, String value);
	
	/**
	 * Performs a Dessy search using the specified search string.
	 * 
	 * @param search The Dessy search string.
	 * @return The number of results, or &lt;0 on error
	 */
	public int dessySearch(String search);
	
	/**
	 * @return -1 on error, -2 if bloom refused, or number of results on success
	 */
	public int dessySearch(String search, ArrayList<String> qWords);
	
	public String getTitle();
	
	/**
	 * Sets the listener that will receive syncing progress feedback.
	 *  
	 * @param startFrame The {@link SyncMonitor} instance
	 */
	public void setListener(SyncMonitor startFrame);
	
	/**
	 * Initializes the current results and context to the
	 * given values.
	 * 
	 * @param f The context
	 * @param files The results
	 */
	public void initialize(SyxawFile f, List<SyxawFile> files);
	
	/**
	 * Initializes the current results and context to an empty list
	 * and an empty context.
	 */
	public void initialize();
	/**
	 * Initializes the current results and context to the
	 * given values.
	 * 
	 * @param listEntries <code>0</code>, or the number of entries in directoryList
	 * @param directoryList Entries are separated by newline, and a file must be preceded
	 * by 'f', a directory by 'd'. The metadata for a file must be one single entry,
	 * sharing the same directory prefix. This is for reading the server's response to
	 * a "readdir $context" command.
	 */
	public void initialize(int listEntries, String directoryList);
	
	public void initialize(String path);
	
	public boolean isEmpty();
	
	/**
	 * Returns true when a directory was entered, and false when a file is selected.
	 */
	public boolean browseDirOrSelectFile();
	
	/**
	 * Returns whether a file was selected.
	 */
	public boolean selectFile();
	
	public String selectedFile();
	
	public boolean selectedIsFile();
	
	public String getName(String file);
	
	public void browseUpBlocking();
	
	public int getLength();
	
	/**
	 * The index runs over getDirs() first, then getFiles().
	 */
	public int getSelectedIndex();
	
	public void setSelectedIndex(int i);
	
	public int getFirstShown();
	
	public void setFirstShown(int i);
	
	public boolean nextFile();
	
	public boolean previousFile();
	
	public List<String> getDirs();
	
	public List<String> getFiles();
	
	public Map<String,String> getMd();
	
	public Map<String,String> getMd(String file);
	
	/**
	 * Selects the listed file whose entry starts with file, then syncs it.
	 */
	public void synchronize(String file);
	
	public void syncAll();
	
	public void syncAllBlocking();
	
	public void syncFiles();
	
	public void syncFilesBlocking();
	
	public void syncMd();
	
	/**
	 * The filter is used by bloomDetect to skip locations whose index cannot contain the query
	 * words.
	 */
	public void setBloomFilter(BloomFilter filter);
	
	public BloomFilter getBloomFilter();
	
	/**
	 * True means the query words may be present at this location. False lets dessySearch(String,
	 * ArrayList) refuse the search with -2.
	 */
	public boolean bloomDetect(ArrayList<String> qWords);
}
