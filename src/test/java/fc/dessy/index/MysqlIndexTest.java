/*
 * Runs the MySQL-backed index end to end. Setup plants a result over JDBC, writes four files,
 * starts IndexKeeper with a crawl and waits for the crawl's completion notice before any test
 * runs. Tests query virtual directories of the form //property:/word: a second property segment
 * narrows the answer to files holding both words, an operator:/or segment joins both words' files,
 * and a leading folder keeps only files under it. Some tests read the tables back over a separate
 * connection. Assume skips the whole class when the database can't be reached, and
 * syxaw.initfs=true at startup is what the last test relies on to clear the planted result.
 */
package fc.dessy.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fc.dessy.api.DessyApi;
import fc.dessy.api.IndexKeeper;
import fc.dessy.indexing.Notifiable;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.dessy.VarLongUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MysqlIndex selected by fc.dessy.index, on the MariaDB database that .ci/mariadb sets up: the root
 * is crawled and indexed through IndexKeeper, and DessyApi answers the virtual dirs. Skipped when
 * no MariaDB answers.
 */
public class MysqlIndexTest {
	/**
	 * A file number planted in the file and result tables for which no file exists under the root.
	 */
	private static final long STALE = 987654321L;
	private static File root;

	@BeforeClass
	public static void crawlRoot() throws Exception {
		File dir = Files.createTempDirectory("mysqlidx").toFile();
		root = new File(dir, "root");
		System.setProperty("syxaw.rootfolder", root.getPath());
		System.setProperty("fc.log.file", new File(dir, "log").getPath());
		System.setProperty("fc.log.level", "ERROR");
		// Picks MysqlIndex; initfs asks the start to clear old results, which
		// initfsClearedOldResults checks.
		System.setProperty("fc.dessy.index", "fc.dessy.index.MysqlIndex");
		System.setProperty("syxaw.initfs", "true");
		// a result left by an earlier run, for a file that is gone
		try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost/dessy?connectTimeout=5000",
				"dessyuser", "changeme")) {
			// The query row points at property and value rows, which id() finds or adds, and the
			// result row links that query to the planted file.
			long q = insert(c, "insert into query values(0, ?, ?)", id(c, "property", "property", "stale:"),
					id(c, "`value`", "value", "zzstale"));
			// insert ignore keeps the setup from failing when the file row is left over from an
			// earlier run.
			insert(c, "insert ignore into file values(?)", STALE);
			insert(c, "insert into result values(0, ?, ?, 1)", q, STALE);
		} catch (SQLException e) {
			Assume.assumeNoException("no MariaDB answers", e);
		}
		write("notes.txt", "The elephants were running quickly.\n");
		write("memo.txt", "Elephants and zebras\n");
		write("sub/gone.txt", "Walruses bask\n");
		// An apostrophe in the name is checked by apostropheAndReconnect.
		write("o'brien.txt", "Okapis\n");
		final CountDownLatch crawled = new CountDownLatch(1);
		IndexKeeper.init(true);
		IndexKeeper.notifyOfIndexing(new Notifiable() {
			public void notifyOfCompletion(String msg) {
				// Only the notice that starts with "Crawling" ends the wait; other notices are
				// ignored.
				if (msg.startsWith("Crawling")) crawled.countDown();
			}
		});
		assertTrue("crawl finished", crawled.await(120, TimeUnit.SECONDS));
	}

	/**
	 * Returns the id of the row whose column equals v, inserting the row first when none exists;
	 * table and column go into the SQL text, while the value is bound as a parameter.
	 */
	private static long id(Connection c, String table, String column, String v) throws SQLException {
		try (PreparedStatement p = c.prepareStatement("select id from " + table + " where " + column + "=?")) {
			p.setString(1, v);
			ResultSet rs = p.executeQuery();
			if (rs.next()) return rs.getLong(1);
		}
		return insert(c, "insert into " + table + " (" + column + ") values(?)", v);
	}

	/**
	 * Binds the values in order and returns the first generated key, or -1 when the insert made
	 * none, as when insert ignore skips a row that already exists.
	 */
	private static long insert(Connection c, String sql, Object... values) throws SQLException {
		try (PreparedStatement p = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) p.setObject(i + 1, values[i]);
			p.executeUpdate();
			ResultSet rs = p.getGeneratedKeys();
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	private static void write(String name, String text) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	private static SyxawFile file(String name) {
		return Syxaw.getFile(new File(root, name).getPath());
	}

	/** Names of the files listed in a virtual dir, in listing order. */
	private static List<String> ls(String vdir) {
		List<String> names = new ArrayList<String>();
		// readdirSyxaw resolves the virtual path and lists the matching files.
		for (SyxawFile f : DessyApi.readdirSyxaw(Syxaw.getFile(vdir))) names.add(f.getName());
		return names;
	}

	private static Set<String> set(String... s) {
		return new HashSet<String>(Arrays.asList(s));
	}

	@Test
	public void crawledRootAnswersVirtualDirs() {
		// Compared as sets where more than one file can match and listing order isn't fixed.
		assertEquals(set("notes.txt", "memo.txt"), new HashSet<String>(ls("//any:/eleph")));
		assertEquals(Arrays.asList("memo.txt"), ls("//text:/zebra"));
		assertEquals(Arrays.asList("memo.txt"), ls("//any:/eleph/any:/zebra"));
		assertEquals(set("notes.txt", "memo.txt"), new HashSet<String>(ls("//any:/run/operator:/or/any:/zebra")));
		// The folder segment keeps only files under sub.
		assertEquals(Arrays.asList("gone.txt"), ls("//sub/any:/walrus"));
		assertTrue(ls("//sub/any:/eleph").isEmpty());
		assertTrue(ls("//ext:/txt").containsAll(set("notes.txt", "memo.txt")));
		// //virtual: lists the property names that are in use.
		assertTrue(DessyApi.getEntries(Syxaw.getFile("//virtual:")).containsAll(set("text:", "name:", "ext:")));
		assertTrue(DessyApi.getEntries(Syxaw.getFile("//text:")).containsAll(set("eleph", "run", "quickli", "zebra")));
		// The metadata has a text: line listing the file's stems, here in the order eleph,
		// quickli, run.
		assertTrue(DessyApi.getMetadata(file("notes.txt")).contains("\ntext:eleph quickli run\n"));
	}

	/** Tags and untags are committed, so another connection (the next start) sees them. */
	@Test
	public void tagAndUntag() throws Exception {
		// The timestamp from before the tag must increase once the tag is stored.
		long before = IndexKeeper.getLastTimestamp();
		DessyApi.tag(file("notes.txt"), "tag:", "red");
		assertEquals(Arrays.asList("notes.txt"), ls("//tag:/red"));
		// Polls over a new connection, so the row is counted only once it has been committed.
		waitForTagRows(1);
		assertTrue(IndexKeeper.getLastTimestamp() > before);
		// untag takes property and value as one string, while tag takes them as two arguments.
		DessyApi.untag(file("notes.txt"), "tag:red");
		assertTrue(ls("//tag:/red").isEmpty());
		waitForTagRows(0);
	}

	private static void waitForTagRows(int rows) throws Exception {
		// Starting at -1 makes at least one count run even when zero rows are wanted.
		int n = -1;
		// Up to 100 counts, with a 100 ms sleep after each one, stopping as soon as the count
		// matches.
		for (int i = 0; i < 100 && n != rows; i++, Thread.sleep(100)) {
			try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost/dessy", "dessyuser", "changeme");
					Statement s = c.createStatement()) {
				// Joins result to query, property and value to count the result rows for tag: red.
				ResultSet rs = s.executeQuery("select count(*) from result, query, property, `value` where "
						+ "result.query_id=query.id and query.property_id=property.id and query.value_id=`value`.id "
						+ "and property.property='tag:' and `value`.value='red'");
				rs.next();
				n = rs.getInt(1);
			}
		}
		assertEquals(rows, n);
	}

	@Test
	public void removedFileLeavesNoResults() {
		assertEquals(Arrays.asList("gone.txt"), ls("//any:/walrus"));
		assertTrue(DessyApi.getEntries(Syxaw.getFile("//text:")).contains("walrus"));
		// Removal is reported through DessyApi rather than IndexKeeper.
		DessyApi.fileRemoved(file("sub/gone.txt"));
		assertTrue(ls("//any:/walrus").isEmpty());
		// After removal, only the heading line of the metadata is left.
		assertEquals("Metadata for file gone.txt\n", DessyApi.getMetadata(file("sub/gone.txt")));
		// memo.txt still holds zebra, so the word stays listed.
		assertTrue(DessyApi.getEntries(Syxaw.getFile("//text:")).contains("zebra"));
	}

	private static long dnum(String name) {
		return VarLongUtil.varLongToLong(file(name).getUid().getBytes());
	}

	/** A name with an apostrophe is found as written; after four idle hours the index reconnects and still answers. */
	@Test
	public void apostropheAndReconnect() {
		// The name is queried with its apostrophe as written.
		assertTrue(IndexKeeper.getUids("name:o'brien").contains(dnum("o'brien.txt")));
		// Set to false before building a second index, so it doesn't clear the results the crawl
		// stored.
		System.setProperty("syxaw.initfs", "false");
		MysqlIndex m = new MysqlIndex();
		// A last operation at time zero makes the connection look idle for far longer than four
		// hours, so the next query takes the reconnect path.
		m.lastOperation = 0;
		assertTrue(m.queryForFiles("text:zebra").contains(dnum("memo.txt")));
	}

	/** A file indexed again is no longer found by a word it lost. */
	@Test
	public void reindexedFileLosesOldWords() throws Exception {
		write("change.txt", "Pelicans hover\n");
		IndexKeeper.index(file("change.txt"));
		write("change.txt", "Pelicans nest\n");
		IndexKeeper.index(file("change.txt"));
		// The word the file lost no longer lists it.
		assertTrue(ls("//text:/hover").isEmpty());
		assertEquals(Arrays.asList("change.txt"), ls("//text:/nest"));
	}

	@Test
	public void initfsClearedOldResults() {
		// The planted result is gone, so the query finds nothing and gives null.
		assertNull(IndexKeeper.getUids("stale:zzstale"));
	}
}
