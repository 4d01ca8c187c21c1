/*
 * Checks Stemmer.stem on pairs of a word and its expected stem, and TextLib.cleanup on trimming,
 * stop words, non-words, paths and stop words added from a collection's stop-word file.
 */
package fc.dessy.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fc.dessy.indexing.helper.SmartHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Word cleanup and the stemmer's rules. */
public class TextLibTest {

	@BeforeClass
	public static void settings() throws Exception {
		File dir = Files.createTempDirectory("textlib").toFile();
		System.setProperty("syxaw.rootfolder", dir.getPath());
		System.setProperty("fc.log.file", new File(dir, "log").getPath());
	}

	@Test
	public void stemmerStripsSuffixesWhileEnoughStemStays() {
		// Pairs of input and expected stem: "feed" and "sky" keep their endings, and a date and a
		// capitalized word come back unchanged.
		String[] pairs = {"running", "run", "caresses", "caress", "ponies", "poni",
				"filing", "file", "agreed", "agre", "feed", "feed", "happy", "happi", "relational", "relat",
				"hopefulness", "hope", "replacement", "replac", "adoption", "adopt", "controll", "control",
				"sky", "sky", "2024-01-01", "2024-01-01", "Files", "Files"};
		for (int i = 0; i < pairs.length; i += 2) {
			// The input word is the failure message.
			assertEquals(pairs[i], pairs[i + 1], Stemmer.stem(pairs[i]));
		}
	}

	@Test
	public void cleanupDropsStopWordsAndNonWordsAndKeepsPaths() throws Exception {
		// Trims, lowercases and stems.
		assertEquals("run", TextLib.cleanup(" Running "));
		// With both flags false the word is lowercased but not stemmed.
		assertEquals("running", TextLib.cleanup("Running", false, false));
		assertNull(TextLib.cleanup("The"));
		// A token with no letters or digits gives null.
		assertNull(TextLib.cleanup("--"));
		// With the first flag true, a path keeps its dots and slashes.
		assertEquals("a.org/news/", TextLib.cleanup("a.org/news/", true, false));
		// SmartClient adds a collection's own stop words
		File dir = Files.createTempDirectory("smart").toFile();
		// The stop-word file of a collection folder holds one capitalized word, and the assertions
		// below show that it still stops the lowercase form.
		Files.write(new File(dir, SmartHelper.STOPWORD_FILE).toPath(), "glacier\nIce\n".getBytes());
		TextLib.addStopWords(SmartHelper.getStopwords(dir.getPath()));
		assertNull(TextLib.cleanup("ice"));
		assertNull(TextLib.cleanup("glacier"));
	}
}
