/*
 * Base class for MySQL-backed indexes. It loads the JDBC driver and opens one local connection
 * with autocommit off. Subclasses fill a map of named prepared statements through
 * prepareStatements(). The constructor runs init, which connects, calls killOldUids when asked or
 * when the syxaw.initfs property is true, and then prepares statements; both hooks therefore run
 * before any subclass field initialisers. With autocommit off, writes are kept only after
 * commit(), and reconnectIfNeeded replaces a connection that has been idle too long.
 */
package fc.dessy.index;

import fc.syxaw.fs.UID;
import fc.util.log.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public abstract class BasicMysqlIndex extends BasicIndex {
  static final int MAX_LIST = 500;
  // JDBC driver name
  static final String driver = "com.mysql.jdbc.Driver";

  // Database credentials
  static final String dbuser = "dessyuser";
  static final String dbpw = "changeme";

  // Prepared statement names
  static final String queryForFiles = "queryForFiles";
  /**
   * These names are the keys into ps, and several differ from their constant names
   * (queryIdToResultId is stored as "queryIdToSearchId"), so look statements up by the constant,
   * not by a literal.
   */
  static final String dirNameToId = "dirNameToId";
  static final String insertDir = "insertDir";
  static final String keywordValueToId = "keywordValueToId";
  static final String insertKeyword = "insertKeyword";
  static final String getQueryId = "getQueryId";
  static final String insertQuery = "insertQuery";
  static final String queryIdToResultId = "queryIdToSearchId";
  static final String insertResult = "insertResult";
  static final String insertFile = "insertFile";
  static final String getFile = "getFile";
  static final String getOccurrences = "getOccurrences";
  static final String getAverageOccurrences = "getAverageOccurrences";
  static final String getProperties = "getDirs";
  static final String getPropertyValues = "getDirKws";
  static final String getFileProperties = "getFileDirs";
  static final String uidAndDirToFileWords = "getFileDirWords";
  static final String fileWordCount = "fileWordCount";

  /**
   * Filled by prepareStatement; after a reconnect prepareStatements runs again and overwrites the
   * entries, because statements close with their connection.
   */
  protected HashMap<String,PreparedStatement> ps = new HashMap<String,PreparedStatement>();

  protected String db = null;

  // Mysql connection
  protected Connection conn = null;

  /**
   * Milliseconds of the last connect or reconnectIfNeeded call; reconnectIfNeeded measures idle
   * time from this value.
   */
  protected long lastOperation = 0;
  /**
   * Zero until init sets it.
   */
  protected long connectionTimeout = 0;

  public BasicMysqlIndex(boolean init, String db) {
    this.db = db;
    init(init);
  }

  protected void init(boolean killUids) {
    // The connection is renewed after 4 hours.
    connectionTimeout = 4 * 60 * 60 * 1000;
    // register the JDBC driver
    try {
      // Loading the driver class registers it with DriverManager. A failure is only logged, so the
      // connect that follows also fails and is only logged.
      Class.forName(driver).newInstance();
    } catch (Exception ex) {
      Log.log("Unable to load MYSQL driver: " + driver + "!", Log.FATAL, ex);
    }
    initConnection();
    // Any value other than a case-insensitive "true" counts as false.
    boolean initfs = Boolean.valueOf(System.getProperty("syxaw.initfs", "false")).booleanValue();
    if(initfs || killUids) {
      killOldUids();
    }
    prepareStatements();
  }

  protected void initConnection() {
    String connString = "jdbc:mysql://localhost/" + db + "?" +
      "user=" + dbuser + "&password=" + dbpw +
      "&logSlowQueries=true" +
      "&explainSlowQueries=true" +
      // first() on forward-only result sets, as the older driver allowed
      "&scrollTolerantForwardOnly=true";
    try {
      // Closing the old connection first keeps a reconnect from leaving it open; its prepared
      // statements close with it.
      if(conn != null) conn.close();
      conn = DriverManager.getConnection(connString);
      // disable autocommit
      conn.setAutoCommit(false);
      // Restarts the idle clock so reconnectIfNeeded measures from this connect.
      lastOperation = System.currentTimeMillis();
    } catch(SQLException ex) {
      // Errors are logged and printed, not thrown, so the caller gets no exception.
      Log.log("Unable to open connection to MYSQL db: " + "jdbc:mysql://localhost/" + db + "!", Log.FATAL, ex);
      // handle any errors
      System.out.println("SQLException: " + ex.getMessage());
      System.out.println("SQLState: " + ex.getSQLState());
      System.out.println("VendorError: " + ex.getErrorCode());
    }
  }

  public void removeQuery(String fquery, UID uid) {
    Log.log("removeQuery not implemented.", Log.FATAL);
  }

  protected void prepareStatement(String name, String statement) {
    try {
      // RETURN_GENERATED_KEYS lets callers read auto-increment ids through getGeneratedKeys after
      // an insert. On failure no new entry is stored under this name.
      PreparedStatement s = conn.prepareStatement(statement, Statement.RETURN_GENERATED_KEYS);
      ps.put(name, s);
    } catch(SQLException e) {
      Log.log("Could not prepare statement " + name + ": " + statement, Log.FATAL, e);
    }
  }

  /**
   * Subclass hook that runs from init and again after every reconnect, so an override must prepare
   * every statement it needs each time.
   */
  protected void prepareStatements() {
    Log.log("Empty prepareStatements() called!!!", Log.FATAL);
  }

  /**
   * Subclass hook called from init only when killUids or syxaw.initfs is set; the base only logs.
   */
  protected void killOldUids() {
    Log.log("Empty killOldUids() called!!!", Log.FATAL);
  }


  /**
   * Reconnects when idle longer than the timeout minus 10 s, i.e. after 14,400,000 - 10,000 =
   * 14,390,000 ms. Each call counts as activity, even when no reconnect happens.
   * A reconnect prepares the statements again: those of the old connection close with it.
   */
  protected void reconnectIfNeeded() {
    long now = System.currentTimeMillis();
    if(now - lastOperation > connectionTimeout - 10000) {
      initConnection();
      prepareStatements();
    }
    lastOperation = System.currentTimeMillis();
  }

  protected void commit() {
    try {
      // Failures are logged, not rethrown, so the caller cannot tell whether its writes were kept.
      conn.commit();
    } catch (SQLException e) {
      Log.fatal("Commit failed: " + e);
    }
  }
}
