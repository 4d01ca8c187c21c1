package fc.dessy.lang;

import fc.dessy.DessyConfig;
import fc.util.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Word handling shared by the indexing helpers and the query front ends: the characters words are
 * split at, the stop words, and the cleanup every word goes through before it reaches the index.
 */
public class TextLib {

	/** Separators for StringUtil.splitWords, on top of whitespace. '@' is not one: mail helpers
	 *  turn it into a space themselves. */
	public static char[] SPLIT_CHARS = {'.', ',', ';', ':', '!', '?', '"', '\'', '`', '(', ')',
		'[', ']', '{', '}', '<', '>', '/', '\\', '|', '=', '+', '*', '&', '^', '%', '$', '#', '~',
		'-', '_'};

	/** {from, to} pairs applied with String.replace to a line before it is split (HTML
	 *  entities in fetched text). */
	public static String[][] replaceArray = {
		{"&amp;", "&"}, {"&quot;", "\""}, {"&lt;", "<"}, {"&gt;", ">"}, {"&#39;", "'"},
		{"&apos;", "'"}, {"&nbsp;", " "}};

	/** Longer words are dropped; they are not words but data (hashes, encoded blobs). */
	public static final int MAX_WORD_LENGTH = 255;

	/**
	 * The English stop words (resource stopwords.txt), loaded when DessyConfig.INDEX_STOPWORDS is
	 * set as this class loads; null otherwise until addStopWords adds some.
	 */
	public static Set<String> STOPWORDS = DessyConfig.INDEX_STOPWORDS ? readStopWords() : null;

	private static Set<String> readStopWords() {
		Set<String> s = new HashSet<String>();
		InputStream in = TextLib.class.getResourceAsStream("stopwords.txt");
		if (in == null) {
			Log.log("No stop word list in the class path", Log.ERROR);
			return null;
		}
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = r.readLine()) != null) {
				for (String w : line.trim().split("\\s+")) {
					if (w.length() > 0) s.add(w);
				}
			}
			r.close();
		} catch (IOException e) {
			Log.log("Could not read the stop word list", Log.ERROR, e);
		}
		return s;
	}

	/** Adds words (lowercased) to STOPWORDS, creating the set if there is none. */
	public static synchronized void addStopWords(ArrayList<String> words) {
		if (words == null) return;
		Set<String> s = STOPWORDS == null ? new HashSet<String>() : STOPWORDS;
		for (String w : words) {
			if (w != null && w.trim().length() > 0) s.add(w.trim().toLowerCase());
		}
		STOPWORDS = s;
	}

	/** cleanup(word, true, false): stemmed when DessyConfig.INDEX_STEM is set. */
	public static String cleanup(String word) {
		return cleanup(word, true, false);
	}

	/**
	 * Trims and lowercases a word (unless keepCase) and gives null for a word that is not to be
	 * indexed or searched: empty, longer than MAX_WORD_LENGTH, without a letter or digit, or a
	 * stop word while DessyConfig.INDEX_STOPWORDS is set. With stem and DessyConfig.INDEX_STEM the
	 * word is stemmed (only all-letter words change). Other characters are kept, so a path stays
	 * a path.
	 */
	public static String cleanup(String word, boolean stem, boolean keepCase) {
		if (word == null) return null;
		String w = word.trim();
		if (!keepCase) w = w.toLowerCase();
		if (w.length() == 0 || w.length() > MAX_WORD_LENGTH) return null;
		boolean wordChar = false;
		for (int i = 0; i < w.length() && !wordChar; i++) {
			wordChar = Character.isLetterOrDigit(w.charAt(i));
		}
		if (!wordChar) return null;
		Set<String> stop = STOPWORDS;
		if (DessyConfig.INDEX_STOPWORDS && stop != null && stop.contains(w.toLowerCase())) return null;
		if (stem && DessyConfig.INDEX_STEM) w = Stemmer.stem(w);
		return w;
	}
}
