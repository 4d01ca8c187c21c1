package fc.dessy.index;

import java.util.List;

import org.freedesktop.Tracker1.Resources;
import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;

/**
 * A simple demonstration which shows how to use Tracker in the Java programming
 * language using the dbus-java bindings.
 */
@SuppressWarnings("all")
public class TrackerDbusClient {

	Resources iface = null;

	public TrackerDbusClient() throws DBusException {
		// Uses the per-user session bus, where the Tracker1 service is looked up by its bus name
		// and object path.
		DBusConnection c = DBusConnection.getConnection(DBusConnection.SESSION);
		iface = c.getRemoteObject("org.freedesktop.Tracker1",
				"/org/freedesktop/Tracker1/Resources", Resources.class);

	}

	/** Escapes a value for use inside a double-quoted SPARQL string literal. */
	private static String escapeLiteral(String s) {
		if (s == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, otherwise the backslash added before
		// each quote would be doubled too: a"b becomes a\"b.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public List<List<String>> query(String query) {
		// One row per match, sorted by URL and capped at 512 rows; coalesce falls back to the
		// resource IRI when a match has no nie:url.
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
		TrackerDbusClient b = new TrackerDbusClient();
		String query = "vermind";
		System.out.println("Results of \"" + query + "\"");
		System.out.println(b.query(query));
	}

}
