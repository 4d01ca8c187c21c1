package fc.dessy.ranking;

/**
 * Weights for Okapi BM25 ranking (the scoring itself is done where the results are listed,
 * Query).
 */
public class Bm25 {

	/**
	 * Weight of a property's counts when an "any:" query merges the properties: words in names,
	 * titles, tags, subjects and authors say more about a file than words in its body text. The
	 * counts are whole numbers, so the weights are too.
	 */
	public static double propWeight(String prop) {
		if (prop == null) return 1;
		if (prop.equals("name:") || prop.equals("title:") || prop.equals("tag:")) return 3;
		if (prop.equals("subject:") || prop.equals("keywords:") || prop.equals("author:")
				|| prop.equals("from:") || prop.equals("ext:")) return 2;
		return 1;
	}
}
