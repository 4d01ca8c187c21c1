/*
 * Answers path queries by sending a full-text SPARQL search to the Tracker search service over the
 * D-Bus session bus and returning its result rows. The constructor binds a remote Resources proxy
 * once; query builds the SPARQL text around an escaped search term; queryForFilePaths strips an
 * optional prefix and delegates to query. Every other Index operation only logs an error and
 * returns -1, null or nothing, and flushBufferedWrites does nothing because no writes are
 * buffered.
 */
package fc.dessy.index;

import fc.dessy.mds.StoredObject;
import fc.dessy.storage.WordCountSet;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.log.Log;
import fc.util.midp.ds.bloom.BloomFilter;

import java.util.List;
import java.util.Set;

import org.freedesktop.Tracker1.Resources;
import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;

/**
 * Index backed by the Tracker search service, accessed through the dbus-java
 * bindings. Only path queries are supported.
 */
@SuppressWarnings("all")
public class TrackerDbusIndex implements Index{

	/**
	 * Remote proxy for Tracker's Resources object; each query goes through it, so it must be set
	 * by the constructor before use.
	 */
	Resources iface = null;

	public TrackerDbusIndex() throws DBusException {
		// Looks up the per-user session bus, and the Resources object is then addressed by its bus
		// name and object path; dbus-java throws DBusException if the connection cannot be made.
		DBusConnection c = DBusConnection.getConnection(DBusConnection.SESSION);
		iface = c.getRemoteObject("org.freedesktop.Tracker1",
				"/org/freedesktop/Tracker1/Resources", Resources.class);

	}

	/** Escapes a value for use inside a double-quoted SPARQL string literal. */
	private static String escapeLiteral(String s) {
		// A null term passes through unchanged, so concatenation puts the text null into the
		// query.
		if (s == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: a"b becomes a\"b and a\b becomes a\\b.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public List<List<String>> query(String query) {
		// Each row holds one column: the resource's URL when it has one, otherwise the resource
		// identifier. Only resources marked available are matched, sorted by URL, and at most 512
		// rows are returned.
		String sparqlQuery = "SELECT tracker:coalesce (nie:url (?s), ?s) WHERE { "
				+ " ?s fts:match \""
				+ escapeLiteral(query)
				+ "\" . "
				+ " ?s tracker:available true"
				+ " . }"
				+ " ORDER BY nie:url(?s) OFFSET 0 LIMIT 512";
		return iface.SparqlQuery(sparqlQuery);
	}

	public static void main(String[] args) throws DBusException {
		// Runs one fixed search and prints the raw row lists.
		TrackerDbusIndex b = new TrackerDbusIndex();
		String query = "vermind";
		System.out.println("Results of \"" + query + "\"");
		System.out.println(b.query(query));
	}

	@Override
	public void addQueriesToFile(String dir, Set<String> words, SyxawFile f) {
		Log.error(getClass().getName() + " does not implement this method.");
		
	}

	@Override
	public void addQueryToFile(String dir, String word, SyxawFile f) {
		Log.error(getClass().getName() + " does not implement this method.");
		
	}

	@Override
	public void flushBufferedWrites() {
		
	}

	@Override
	public double getAverageWordCount(String directory) {
		Log.error(getClass().getName() + " does not implement this method.");
		return -1;
	}

	@Override
	public BloomFilter getBloomFilter() {
		Log.error(getClass().getName() + " does not implement this method.");
		return null;
	}

	@Override
	public long getDocumentCount() {
		Log.error(getClass().getName() + " does not implement this method.");
		return -1;
	}

	@Override
	public Set<String> getEntries(String virtualDir) {
		Log.error(getClass().getName() + " does not implement this method.");
		return null;
	}

	@Override
	public int getFileWordCount(long fileID, String directory) {
		Log.error(getClass().getName() + " does not implement this method.");
		return -1;
	}

	@Override
	public Set<String> getIndexNames() {
		Log.error(getClass().getName() + " does not implement this method.");
		return null;
	}

	@Override
	public long getLastTimestamp() {
		Log.error(getClass().getName() + " does not implement this method.");
		return -1;
	}

	@Override
	public int getWordCount(long fileID, String query) {
		Log.error(getClass().getName() + " does not implement this method.");
		return -1;
	}

	@Override
	public Set<String> getWords(UID uid, String directory) {
		Log.error(getClass().getName() + " does not implement this method.");
		return null;
	}

	@Override
	public Set<String> getWords(long fileID, String directory) {
		Log.error(getClass().getName() + " does not implement this method.");
		return null;
	}

	@Override
	public long indexFile(SyxawFile f) {
		Log.error(getClass().getName() + " does not implement this method.");
		return -1;
	}

	@Override
	public long indexObject(StoredObject f) {
		Log.error(getClass().getName() + " does not implement this method.");
		return -1;
	}

	@Override
	public List<List<String>> queryForFilePaths(String query) {
		// Only a colon after the first character marks a prefix: "name:foo" searches for "foo",
		// while ":foo" and "foo" are searched as written. The prefix itself is discarded.
		int colon = query.indexOf(':');
		String kw = query;
		if (colon > 0) {
			kw = query.substring(colon + 1);
		}
		List<List<String>> stuff = query(kw);
		Log.debug(getClass().getName() + " Query: " + kw +
				" results: " + stuff);
		return stuff;
	}

	@Override
	public WordCountSet queryForFiles(String query) {
		Log.error(getClass().getName() + " does not implement this method.");
		return null;
	}

	@Override
	public long removeFile(SyxawFile f) {
		Log.error(getClass().getName() + " does not implement this method.");
		return -1;
	}


	@Override
	public void removeQuery(String query, UID uid) {
		Log.error(getClass().getName() + " does not implement this method.");
	}

}
