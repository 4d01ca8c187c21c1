package fc.dessy.ranking;

/**
 * Okapi BM25 ranking. A file's score for a query word is
 * idf * tf * (K1 + 1) / (tf + K1 * (1 - B + B * length / average length)),
 * with idf = log((N - n + 0.5) / (n + 0.5) + 1) for N files of which n hold the word.
 */
public class Bm25 {
	public static final double K1 = 1.2;
	public static final double B = 0.75;

	/**
	 * Weight of a property's counts when an "any:" query merges the properties: words in names,
	 * titles, subjects and tags say more about a file than words in its body text. The counts are
	 * whole numbers, so the weights are too.
	 */
	public static double propWeight(String prop) {
		if (prop == null) return 1;
		if (prop.equals("name:") || prop.equals("title:") || prop.equals("tag:")) return 3;
		if (prop.equals("subject:") || prop.equals("keywords:") || prop.equals("author:")
				|| prop.equals("from:") || prop.equals("ext:")) return 2;
		return 1;
	}

	/**
	 * The BM25 score of one query word in one file: tf its count in the file, length the file's
	 * word count and average the mean over all files, docs the number of files and docFreq the
	 * number holding the word. 0 when the word is not in the file.
	 */
	public static double score(int tf, int length, double average, long docs, long docFreq) {
		if (tf <= 0) return 0;
		// docs may lag behind the index (files not counted yet); it is never fewer than docFreq
		long n = Math.max(docs, docFreq);
		double idf = Math.log((n - docFreq + 0.5) / (docFreq + 0.5) + 1);
		double norm = average > 0 && !Double.isInfinite(average) ? length / average : 1;
		return idf * tf * (K1 + 1) / (tf + K1 * (1 - B + B * norm));
	}
}
