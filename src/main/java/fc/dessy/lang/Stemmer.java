package fc.dessy.lang;

/**
 * An English suffix stemmer in the manner of Porter's algorithm: plurals and -ed/-ing first, then
 * derivational suffixes, each removal allowed only while enough of the word (its "measure", the
 * number of vowel-consonant runs) stays. Only words of lowercase letters a-z are changed;
 * anything else (numbers, paths, dates, mixed case) comes back as it was.
 */
public class Stemmer {

	private static final String[][] STEP2 = {
		{"ational", "ate"}, {"tional", "tion"}, {"enci", "ence"}, {"anci", "ance"},
		{"izer", "ize"}, {"bli", "ble"}, {"alli", "al"}, {"entli", "ent"}, {"eli", "e"},
		{"ousli", "ous"}, {"ization", "ize"}, {"ation", "ate"}, {"ator", "ate"},
		{"alism", "al"}, {"iveness", "ive"}, {"fulness", "ful"}, {"ousness", "ous"},
		{"aliti", "al"}, {"iviti", "ive"}, {"biliti", "ble"}, {"logi", "log"}};

	private static final String[][] STEP3 = {
		{"icate", "ic"}, {"ative", ""}, {"alize", "al"}, {"iciti", "ic"}, {"ical", "ic"},
		{"ful", ""}, {"ness", ""}};

	private static final String[] STEP4 = {
		"al", "ance", "ence", "er", "ic", "able", "ible", "ant", "ement", "ment", "ent", "ion",
		"ou", "ism", "ate", "iti", "ous", "ive", "ize"};

	public static String stem(String word) {
		if (word == null || word.length() <= 2) return word;
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			if (c < 'a' || c > 'z') return word;
		}
		StringBuilder w = new StringBuilder(word);
		step1(w);
		replaceFirst(w, STEP2, 0);
		replaceFirst(w, STEP3, 0);
		step4(w);
		step5(w);
		return w.toString();
	}

	private static boolean consonant(CharSequence w, int i) {
		char c = w.charAt(i);
		if (c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u') return false;
		// y after a consonant sounds as a vowel ("happy"), at the start or after a vowel it does not
		if (c == 'y') return i == 0 || !consonant(w, i - 1);
		return true;
	}

	/** Number of vowel-then-consonant runs in the first len characters. */
	private static int measure(CharSequence w, int len) {
		int m = 0;
		int i = 0;
		while (i < len && consonant(w, i)) i++;
		while (i < len) {
			while (i < len && !consonant(w, i)) i++;
			if (i >= len) break;
			while (i < len && consonant(w, i)) i++;
			m++;
		}
		return m;
	}

	private static boolean hasVowel(CharSequence w, int len) {
		for (int i = 0; i < len; i++) {
			if (!consonant(w, i)) return true;
		}
		return false;
	}

	private static boolean doubleConsonant(CharSequence w, int len) {
		return len >= 2 && w.charAt(len - 1) == w.charAt(len - 2) && consonant(w, len - 1);
	}

	/** consonant-vowel-consonant at the end, the last not w, x or y ("hop", not "show"). */
	private static boolean cvc(CharSequence w, int len) {
		if (len < 3 || !consonant(w, len - 1) || consonant(w, len - 2) || !consonant(w, len - 3)) {
			return false;
		}
		char c = w.charAt(len - 1);
		return c != 'w' && c != 'x' && c != 'y';
	}

	private static boolean ends(StringBuilder w, String s) {
		int n = w.length() - s.length();
		return n >= 0 && w.indexOf(s, n) == n;
	}

	private static void setEnd(StringBuilder w, int cut, String s) {
		w.setLength(w.length() - cut);
		w.append(s);
	}

	private static void step1(StringBuilder w) {
		// plurals
		if (ends(w, "sses") || ends(w, "ies")) {
			w.setLength(w.length() - 2);
		} else if (ends(w, "s") && !ends(w, "ss") && !ends(w, "us") && w.length() > 3) {
			w.setLength(w.length() - 1);
		}
		// -eed, -ed, -ing
		boolean cut = false;
		if (ends(w, "eed")) {
			if (measure(w, w.length() - 3) > 0) w.setLength(w.length() - 1);
		} else if (ends(w, "ed") && hasVowel(w, w.length() - 2)) {
			w.setLength(w.length() - 2);
			cut = true;
		} else if (ends(w, "ing") && hasVowel(w, w.length() - 3)) {
			w.setLength(w.length() - 3);
			cut = true;
		}
		if (cut) {
			int len = w.length();
			if (ends(w, "at") || ends(w, "bl") || ends(w, "iz")) {
				w.append('e');
			} else if (doubleConsonant(w, len)) {
				char c = w.charAt(len - 1);
				if (c != 'l' && c != 's' && c != 'z') w.setLength(len - 1);
			} else if (measure(w, len) == 1 && cvc(w, len)) {
				w.append('e');
			}
		}
		// y to i when the stem has a vowel: "happy" -> "happi", as "happiness" becomes
		if (ends(w, "y") && hasVowel(w, w.length() - 1)) {
			w.setCharAt(w.length() - 1, 'i');
		}
	}

	/** Replaces the first matching suffix when the rest has a measure above min. */
	private static void replaceFirst(StringBuilder w, String[][] rules, int min) {
		for (String[] r : rules) {
			if (ends(w, r[0])) {
				if (measure(w, w.length() - r[0].length()) > min) setEnd(w, r[0].length(), r[1]);
				return;
			}
		}
	}

	private static void step4(StringBuilder w) {
		for (String s : STEP4) {
			if (ends(w, s)) {
				int len = w.length() - s.length();
				if (s.equals("ion") && (len == 0 || (w.charAt(len - 1) != 's' && w.charAt(len - 1) != 't'))) {
					return;
				}
				if (measure(w, len) > 1) w.setLength(len);
				return;
			}
		}
	}

	private static void step5(StringBuilder w) {
		int len = w.length();
		if (ends(w, "e")) {
			int m = measure(w, len - 1);
			if (m > 1 || (m == 1 && !cvc(w, len - 1))) w.setLength(len - 1);
		}
		len = w.length();
		if (ends(w, "ll") && measure(w, len) > 1) w.setLength(len - 1);
	}
}
