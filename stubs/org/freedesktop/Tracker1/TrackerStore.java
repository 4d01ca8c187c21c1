package org.freedesktop.Tracker1;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusSerializable;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.exceptions.DBusExecutionException;

/*
 * Stands in for the Tracker search service (its store daemon), which can't be had here: it takes
 * the bus name org.freedesktop.Tracker1 on the session bus and serves Resources at
 * /org/freedesktop/Tracker1/Resources. SparqlQuery answers the query form the code sends: the
 * words of its fts:match literal are matched, case-insensitively and as whole words, against the
 * names and contents of the files under the folder given at start. Rows hold one file URL each,
 * sorted, after OFFSET and at most LIMIT of them (512 when the query gives none).
 *
 * Start: java ... org.freedesktop.Tracker1.TrackerStore FOLDER   (needs DBUS_SESSION_BUS_ADDRESS)
 */
public class TrackerStore implements Resources {

	public static final String BUS_NAME = "org.freedesktop.Tracker1";
	public static final String OBJECT_PATH = "/org/freedesktop/Tracker1/Resources";

	private static final Pattern MATCH = Pattern.compile("fts:match\\s+\"((?:[^\"\\\\]|\\\\.)*)\"");
	private static final Pattern OFFSET = Pattern.compile("OFFSET\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern LIMIT = Pattern.compile("LIMIT\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+");

	private final Path folder;

	public TrackerStore(Path folder) {
		this.folder = folder.toAbsolutePath().normalize();
	}

	public List<List<String>> SparqlQuery(String query) {
		Matcher m = MATCH.matcher(query);
		if (!m.find()) {
			throw new DBusExecutionException("Unsupported query, no fts:match: " + query);
		}
		Set<String> wanted = words(m.group(1).replaceAll("\\\\(.)", "$1"));
		List<String> urls = new ArrayList<String>();
		try (Stream<Path> files = Files.walk(folder)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (!wanted.isEmpty() && Files.isRegularFile(p) && holdsAll(p, wanted)) {
					urls.add(p.toUri().toString());
				}
			}
		} catch (IOException e) {
			throw new DBusExecutionException("Cannot read " + folder + ": " + e);
		}
		Collections.sort(urls);
		int from = Math.min(urls.size(), number(OFFSET, query, 0));
		int to = (int) Math.min(urls.size(), (long) from + number(LIMIT, query, 512));
		List<List<String>> rows = new ArrayList<List<String>>();
		for (String url : urls.subList(from, to)) {
			rows.add(Collections.singletonList(url));
		}
		return rows.isEmpty() ? new NoRows() : rows;
	}

	/**
	 * An empty answer. dbus-java 2.7.5 fails to write an empty list of lists (after it, append
	 * reads past its arguments), but writes an empty map as an empty array of any type, so this
	 * empty list hands over an empty map when it is written.
	 */
	static class NoRows extends AbstractList<List<String>> implements DBusSerializable {
		public List<String> get(int i) {
			throw new IndexOutOfBoundsException("no rows");
		}

		public int size() {
			return 0;
		}

		public Object[] serialize() {
			return new Object[] { Collections.emptyMap() };
		}

		/** dbus-java looks this method up when it writes the object; never called. */
		public void deserialize(Map<String, String> m) {
		}
	}

	private static boolean holdsAll(Path p, Set<String> wanted) throws IOException {
		Set<String> have = words(p.getFileName().toString());
		have.addAll(words(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)));
		return have.containsAll(wanted);
	}

	private static Set<String> words(String text) {
		Set<String> words = new HashSet<String>();
		for (String w : NON_WORD.split(text.toLowerCase(Locale.ROOT))) {
			if (!w.isEmpty()) {
				words.add(w);
			}
		}
		return words;
	}

	private static int number(Pattern p, String query, int dflt) {
		Matcher m = p.matcher(query);
		return m.find() ? Integer.parseInt(m.group(1)) : dflt;
	}

	public boolean isRemote() {
		return false;
	}

	public String getObjectPath() {
		return OBJECT_PATH;
	}

	public static void main(String[] args) throws DBusException {
		if (args.length != 1 || !Files.isDirectory(Paths.get(args[0]))) {
			System.err.println("Usage: TrackerStore FOLDER");
			System.exit(2);
		}
		DBusConnection c = DBusConnection.getConnection(DBusConnection.SESSION);
		c.requestBusName(BUS_NAME);
		c.exportObject(OBJECT_PATH, new TrackerStore(Paths.get(args[0])));
		System.out.println("Tracker stand-in serving " + args[0] + " as " + BUS_NAME);
	}
}
