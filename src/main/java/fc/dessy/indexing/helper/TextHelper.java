package fc.dessy.indexing.helper;

import fc.dessy.lang.TextLib;
import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.StringUtil;
import fc.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Indexes text files: every word of the content under "text:". The target is read once, on the
 * first request, into cleaned words per property (TextLib.cleanup, so stop words are gone and
 * words stemmed as configured); subclasses read other formats into their own properties by
 * overriding read.
 */
public class TextHelper extends BasicIndexingHelper {
	private static final String[] properties = {"text:"};
	private static final String[] mimeTypes = {"text", "text/plain"};

	/** Most words read per property while the word limit is on. */
	protected static final int WORD_LIMIT = 1000;

	@Override
	public String[] handledMimeTypes() {return mimeTypes;}

	@Override
	public String[] properties() {return properties;}

	private Map<String, List<String>> words = null;
	private String current = null;
	private Iterator<String> wit = null;

	/**
	 * The words of line, or, when it has none (or is null), of the next line of reader that has
	 * some; null when reader ends first.
	 */
	public static List<String> nextWords(String line, BufferedReader reader) throws IOException {
		while (true) {
			if (line != null) {
				List<String> l = StringUtil.splitWordsL(line, true, TextLib.SPLIT_CHARS);
				if (l != null) return l;
			}
			if (reader == null || (line = reader.readLine()) == null) return null;
		}
	}

	/** Reads the target's words into words, by property. */
	protected void read(InputStream in, Map<String, List<String>> words) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		List<String> l;
		while ((l = nextWords(null, r)) != null && add(words, properties[0], l)) {
		}
	}

	/** Adds the cleaned words of l to prop's list; false once the list is full. */
	protected boolean add(Map<String, List<String>> words, String prop, List<String> l) {
		List<String> list = words.get(prop);
		if (list == null) {
			list = new ArrayList<String>();
			words.put(prop, list);
		}
		boolean limited = limited();
		for (String w : l) {
			if (limited && list.size() >= WORD_LIMIT) return false;
			w = TextLib.cleanup(w);
			if (w != null) list.add(w);
		}
		return !limited || list.size() < WORD_LIMIT;
	}

	/** Adds the words of a text (a title, a name) to prop. */
	protected void addText(Map<String, List<String>> words, String prop, String text) {
		if (text == null) return;
		List<String> l = StringUtil.splitWordsL(text, true, TextLib.SPLIT_CHARS);
		if (l != null) add(words, prop, l);
	}

	private Map<String, List<String>> words() {
		if (words == null) {
			words = new HashMap<String, List<String>>();
			InputStream in = target == null ? null : getTargetIstream();
			if (in != null) {
				try {
					read(in, words);
				} catch (IOException e) {
					Log.log("Could not read " + target, Log.ERROR, e);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						Log.log("Could not close " + target, Log.ERROR, e);
					}
				}
			}
		}
		return words;
	}

	@Override
	public Set<String> getWords(String prop) {
		List<String> l = words().get(prop);
		return l == null ? null : new HashSet<String>(l);
	}

	/** The property's words in order, repeats included; null after the last. */
	@Override
	public String nextWord(String prop) {
		if (!prop.equals(current)) {
			current = prop;
			List<String> l = words().get(prop);
			wit = l == null ? null : l.iterator();
		}
		if (wit == null || !wit.hasNext()) {
			wit = null;
			return null;
		}
		return wit.next();
	}

	private void reset() {
		words = null;
		current = null;
		wit = null;
	}

	@Override
	public void setTarget(SyxawFile f) {
		super.setTarget(f);
		reset();
	}

	@Override
	public void setTarget(File f) {
		super.setTarget(f);
		reset();
	}

	@Override
	public void setTarget(StoredObject f) {
		super.setTarget(f);
		reset();
	}
}
