package fc.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * String splitting.
 */
public class StringUtil {

	/** Splits at every c; empty parts are kept. */
	public static String[] split(String s, char c) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, start)) {
			parts.add(s.substring(start, i));
			start = i + 1;
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/** The whitespace-separated words of s. */
	public static String[] splitWords(String s) {
		return splitWords(s, true, new char[0]);
	}

	public static String[] splitWords(String s, boolean whitespace, char[] separators) {
		List<String> l = splitWordsL(s, whitespace, separators);
		return l == null ? new String[0] : l.toArray(new String[l.size()]);
	}

	/**
	 * Splits at the separators, and at whitespace too when whitespace is true. Empty words are
	 * dropped; null when no word is left.
	 */
	public static LinkedList<String> splitWordsL(String s, boolean whitespace, char[] separators) {
		LinkedList<String> words = new LinkedList<String>();
		StringBuilder w = new StringBuilder();
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : ' ';
			boolean sep = i == s.length() || (whitespace && Character.isWhitespace(c));
			for (int j = 0; !sep && j < separators.length; j++)
				sep = c == separators[j];
			if (!sep)
				w.append(c);
			else if (w.length() > 0) {
				words.add(w.toString());
				w.setLength(0);
			}
		}
		return words.isEmpty() ? null : words;
	}
}
