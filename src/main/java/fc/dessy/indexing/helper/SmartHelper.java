package fc.dessy.indexing.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Indexes documents of a SMART test collection, one document a file (f/&lt;n&gt;.smart, n the
 * document number the collection's qrels.text uses). A line ".X" starts field X: .T title, .A
 * author, .K keywords and .W (the abstract) are indexed; .I, .B, .N, .X, .C and others are not.
 */
public class SmartHelper extends TextHelper {
	private static final String[] properties = {"title:", "author:", "keywords:", "text:"};
	private static final String[] mimeTypes = {"text/x-smart"};
	private static final String FIELDS = "TAKW";

	/** The collection's stop-word file, in the dataset directory beside query.text. */
	public static final String STOPWORD_FILE = "common_words";

	@Override
	public String[] handledMimeTypes() {return mimeTypes;}

	@Override
	public String[] properties() {return properties;}

	@Override
	protected void read(InputStream in, Map<String, List<String>> words) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String prop = null;
		String line;
		while ((line = r.readLine()) != null) {
			if (line.length() >= 2 && line.charAt(0) == '.' && Character.isUpperCase(line.charAt(1))
					&& (line.length() == 2 || line.charAt(2) == ' ')) {
				int f = FIELDS.indexOf(line.charAt(1));
				prop = f < 0 ? null : properties[f];
			} else if (prop != null) {
				addText(words, prop, line);
			}
		}
	}

	/** The words of the dataset's stop-word file (datasetDir/common_words). */
	public static ArrayList<String> getStopwords(String datasetDir) throws FileNotFoundException {
		ArrayList<String> l = new ArrayList<String>();
		Scanner s = new Scanner(new File(datasetDir, STOPWORD_FILE), "UTF-8");
		while (s.hasNext()) {
			l.add(s.next().toLowerCase());
		}
		s.close();
		return l;
	}
}
