/*
 * Keeps a MySQL-backed inverted index that maps property names and word values to file uids, with
 * per-file occurrence counts, document lengths and per-property averages. Words are stored once in
 * a value table, each property/value pair once in a query table, and each (query, file) pair once
 * in a result table that carries the occurrence count; property, file and document rows sit
 * alongside. Indexing enters through indexFile or indexObject, which run each indexing helper
 * through processUid, which batches word counts into the bulk addQueriesToFile, then recalculate
 * statistics and commit. Lookups use named prepared statements that prepareStatements registers in
 * the shared ps map, and most public methods call reconnectIfNeeded before touching the
 * connection.
 */
package fc.dessy.index;

import fc.dessy.indexing.helper.IndexingHelper;
import fc.dessy.mds.StoredObject;
import fc.dessy.storage.WordCountSet;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;
import fc.util.midp.ds.bloom.CountingBloomFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MysqlIndex extends BasicMysqlIndex {
	/**
	 * Time in milliseconds of the last commit made through this class; it stays -1 until the first
	 * commit.
	 */
	private long lastStamp = -1;
	private static final String QUERY_TIMESTAMP = "query_timestamp";
	private static final String DIRECTORY_TIMESTAMP = "directory_timestamp";
	/**
	 * Number of distinct words processUid collects for one property before writing them to the
	 * database in one bulk call; it bounds the size of the in-memory map, not the total number of
	 * words in a file.
	 */
	public static final int MAX_MEMORY_BUFFER = 40000;

	/**
	 * Passes false as the init flag, together with the fixed name dessy, to the base class.
	 */
	public MysqlIndex() {
		super(false, "dessy");
	}

	/**
	 * Same as the no-argument constructor, except that the caller chooses the init flag.
	 */
	public MysqlIndex(boolean init) {
		super(init, "dessy");
	}

	@Override
	public WordCountSet queryForFiles(String query) {
		long start = System.currentTimeMillis();
		reconnectIfNeeded();

		// The split keeps the colon with the property: "author:smith" gives directory "author:"
		// and kw "smith". With no colon, indexOf returns -1, so valueStart is 0, directory is
		// empty and the whole query becomes the keyword.
		int valueStart = query.indexOf(":") + 1;
		String directory = query.substring(0, valueStart);
		String kw = query.substring(valueStart);

		WordCountSet uidList = new WordCountSet();

		// "any:" matches the word in every property (Index.ANY).
		String name = directory.equals(ANY) ? "queryForAny" : "queryForFiles";
		// queryForAny matches rows whose property differs from ANY and uses distinct, so a uid
		// found under several properties is listed once.
		PreparedStatement s = ps.get(name);
		ResultSet rs = null;
		try {
			s.setString(1, directory);
			s.setString(2, kw);
			rs = s.executeQuery();
		} catch (SQLException e) {
			Log.fatal("Unable to execute statement " + name + "!", e);
		}
		try {
			// An empty result gives null rather than an empty set, so callers must test for null.
			if (!rs.first()) {
				// No entries returned for this keyword.
				return null;
			}
		} catch (SQLException e) {
			Log.error("Unable to get first in result set for statement " + name
					+ "!", e);
		}
		try {
			do {
				// Each row adds one uid; the column is addressed with its table prefix, as
				// selected by the prepared query.
				uidList.add(rs.getLong("file.uid"));
			} while (rs.next());
		} catch (SQLException e) {
			Log.error("Unable to advance in result set for statement " + name
					+ "!", e);
		}
		try {
			rs.close();
		} catch (SQLException e) {
			Log.error("Unable to close result set for statement " + name + "!", e);
		}
		long end = System.currentTimeMillis();
		Log.info("queryForFiles(" + query + ") (" + uidList.size()
				+ ") took " + (end - start) + " msec.");
		return uidList;
	}

	@Override
	public long removeFile(SyxawFile f) {
		long start = new Date().getTime();
		reconnectIfNeeded();
		// The uid bytes are decoded as a variable-length long, the same key that addFile stores,
		// so the delete targets the row that indexing created.
		long uidId = VarLongUtil.varLongToLong(f.getUid().getBytes());
		// This statement names only the file table. The returned value is the elapsed
		// milliseconds, not a row count.
		String query = "delete from file where file.uid=" + uidId;
		try {
			Statement s = conn.createStatement();
			s.executeUpdate(query);
			s.close();
		} catch (SQLException e) {
			Log.fatal("Error deleting old entries!", e);
		}
		return new Date().getTime() - start;
	}

	@Override
	public void addQueryToFile(String dir, String w, SyxawFile f) {
		reconnectIfNeeded();
		// TODO just pass on uid, file can't be accessed anyways
		// in the multi-instance case and that would be more
		// efficient.
		long dnum = addFile(VarLongUtil.varLongToLong(f.getUid().getBytes()));
		// addFile returns the uid it is given, so dnum is the decoded uid itself. addDir resolves
		// or creates the property id, and both values feed the single-word overload below.
		addQueryToFile(w, dnum, addDir(dir));
	}

	/**
	 * Records one occurrence of value under property dirId for file file_id in three
	 * lookup-or-insert steps. The value row yields the keyword id, and the (property, keyword)
	 * pair yields the query id. The (query, file) pair then either gets a new result row with
	 * occurrences 1 or has its count raised by one. A null value returns before any database work.
	 * If a lookup and its insert both fail, the id stays -1 and the later steps run with it.
	 */
	public void addQueryToFile(String value, long file_id, long dirId) {
		if(value==null)return;
		// first look up keyword number in keyword table
		// insert if not existent
		int kwId = -1;
		String name = null;
		PreparedStatement s = null;
		ResultSet rs = null;
		try {
			name = "keywordValueToId";
			s = ps.get(name);
			s.setString(1, value);
			rs = s.executeQuery();
			if (rs.first()) {
				kwId = rs.getInt(1);
			} else {
				rs.close();
				name = "insertKeyword";
				s = ps.get(name);
				s.setString(1, value);
				s.execute();
				// The id of the new keyword comes back as the generated key rather than from a
				// second select.
				rs = s.getGeneratedKeys();
				if (rs.next()) {
					kwId = rs.getInt(1);
				} else {
					Log.error("Unable to add keyword with statement " + name
							+ "!");
				}
			}
			rs.close();
		} catch (SQLException e) {
			Log.error("Unable to get first in result set for statement " + name
					+ "!");
		}

		// next, look into query table
		// attach pair to query table, producing query ID
		// insert if not existent

		int queryId = -1;
		name = "getQueryId";
		s = ps.get(name);
		try {
			s.setLong(1, dirId);
			s.setLong(2, kwId);
			rs = s.executeQuery();
		} catch (SQLException e) {
			Log.fatal("Unable to execute statement " + name + "!", e);
		}
		try {
			if (!rs.first()) {
				// not in queries, have to add
				rs.close();
				name = "insertQuery";
				s = ps.get(name);
				s.setLong(1, dirId);
				s.setLong(2, kwId);
				s.execute();
				rs = s.getGeneratedKeys();
				if (rs.next()) {
					queryId = rs.getInt(1);
				} else {
					Log.error("Unable to add query with statement " + name
							+ "!");
				}
			} else {
				queryId = rs.getInt("query.id");
			}
			rs.close();
		} catch (SQLException e) {
			Log.error("Unable to get first in result set for statement " + name
					+ "!", e);
		}
		// next, look into result table
		// attach pair to result table
		// insert if not existent (with occurrences, increment if
		// existing)
		name = "queryIdToSearchId";
		s = ps.get(name);
		long resultId;
		long occurrences;
		try {
			s.setLong(1, queryId);
			s.setLong(2, file_id);
			rs = s.executeQuery();
			if (!rs.first()) {
				// not in results
				rs.close();
				name = "insertResult";
				s = ps.get(name);
				s.setLong(1, queryId);
				s.setLong(2, file_id);
				s.execute();
				rs = s.getGeneratedKeys();
				if (rs.next()) {
					rs.getInt(1);
				} else {
					Log.error("Unable to add search with statement " + name
							+ "!");
				}
			} else {
				// An existing pair has its stored count plus one written back through
				// incrementOccurrences.
				resultId = rs.getLong("result.id");
				occurrences = rs.getLong("result.occurrences");
				incrementOccurrences(resultId, occurrences);
			}
			rs.close();
		} catch (SQLException e) {
			Log.error("Unable to get first in result set for statement " + name
					+ "!", e);
		}

	}

	/**
	 * Sets occurrences to a literal computed from the value the caller read, so a read of 3 stores
	 * 4. The count is assigned, not incremented in SQL, so the result depends on that earlier
	 * read.
	 */
	void incrementOccurrences(long resultId, long occurrences) {
		String query = "update result set occurrences=" + (occurrences + 1)
				+ " where result.id=" + resultId + ";";
		try {
			Statement s = conn.createStatement();
			s.executeUpdate(query);
			s.close();
		} catch (SQLException e) {
			Log.fatal("Error deleting old entries!", e);
		}

	}

	/**
	 * Returns the property id for the name idx, inserting a new property row when none exists. The
	 * id stays -1 if neither the select nor the generated key yields a row.
	 */
	private long addDir(String idx) {
		long dirId = -1;
		String name = "dirNameToId";
		PreparedStatement s = ps.get(name);
		ResultSet rs = null;
		try {
			s.setString(1, idx);
			rs = s.executeQuery();
			if (rs.first()) {
				dirId = rs.getInt("id");
			} else {
				rs.close();
				name = "insertDir";
				s = ps.get(name);
				s.setString(1, idx);
				s.execute();
				rs = s.getGeneratedKeys();
				if (rs.first()) {
					dirId = rs.getInt(1);
				}
			}
			rs.close();
		} catch (SQLException e) {
			Log.fatal("Unable to execute statement " + name + "!", e);
		}
		return dirId;
	}

	@Override
	public void removeQuery(String query, UID uid) {
		// Splits the query the same way queryForFiles does, keeping the colon in the property
		// part: "tag:red" gives d "tag:" and kw "red".
		int c = query.indexOf(":") + 1;
		if (c < 0)
			return;
		reconnectIfNeeded();

		// first get the result id for this file and query

		String kw = query.substring(c);
		String d = query.substring(0, c);
		// The uid is inlined as a number, while the value and property strings are bound as
		// parameters. The bind order is value first, then property.
		long uidId = VarLongUtil.varLongToLong(uid.getBytes());
		String searches = "select result.id from result, property, value, query, file where "
				+ "file.uid="
				+ uidId
				+ " and "
				+ "file.uid = result.file_id and "
				+ "result.query_id=query.id and "
				+ "query.property_id=property.id and "
				+ "query.value_id=value.id and "
				+ "value.value=? and "
				+ "property.property=?";
		Statement s = null;
		long sid = -1;
		try {
			PreparedStatement p = conn.prepareStatement(searches);
			p.setString(1, kw);
			p.setString(2, d);
			ResultSet rs = p.executeQuery();
			// When no result row matches, the method logs and returns without deleting anything.
			if (!rs.first()) {
				p.close();
				Log.fatal("Error getting search id for query " + query + "!");
				return;
			}
			// Only the first matching result id is taken, so each call deletes at most one row.
			sid = rs.getLong("result.id");
		} catch (SQLException e) {
			Log.fatal("Error getting search id for query " + query + "!", e);
		}
		if(sid==-1){
			Log.fatal("Error getting search id for query "+query+" (got -1)!");
			return;
		}
		String del = "delete from result where result.id=" + sid;
		try {
			s = conn.createStatement();
			s.executeUpdate(del);
			s.close();
		} catch (SQLException e) {
			Log.fatal("Error deleting old entries!", e);
		}
	}

	@Override
	public HashSet<String> getIndexNames() {
		long start = System.currentTimeMillis();
		reconnectIfNeeded();
		// Collects every property name; an empty property table yields null instead of an empty
		// set.
		HashSet<String> things = new HashSet<String>();
		String name = "getDirs";
		PreparedStatement s = ps.get(name);
		ResultSet rs = null;
		try {
			rs = s.executeQuery();
			if (!rs.first()) {
				Log.warning("Statement getDirs returned nothing.");
				return null;
			}
			do {
				things.add(rs.getString("property.property"));
			} while (rs.next());
			rs.close();
		} catch (SQLException e) {
			Log.error("Unable to get all entries in result set for statement "
					+ name + "!", e);
		}
		long end = System.currentTimeMillis();
		Log.info("getIndexNames() took " + (end - start) + " msec.");
		return things;
	}

	@Override
	public HashSet<String> getEntries(String virtualDir) {
		long start = System.currentTimeMillis();
		reconnectIfNeeded();
		HashSet<String> things = new HashSet<String>();
		String name = "getDirKws";
		PreparedStatement s = ps.get(name);
		ResultSet rs = null;
		try {
			// getDirKws joins property, query and value but not result. It therefore returns every
			// value ever paired with this property, whether or not a file still has a result for
			// it, and null when there are none.
			s.setString(1, virtualDir);
			rs = s.executeQuery();
			if (!rs.first()) {
				return null;
			}
			do {
				things.add(rs.getString("value.value"));
			} while (rs.next());
			rs.close();
		} catch (SQLException e) {
			Log.error("Unable to get all entries in result set for statement getDirKws!", e);
		}
		// TODO only get used keywords
		long end = System.currentTimeMillis();
		Log.info("getEntries(" + virtualDir + ") took " + (end - start)
				+ " msec.");
		return things;
	}

	/**
	 * Lists the properties under which the file with this uid has at least one result. The uid
	 * string is bound against file.uid, and no rows gives null.
	 */
	public ArrayList<String> getDirectories(String uid) {
		long start = System.currentTimeMillis();
		reconnectIfNeeded();
		ArrayList<String> things = new ArrayList<String>();
		String name = "getFileDirs";
		PreparedStatement s = ps.get(name);
		ResultSet rs = null;
		try {
			s.setString(1, uid);
			rs = s.executeQuery();
			if (!rs.first()) {
				return null;
			}
			do {
				things.add(rs.getString("property.property"));
			} while (rs.next());
			rs.close();
		} catch (SQLException e) {
			Log.log("Unable to get all entries in result set for statement "
					+ name + "!", Log.ERROR);
		}
		long end = System.currentTimeMillis();
		Log.info("getDirectories(" + uid + ") took " + (end - start)
				+ " msec.");
		return things;
	}

	@Override
	public Set<String> getWords(long dnum, String directory) {
		Set<String> things = new HashSet<String>();
		reconnectIfNeeded();
		String name = "getFileDirWords";
		PreparedStatement s = ps.get(name);
		ResultSet rs = null;
		try {
			// The subquery picks every query id the file dnum has results for, and the outer
			// select keeps the values whose property matches directory. No match gives null.
			s.setString(1, directory);
			s.setLong(2, dnum);
			rs = s.executeQuery();
			if (!rs.first()) {
				Log.log("Statement returned nothing: " + name + "!",
						Log.WARNING);
				return null;
			}
			do {
				things.add(rs.getString("value.value"));
			} while (rs.next());
			rs.close();
		} catch (SQLException e) {
			Log.error("Unable to get all entries in result set for statement "
					+ name + "!", e);
		}
		return things;
	}

	@Override
	public int getFileWordCount(long dnum, String directory) {
		// Reads the word total that processUid stored through addDocumentLength for this file and
		// property; it gives 0 when no document row exists.
		reconnectIfNeeded();
		int retVal = 0;
		String name = "fileWordCount";
		PreparedStatement s = ps.get(name);
		ResultSet rs = null;
		try {
			s.setString(1, directory);
			s.setLong(2, dnum);
			rs = s.executeQuery();
			if (!rs.first()) {
				Log.log("Statement returned nothing: " + name + "!",
						Log.WARNING);
				return 0;
			}
			retVal = rs.getInt(1);
			rs.close();
		} catch (SQLException e) {
			Log.error("Unable to get all entries in result set for statement "
					+ name + "!", e);
		}
		return retVal;
	}

	@Override
	public long getLastTimestamp() {
		return lastStamp;
	}

	@Override
	protected void prepareStatements() {
		String query = "select file.uid from property, value, query, result, file where property.property=? and value.value=? and value.id=query.value_id and property.id=query.property_id and query.id=result.query_id and result.file_id=file.uid";
		prepareStatement("queryForFiles", query);
		query = "select distinct file.uid from property, value, query, result, file where property.property<>? and value.value=? and value.id=query.value_id and property.id=query.property_id and query.id=result.query_id and result.file_id=file.uid";
		prepareStatement("queryForAny", query);
		query = "select id from property where property=?";
		prepareStatement("dirNameToId", query);
		query = "insert into property values(0, ?, 0)";
		prepareStatement("insertDir", query);
		query = "select id from value where value=?";
		prepareStatement("keywordValueToId", query);
		query = "insert into `value` values(0, ?)";
		prepareStatement("insertKeyword", query);
		query = "select query.id from query where query.property_id=? and query.value_id=?";
		prepareStatement("getQueryId", query);
		query = "insert into query values(0, ?, ?)";
		prepareStatement("insertQuery", query);
		query = "select result.id, result.occurrences from result where result.query_id=? and result.file_id=?";
		prepareStatement("queryIdToSearchId", query);
		// New result rows start at one occurrence, which matches a single call of the one-word
		// addQueryToFile.
		query = "insert into result values(0, ?, ?, 1)";
		prepareStatement("insertResult", query);
		query = "select distinct property.property from property";
		prepareStatement("getDirs", query);
		query = "select distinct value.value from property, query, value where property.property=? and value.id = query.value_id and query.property_id = property.id";
		prepareStatement("getDirKws", query);
		query = "select distinct property.property from result, query, property, file where result.file_id=file.uid and file.uid=?  and result.query_id=query.id and query.property_id=property.id";
		prepareStatement("getFileDirs", query);
		query = "select value.value from query,value,property where property=? and value.id=query.value_id and property.id = query.property_id and query.id in (select query.id from result, query where result.query_id=query.id and result.file_id=?)";
		prepareStatement("getFileDirWords", query);
		query = "select length from document,property where property=? and property.id = document.property_id and uid=?";
		prepareStatement("fileWordCount", query);
		query = "update query, directory, keyword set query.ts=? where query.directory_id=? and query.keyword_id=keyword.id and keyword.value=?";
		prepareStatement(QUERY_TIMESTAMP, query);
		query = "update directory set directory.ts=? where directory.id=?";
		prepareStatement(DIRECTORY_TIMESTAMP, query);
		query = "insert into file values(?)";
		prepareStatement("insertFile", query);
		query = "select result.id, result.occurrences from result, query, property, value where result.query_id=query.id and query.value_id=value.id and query.property_id = property.id and result.file_id=? and property=? and value=?";
		prepareStatement("getOccurrences", query);
		query = "select property.avg_occurrences from property where property=?";
		prepareStatement("getAverageOccurrences", query);
		// Multi-table delete: it removes only the result rows of one file under one property and
		// leaves query and value rows in place for other files.
		query = "delete result from result, query where result.query_id=query.id and query.property_id=? and result.file_id=?";
		prepareStatement("deleteFileResults", query);
	}

	@Override
	protected void killOldUids() {
		String deleteSearch = "delete from result";
		try {
			Statement s = conn.createStatement();
			s.executeUpdate(deleteSearch);
			s.close();
		} catch (SQLException e) {
			Log.fatal("Error deleting old entries!", e);
		}
		String deleteFiles = "delete from file";
		try {
			Statement s = conn.createStatement();
			s.executeUpdate(deleteFiles);
			s.close();
		} catch (SQLException e) {
			Log.fatal("Error deleting old entries!", e);
		}

	}

	private void updateTimestamp(long dirId, String w, long ts) {
		// timestamping is currently disabled
	}

	private void updateTimestamp(long dirId, long ts) {
		// timestamping is currently disabled
	}

	/**
	 * Builds a row list for a multi-row insert, with a fixed prefix before each item. For example,
	 * items {7, 9} with insertPrefix "0, 5" give "(0, 5, 7), (0, 5, 9)", in the collection's
	 * iteration order.
	 */
	private static String makeList(Collection<?> words, String insertPrefix,
			boolean quotes) {
		return makeList(words, insertPrefix, quotes, false);
	}

	/**
	 * With insertList and quotes both false, this yields a parenthesised IN list such as "(3, 4,
	 * 9)". Setting insertList to true wraps each item as "(0, item)" instead, and quotes adds
	 * single quotes around each item.
	 */
	private static String makeList(Collection<?> words, boolean quotes,
			boolean insertList) {
		if (words == null) {
			Log.fatal("empty words in makeList!");
		}

		StringBuffer prefixBuf = new StringBuffer();
		StringBuffer suffixBuf = new StringBuffer();

		if (insertList)
			prefixBuf.append("(0, ");
		if (quotes) {
			prefixBuf.append("'");
			suffixBuf.append("'");
		}
		if (insertList)
			suffixBuf.append(")");

		return makeList(words, insertList, prefixBuf.toString(), suffixBuf
				.toString());
	}

	/**
	 * With suffix true, the fixed text goes after the item, giving "(0, item, insertPrefix)". With
	 * suffix false, it goes before the item, giving "(insertPrefix, item)".
	 */
	private static String makeList(Collection<?> words, String insertPrefix,
			boolean quotes, boolean suffix) {
		if (words == null || insertPrefix == null) {
			Log.fatal("empty words in makeList!");
		}

		StringBuffer prefixBuf = new StringBuffer();
		StringBuffer suffixBuf = new StringBuffer();

		prefixBuf.append("(");

		if (suffix) {
			prefixBuf.append("0, ");
		} else {
			prefixBuf.append(insertPrefix + ", ");
		}

		if (quotes) {
			prefixBuf.append("'");
			suffixBuf.append("'");
		}

		if (suffix) {
			suffixBuf.append(", " + insertPrefix);
		}

		suffixBuf.append(")");

		return makeList(words, true, prefixBuf.toString(), suffixBuf.toString());
	}

	/**
	 * Joins the items with ", ", wrapping each in prefix and suffix after its backslashes and
	 * single quotes are escaped with a backslash. The test buf.length() > 1 works in both modes.
	 * In IN-list mode the buffer starts as "(" of length 1, and in insert mode it starts empty, so
	 * only the first item is written without a comma. An empty collection gives "()" or an empty
	 * string.
	 */
	private static String makeList(Collection<?> words, boolean insertList,
			String prefix, String suffix) {
		StringBuffer buf = new StringBuffer();

		if (!insertList) {
			buf.append("(");
		}

		for (Object o : words) {
			String s = o.toString();
			s = s.replace("\\", "\\\\").replace("'", "\\'");
			if (buf.length() > 1) {
				buf.append(", ");
			}
			buf.append(prefix + s + suffix);
		}
		if (!insertList) {
			buf.append(")");
		}
		return buf.toString();
	}

	/**
	 * Repeats item count times, separated by commas: count 3 with "?" gives "?, ?, ?", and count 0
	 * gives an empty string.
	 */
	private static String makeParameterList(int count, String item) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				buf.append(", ");
			}
			buf.append(item);
		}
		return buf.toString();
	}

	/**
	 * Binds the strings to parameters 1, 2 and so on, in the collection's iteration order. The
	 * statement therefore needs exactly as many placeholders as the collection has elements.
	 */
	private static void setStrings(PreparedStatement st,
			Collection<String> words) throws SQLException {
		int i = 1;
		for (String w : words) {
			st.setString(i++, w);
		}
	}

	/**
	 * Builds rows (resultId, queryId, fileId, newOccurrences) for query ids that already have a
	 * result row. For example, query 7 with result 12, file 40 and 2 new occurrences gives "(12,
	 * 7, 40, 2)". Supplying the existing id is what lets the duplicate-key clause of the insert
	 * reach that row.
	 */
	private static String makeResultList(long fileId,
			Map<Integer, Integer> queryIdsToResultIds,
			Map<Integer, Integer> queryIdsToNewOccurrences) {

		if (queryIdsToNewOccurrences == null) {
			Log.fatal("empty words in makeList!");
		}

		StringBuffer buf = new StringBuffer();

		for (Integer i : queryIdsToResultIds.keySet()) {
			if (buf.length() > 1) {
				buf.append(", ");
			}
			buf.append("(" + queryIdsToResultIds.get(i) + ", " + i + ", "
					+ fileId + ", " + queryIdsToNewOccurrences.get(i) + ")");
		}

		return buf.toString();
	}

	/**
	 * Builds rows with id 0 for query ids that have no result row yet, such as "(0, 8, 40, 1)", so
	 * that the database assigns each new result id.
	 */
	private static String makeResultList(long fileId, Set<Integer> queryIds,
			Map<Integer, Integer> queryIdsToNewOccurrences) {

		if (queryIdsToNewOccurrences == null) {
			Log.fatal("empty words in makeList!");
		}

		StringBuffer buf = new StringBuffer();

		for (Integer i : queryIds) {
			if (buf.length() > 1) {
				buf.append(", ");
			}
			buf.append("(0, " + i + ", " + fileId + ", "
					+ queryIdsToNewOccurrences.get(i) + ")");
		}

		return buf.toString();
	}

	/**
	 * Bulk form of the one-word addQueryToFile: it adds each word's count from the map for file
	 * uid under property id property, using set-based statements in a fixed sequence. It resolves
	 * value ids and inserts the missing values, then resolves the query ids for the property and
	 * inserts the missing ones. Next it maps each query id to its word's new count, raises the
	 * counts of result rows the file already has, and inserts the rest. Counts are added to what
	 * is stored, so two calls with a count of 1 leave 2.
	 */
	public void addQueriesToFile(long uid, long property,
			Map<String, Integer> wordsWithOccurrences) {
		// An empty map returns at once, which also keeps every later IN list from being empty.
		if (wordsWithOccurrences == null || wordsWithOccurrences.size() == 0)
			return;
		// first look up keyword numbers in keyword table
		// insert if not existent

		// get list of relevant word IDs
		String allWordsList = "("
				+ makeParameterList(wordsWithOccurrences.size(), "?") + ")";

		// wordIds ends up holding only the words already in the value table, mapped to their ids.
		// allWordsList has one placeholder per map key, bound through setStrings in key-set order.
		Map<String, Integer> wordIds = new HashMap<String, Integer>();

		String name = null;
		String leftList = null;
		String query = null;
		Statement s = null;
		PreparedStatement p = null;
		ResultSet rs = null;

		// get all existing values for word IDs
		try {
			query = "select value.id, value.value from value where value.value in "
					+ allWordsList;
			// The plain statement s stays open and is reused by the later steps of this method,
			// which run unparameterised SQL built from numeric ids.
			s = conn.createStatement();
			p = conn.prepareStatement(query);
			setStrings(p, wordsWithOccurrences.keySet());
			rs = p.executeQuery();
			if (rs.first()) {
				do {
					String v = rs.getString("value.value");
					int i = rs.getInt("value.id");
					wordIds.put(v, i);
				} while (rs.next());
			}
			rs.close();
			p.close();
		} catch (SQLException e) {
			Log.error("Unable to get first in result set for statement " + name
					+ "!");
		}

		// compare to list of used words, add table entry of non-exis-
		// tent word IDs
		Set<String> oKeys = wordsWithOccurrences.keySet();
		// leftToAdd is the map keys minus the keys found in the table: words {a, b, c} with only a
		// found give {b, c}. The assertion checks that this difference shares no element with the
		// found keys.
		Set<String> wKeys = wordIds.keySet();
		Set<String> leftToAdd = new HashSet<String>();
		leftToAdd.addAll(oKeys);
		leftToAdd.removeAll(wKeys);
		// safety:
		Set<String> emptySet = new HashSet<String>();
		emptySet.addAll(leftToAdd);
		emptySet.retainAll(wKeys);
		assert (emptySet.isEmpty()) : "leftToAdd has elements already in DB: "
				+ emptySet;

		Set<Integer> allWordIds = new HashSet<Integer>();
		// allWordIds starts with the ids of existing values and gains the generated ids of newly
		// inserted ones.
		allWordIds.addAll(wordIds.values());

		if (leftToAdd.size() > 0) {
			// check if the left over non-exis-
			// tent ones might be there, despite
			// what seems to be the case
			leftList = "(" + makeParameterList(leftToAdd.size(), "?") + ")";
			try {
				query = "select value.id, value.value from value where value.value in "
						+ leftList;
				if (s == null) s = conn.createStatement();
				p = conn.prepareStatement(query);
				setStrings(p, new ArrayList<String>(leftToAdd));
				rs = p.executeQuery();
				if (rs.first()) {
					do {
						String v = rs.getString("value.value");
						int i = rs.getInt("value.id");
						System.out.println("LL In db i=" + i + " v=" + v);
						int size = leftToAdd.size();
						leftToAdd.remove(v);
						if (size <= leftToAdd.size())
							Log.fatal("Could not remove \"" + v
									+ "\" from leftToAdd! leftToAdd: "
									+ leftToAdd);
					} while (rs.next());
				}
				rs.close();
				p.close();
			} catch (SQLException e) {
				Log.error("Unable to get first in result set for statement "
						+ name + "!");
			}

			// A single multi-row insert handles all the missing words: two words give "insert into
			// `value` values(0, ?), (0, ?)", and each generated key is added to allWordIds.
			leftList = makeParameterList(leftToAdd.size(), "(0, ?)");
			try {
				query = "insert into `value` values" + leftList;
				p = conn.prepareStatement(query,
						Statement.RETURN_GENERATED_KEYS);
				setStrings(p, leftToAdd);
				p.executeUpdate();
				rs = p.getGeneratedKeys();
				if (rs.first()) {
					do {
						allWordIds.add(rs.getInt(1));
					} while (rs.next());
				} else {
					Log.error("Unable to add values with: " + query + "!");
				}
				rs.close();
				p.close();
			} catch (SQLException e) {
				e.printStackTrace();
				Log.info("WordsIds was: " + wordIds);
				Log.fatal("query: " + query + " caused: " + e);
			}
		}

		leftList = null;
		leftToAdd = null;
		wKeys = null;

		// get all existing query IDs for property and allWordIds
		leftList = makeList(allWordIds, false, false);
		Map<Integer, Integer> valueIdToQueryId = new HashMap<Integer, Integer>();
		query = "select value_id, id from query where property_id=" + property
				+ " and value_id in " + leftList + ";";
		try {
			rs = s.executeQuery(query);
			if (rs.first()) {
				do {
					valueIdToQueryId.put(rs.getInt("value_id"), rs.getInt("id"));
				} while (rs.next());
			}
			rs.close();
		} catch (SQLException e) {
			Log.error("query: " + query + " caused: " + e);
		}

		// compare to list of used words, add table entry of non-exis-
		// tent query IDs
		Set<Integer> queriesLeftToAdd = new HashSet<Integer>();
		// Value ids with no query row for this property are inserted as "(0, property, valueId)"
		// rows; property 5 with value 9 gives "(0, 5, 9)".
		queriesLeftToAdd.addAll(allWordIds);
		queriesLeftToAdd.removeAll(valueIdToQueryId.keySet());

		if (queriesLeftToAdd.size() > 0) {
			leftList = makeList(queriesLeftToAdd, "0, " + property, false);
			try {
				query = "insert into query values" + leftList + ";";
				s.executeUpdate(query);
			} catch (SQLException e) {
				Log.error("query: " + query + " caused: " + e);
			}
		}

		queriesLeftToAdd = null;
		allWordIds = null;
		valueIdToQueryId = null;

		// get a map of query ids and occurrences per file
		// TODO cache queries and values in JVM side maps
		Map<Integer, Integer> queryIdNewOccurrences = new HashMap<Integer, Integer>();
		// Query ids are looked up again by joining on the word strings, which also picks up the
		// rows just inserted without reading their generated keys. Each query id maps to the count
		// its word has in wordsWithOccurrences.
		try {
			query = "select query.id, value.value from value, query where value.id=query.value_id and query.property_id="
					+ property + " and value.value in " + allWordsList;
			p = conn.prepareStatement(query);
			setStrings(p, wordsWithOccurrences.keySet());
			rs = p.executeQuery();
			if (rs.first()) {
				do {
					queryIdNewOccurrences.put(rs.getInt("query.id"),
							wordsWithOccurrences.get(rs.getString("value.value")));
				} while (rs.next());
			}

			rs.close();
			p.close();
		} catch (SQLException e) {
			Log.error("Unable to get query ids with: " + query + "!");
		}
		allWordsList = null;

		Map<Integer, Integer> queryIdToResultId = new HashMap<Integer, Integer>();

		// Finds which of these query ids already have a result row for this file, so that those
		// rows are updated rather than duplicated.
		if (queryIdNewOccurrences.size() > 0) {

			// all results for this file that need already to be updated
			leftList = makeList(queryIdNewOccurrences.keySet(), false, false);
			query = "select query_id, id from result where file_id=" + uid
					+ " and query_id in " + leftList + ";";

			try {
				rs = s.executeQuery(query);
				if (rs.first()) {
					do {
						int qId = rs.getInt("query_id");
						queryIdToResultId.put(qId, rs.getInt("id"));
					} while (rs.next());
				}
				rs.close();
			} catch (SQLException e) {
				Log.error("Unable to get result lines with: " + query + "!", e);
			}
		}

		// compare to list already in db
		// attach pair to result table
		// insert if not existent (with occurrences, increment if
		// existing)
		// - use:
		// insert into ... (col1,col2) values(1,2)
		// on duplicate key update col1 = 2
		if (queryIdToResultId.size() > 0) {
			// The rows carry the existing result ids, so the duplicate-key clause adds the new
			// count to the stored one: a stored 3 plus a new 2 leaves 5.
			leftList = makeResultList(uid, queryIdToResultId,
					queryIdNewOccurrences);
			try {
				query = "insert into result (id, query_id, file_id, occurrences) values"
						+ leftList
						+ " on duplicate key update occurrences=occurrences+values(occurrences);";

				s.executeUpdate(query);
			} catch (SQLException e) {
				Log.error("Unable to get first in result set for " + query + "!",
						e);
			}
		}

		Set<Integer> resultsLeftToAdd = new HashSet<Integer>();
		// Query ids without a result row for this file get fresh rows, whose occurrences are their
		// new counts.
		resultsLeftToAdd.addAll(queryIdNewOccurrences.keySet());
		resultsLeftToAdd.removeAll(queryIdToResultId.keySet());

		if (resultsLeftToAdd.size() > 0) {
			leftList = makeResultList(uid, resultsLeftToAdd,
					queryIdNewOccurrences);
			query = "insert into result values" + leftList + ";";
			try {
				s.executeUpdate(query, Statement.RETURN_GENERATED_KEYS);
				rs = s.getGeneratedKeys();
				if (!rs.first()) {
					Log.error("Unable to add results with: " + query + "!");
				}
				rs.close();
				s.close();
			} catch (SQLException e) {
				Log.error("Unable to insert into results with: " + query + "!",
						e);
			}
		}
	}

	@Override
	public void addQueriesToFile(String dir, Set<String> words, SyxawFile f) {
		long start = System.currentTimeMillis();
		reconnectIfNeeded();
		long file_id = addFile(VarLongUtil.varLongToLong(f.getUid().getBytes()));

		long dirId = addDir(dir);

		// Each word counts once, so through the bulk path an existing result for the word rises by
		// one and a new result starts at 1.
		Map<String, Integer> occurrenceMap = new HashMap<String, Integer>();
		for (Iterator<String> wit = words.iterator(); wit.hasNext();) {
			occurrenceMap.put(wit.next(), 1);
		}

		addQueriesToFile(file_id, dirId, occurrenceMap);

		updateTimestamp(dirId, start);
	}

	@Override
	public long indexObject(StoredObject f) {
		long start = System.currentTimeMillis();
		reconnectIfNeeded();
		// Each helper supplied for the object is pointed at it and drained, property by property,
		// in processUid. The statistics are then recomputed over the whole index before one
		// commit, and the elapsed milliseconds are returned.
		IndexingHelper[] helpers = getHelpers(f);

		// The file row must exist before any result row refers to its uid.
		long file_id = addFile(VarLongUtil.varLongToLong(f.getUid().getBytes()));

		for (int i = 0; i < helpers.length; i++) {
			helpers[i].setTarget(f);
			processUid(helpers[i], file_id, start);
		}

		// update statistics
		recalculateStatistics();

		// One commit covers the writes of every helper plus the statistics update.
		commit();
		long end = System.currentTimeMillis();
		return end - start;
	}

	/** Commits the writes since the last commit: tags and removals commit on the flush after them. */
	@Override
	public void flushBufferedWrites() {
		commit();
	}

	@Override
	protected void commit() {
		// lastStamp is set only after the base commit returns, so getLastTimestamp reports the
		// latest commit made through this method.
		super.commit();
		lastStamp = System.currentTimeMillis();
	}

	@Override
	public long indexFile(SyxawFile f) {
		long start = System.currentTimeMillis();
		reconnectIfNeeded();
		// Follows the same steps as indexObject, but for a SyxawFile.
		IndexingHelper[] helpers = getHelpers(f);

		long file_id = addFile(VarLongUtil.varLongToLong(f.getUid().getBytes()));

		for (int i = 0; i < helpers.length; i++) {
			helpers[i].setTarget(f);
			processUid(helpers[i], file_id, start);
		}

		// update statistics
		recalculateStatistics();

		commit();
		long end = System.currentTimeMillis();
		return end - start;
	}

	/**
	 * For each property the helper names, it resolves the property id and removes the file's old
	 * results under it. It then counts the helper's words, writes the counts in batches, and
	 * records the total word count as the document length.
	 */
	private void processUid(IndexingHelper helper, long file_id, long start) {
		String[] props = helper.properties();
		Map<String, Integer> occurrenceMap = new HashMap<String, Integer>();
		for (int j = 0; j < props.length; j++) {
			long dirId = addDir(props[j]);
			// A file indexed again drops its earlier words under this property first.
			try {
				PreparedStatement d = ps.get("deleteFileResults");
				d.setLong(1, dirId);
				d.setLong(2, file_id);
				d.executeUpdate();
			} catch (SQLException e) {
				Log.error("Unable to delete earlier results of file " + file_id + "!", e);
			}

			int documentLength = 0;
			String w = null;
			// fill map with number of occurrences for each word
			// and do a bulk update for memory and performance reasons
			while ((w = helper.nextWord(props[j])) != null) {
				if (occurrenceMap.containsKey(w)) {
					occurrenceMap.put(w, occurrenceMap.get(w) + 1);
				} else {
					occurrenceMap.put(w, 1);
				}
				// size() counts distinct words, so a flush happens when the 40,000th distinct word
				// arrives. A word seen again after a flush starts a new count of 1, which the bulk
				// upsert adds to the stored count.
				if (occurrenceMap.size() >= MAX_MEMORY_BUFFER) {
					// do bulk update of word occurrence map
					addQueriesToFile(file_id, dirId, occurrenceMap);
					// clean occurrence map
					occurrenceMap.clear();
				}
				// documentLength counts every word including repeats: "a b a" gives 3, while the
				// map holds {a=2, b=1}.
				documentLength++;
			}
			// flush occurrenceMap
			addQueriesToFile(file_id, dirId, occurrenceMap);
			// The map is shared across the loop, so clearing it here keeps one property's words
			// out of the next property's counts.
			occurrenceMap.clear();
			// next, fill document length
			addDocumentLength(file_id, dirId, documentLength);
			updateTimestamp(dirId, start);
		}
	}

	/**
	 * Ensures a file row exists for uid and returns uid unchanged, so the file id used throughout
	 * is the decoded uid itself.
	 */
	private long addFile(long uid) {
		// first look up file number in file table
		// insert if not existent

		try {
			String query = "select uid from file where uid=" + uid + ";";
			Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery(query);
			if (!rs.first()) {
				// insertFile binds the uid as the only column of the new row.
				PreparedStatement st = ps.get("insertFile");
				st.setLong(1, uid);
				st.execute();
			}
			rs.close();
			s.close();
		} catch (SQLException e) {
			Log.error("Unable to insert File!", e);
		}
		return uid;
	}

	/**
	 * Inserts (uid, property id, length) only when no document row exists for the pair; an
	 * existing row keeps its earlier length.
	 */
	private void addDocumentLength(long uid, long dirId, long documentLength) {
		// first look up document length entry
		// insert if not existent
		String query = null;
		int length = -1;
		try {
			query = "select length from document where uid=" + uid
					+ " and property_id=" + dirId + ";";
			Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery(query);
			if (rs.first()) {
				length = rs.getInt("length");
			}
		} catch (SQLException e) {
			Log.error("Unable to check Document entry with query=\"" + query
					+ "\"!", e);
		}
		if (length == -1) {
			try {
				query = "insert into document values(" + uid + ", " + dirId
						+ ", " + documentLength + ");";
				Statement s = conn.createStatement();
				s.execute(query);
				s.close();
			} catch (SQLException e) {
				Log.error("Unable to insert Document entry with query=\""
						+ query + "\"!", e);
			}
		}
	}

	/**
	 * Stores the number of file rows as the document count in statistics row 1, inserting a
	 * statistics row when id 1 is absent. It then sets each property's avg_occurrences to the sum
	 * of its result occurrences divided by the number of distinct files with results under it.
	 */
	private void recalculateStatistics() {
		// document count
		String documentCountQ = "select count(file.uid) from file;";
		int documentCount = -1;
		Statement s = null;
		try {
			s = conn.createStatement();
			ResultSet rs = s.executeQuery(documentCountQ);
			if (rs.first()) {
				documentCount = rs.getInt(1);
			}
			rs.close();
			String q = "select id from statistics where id=1;";
			rs = s.executeQuery(q);
			if (!rs.first()) {
				rs.close();
				String up = "insert into statistics values(0, " + documentCount
						+ ");";
				s.executeUpdate(up);
			} else {
				rs.close();
				String up = "update statistics set documentcount="
						+ documentCount + " where id=1";
				s.executeUpdate(up);
			}
		} catch (SQLException e) {
			Log.fatal("Error updating documentCount!", e);
		}
		// get avg occurrences of word and filecount
		String filesAndOccurrences = "select property_id, value_id, count(distinct file_id), sum(occurrences) from query, result where result.query_id=query.id group by property_id;";
		ResultSet rs;
		try {
			rs = s.executeQuery(filesAndOccurrences);
			if (!rs.first())
				Log.fatal("Error getting occurrences, empty resultSet!");
			// Each grouped row supplies the property id in column 1, the distinct file count in
			// column 3 and the occurrence sum in column 4.
			do {
				int property_id = rs.getInt(1);
				int fileCount = rs.getInt(3);
				int sumOccurrences = rs.getInt(4);
				// actual average per file it is, now update avg in
				// statistics
				double average = ((double) sumOccurrences) / fileCount;
				String up = "update property set avg_occurrences=" + average
						+ " where id=" + property_id;
				// Each update runs on a separate statement u, so the result set being iterated on
				// s stays open.
				Statement u = conn.createStatement();
				u.executeUpdate(up);
			} while (rs.next());
			rs.close();
		} catch (SQLException e) {
			Log.fatal("Error getting occurrences!", e);
		}
	}

	@Override
	public double getAverageWordCount(String directory) {
		String name = "getAverageOccurrences";
		PreparedStatement s = ps.get(name);
		ResultSet rs = null;
		try {
			s.setString(1, directory);
			rs = s.executeQuery();
		} catch (SQLException e) {
			Log.fatal("Unable to execute statement " + name + "!", e);
		}
		try {
			if (rs.first()) {
				// The average is read as a long and narrowed to int, so its fractional part does
				// not reach the caller. No property row gives 0.
				return (int) rs.getLong("property.avg_occurrences");
			}
			rs.close();
			return 0;
		} catch (SQLException e) {
			Log.fatal("Unable to execute statement " + name + "!", e);
		}
		return 0;
	}

	@Override
	public int getWordCount(long uid, String query) {
		// Splits the query the same way queryForFiles does, so the property part keeps its colon
		// when it is bound. The method returns the occurrences of the first matching result row
		// for the file, or 0 when none matches.
		int valueStart = query.indexOf(":") + 1;
		String property = query.substring(0, valueStart);
		String value = query.substring(valueStart);

		String name = "getOccurrences";
		PreparedStatement s = ps.get(name);
		ResultSet rs = null;
		try {
			s.setLong(1, uid);
			s.setString(2, property);
			s.setString(3, value);
			rs = s.executeQuery();
		} catch (SQLException e) {
			Log.fatal("Unable to execute statement " + name + "!", e);
		}
		try {
			if (rs.first()) {
				return (int) rs.getLong("result.occurrences");
			}
			rs.close();
			return 0;
		} catch (SQLException e) {
			Log.fatal("Unable to execute statement " + name + "!", e);
		}
		return 0;
	}

	@Override
	public CountingBloomFilter getBloomFilter() {
		// This index builds no Bloom filter; callers receive null.
		return null;
	}
}
