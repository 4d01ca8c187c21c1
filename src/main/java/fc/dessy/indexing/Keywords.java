package fc.dessy.indexing;

/**
 * The keywords of an object as text: each property on its own line followed by its words, one a
 * line ("title:\nalpha\nbeta\n"). Given either as that text or as the object's UID (Base64), from
 * which a subclass fetches the text when first asked.
 */
public class Keywords {

	/** The text; empty while not fetched. */
	public String keywords = "";

	/** The object's UID in Base64, or null when the text was given. */
	public String uid = null;

	/** Most words to fetch; negative means no limit. */
	public int wordLimit = -1;

	/**
	 * @param isKeywords true when text is the keyword text itself, false when it is a UID
	 * @param text keyword text or Base64 UID
	 */
	public Keywords(boolean isKeywords, String text) {
		if (isKeywords) {
			keywords = text == null ? "" : text;
		} else {
			uid = text;
		}
	}

	public String toStrings() {
		return keywords;
	}
}
