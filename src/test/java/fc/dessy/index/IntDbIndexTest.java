/*
 * Builds one shared index over four kinds of file (plain text, a mail, a SMART-format record and a
 * PDF made with PDFBox) and checks queries, per-file word lists, removal, reindexing, the
 * stop-word switch, reopening the store and MIME typing against it. The @BeforeClass method writes
 * the files, calls IndexKeeper.init(false), indexes each through IndexKeeper.index and flushes, so
 * every test starts from that state. Later tests add files of their own, which is why the document
 * count is taken once at setup. Queries pair a property prefix with a stemmed word, such as
 * "any:eleph", and answer with sets of document numbers decoded from each file's uid.
 */
package fc.dessy.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fc.dessy.DessyConfig;
import fc.dessy.api.IndexKeeper;
import fc.dessy.indexing.helper.EmailHelper;
import fc.dessy.indexing.helper.HelperRegistry;
import fc.dessy.indexing.util.MimeTypes;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.dessy.VarLongUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.BeforeClass;
import org.junit.Test;

/** IntDbIndex on SdbmByteDb, as IndexKeeper.init creates it, fed through HelperRegistry. */
public class IntDbIndexTest {
	private static File root;
	/**
	 * Taken right after setup, before the tests add more files.
	 */
	private static long docs;

	@BeforeClass
	public static void indexFiles() throws Exception {
		File dir = Files.createTempDirectory("intdb").toFile();
		root = new File(dir, "root");
		System.setProperty("syxaw.rootfolder", root.getPath());
		System.setProperty("fc.log.file", new File(dir, "log").getPath());
		System.setProperty("fc.log.level", "ERROR");
		write("notes.txt", "The elephants were running quickly.\n");
		write("memo.eml", "From: Bob Smith <bob@example.com>\nTo: alice@example.org\n"
				+ "Subject: The quarterly budget\n\nPlease bring the spreadsheets.\n");
		// SMART-format record in a subfolder; the field under .A is what author: queries find.
		write("f/7.smart", ".I 7\n.T\nGlacier dynamics\n.A\nNorberg, K.\n.W\nIce flows downhill.\n.X\n7\t5\t7\n");
		// The PDF is made in code, with a title in its document information and one line of page
		// text, so both title: and text words come from it.
		try (PDDocument d = new PDDocument()) {
			PDPage p = new PDPage();
			d.addPage(p);
			d.getDocumentInformation().setTitle("Portable Elephants");
			try (PDPageContentStream c = new PDPageContentStream(d, p)) {
				c.beginText();
				c.setFont(PDType1Font.HELVETICA, 12);
				c.newLineAtOffset(50, 700);
				c.showText("Herds of elephants migrate");
				c.endText();
			}
			d.save(new File(root, "paper.pdf"));
		}
		IndexKeeper.init(false);
		// Each file is indexed explicitly, in this order, with no crawl.
		for (String n : new String[] {"notes.txt", "memo.eml", "f/7.smart", "paper.pdf"}) {
			IndexKeeper.index(file(n));
		}
		IndexKeeper.flush();
		// Counted after the flush, so it covers exactly the four files written above.
		docs = IndexKeeper.getDocumentCount();
	}

	private static void write(String name, String text) throws Exception {
		File f = new File(root, name);
		// Creates the f/ subfolder for the SMART record.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	private static SyxawFile file(String name) {
		return Syxaw.getFile(new File(root, name).getPath());
	}

	private static long dnum(String name) {
		return VarLongUtil.varLongToLong(file(name).getUid().getBytes());
	}

	/**
	 * A null index sends the query through IndexKeeper, otherwise to the given index; a null
	 * result means no file holds the word and counts as not found.
	 */
	private static boolean finds(Index index, String query, String name) {
		fc.dessy.storage.WordCountSet s = index == null ? IndexKeeper.getUids(query) : index.queryForFiles(query);
		return s != null && s.contains(dnum(name));
	}

	@Test
	public void textMailPdfAndSmartFilesAreFoundByTheirWords() {
		// "eleph" is the stem of "elephants": stemming is on by default here, so queries use
		// stemmed forms.
		assertTrue(finds(null, "any:eleph", "notes.txt"));
		assertTrue(finds(null, "any:eleph", "paper.pdf"));
		assertTrue(finds(null, "title:portabl", "paper.pdf"));
		assertTrue(finds(null, "from:bob", "memo.eml"));
		// the stop word opening the subject does not end the mail's headers, and its body is read
		assertTrue(finds(null, "to:alic", "memo.eml"));
		assertTrue(finds(null, "text:spreadsheet", "memo.eml"));
		assertTrue(finds(null, "author:norberg", "f/7.smart"));
		assertTrue(finds(null, "ext:pdf", "paper.pdf"));
		// The mail holds no such word, so any: gives only the files that contain it.
		assertFalse(finds(null, "any:eleph", "memo.eml"));
		// the root's files, not its system folder
		assertEquals(4, docs);
		// stemmed, stop words left out
		assertEquals(new HashSet<String>(Arrays.asList("quarterli", "budget")), IndexKeeper.getEntries("subject:"));
		// "The" and "were" are stop words and are dropped; the other three words are kept as
		// stems.
		assertEquals(new HashSet<String>(Arrays.asList("eleph", "run", "quickli")),
				IndexKeeper.getWords(file("notes.txt").getUid(), "text:"));
	}

	@Test
	public void stopWordsAreIndexedWhenSwitchedOff() throws Exception {
		write("stop.txt", "The otters\n");
		// A global static switch; it is set back in finally so the other tests, which share this
		// JVM and index, still drop stop words.
		DessyConfig.INDEX_STOPWORDS = false;
		try {
			IndexKeeper.index(file("stop.txt"));
		} finally {
			DessyConfig.INDEX_STOPWORDS = true;
		}
		// With stop words kept, "the" is stored as it stands, while "otters" is still stemmed to
		// "otter".
		assertEquals(new HashSet<String>(Arrays.asList("the", "otter")),
				IndexKeeper.getWords(file("stop.txt").getUid(), "text:"));
	}

	@Test
	public void removedFileLeavesNoEntry() throws Exception {
		write("gone.txt", "Zebras grazing\n");
		IndexKeeper.index(file("gone.txt"));
		assertTrue(finds(null, "text:zebra", "gone.txt"));
		// The removal is flushed before the checks, like the indexing in setup.
		IndexKeeper.removeFile(file("gone.txt"));
		IndexKeeper.flush();
		assertNull(IndexKeeper.getUids("text:zebra"));
		// The removed file's own word list is gone, not just emptied.
		assertNull(IndexKeeper.getWords(file("gone.txt").getUid(), "text:"));
		assertFalse(IndexKeeper.getEntries("text:").contains("zebra"));
		// Words that other files still hold stay listed.
		assertTrue(IndexKeeper.getEntries("text:").contains("eleph"));
	}

	/** A file indexed again holds only its new words, and a word it alone held can come back. */
	@Test
	public void reindexedFileKeepsOnlyItsNewWords() throws Exception {
		write("change.txt", "Pelicans bask\n");
		IndexKeeper.index(file("change.txt"));
		write("change.txt", "Pelicans nest\n");
		IndexKeeper.index(file("change.txt"));
		// Checks the file's own word list; the next line checks the word-to-file direction.
		assertFalse(IndexKeeper.getWords(file("change.txt").getUid(), "text:").contains("bask"));
		assertFalse(finds(null, "text:bask", "change.txt"));
		write("change.txt", "Pelicans bask\n");
		IndexKeeper.index(file("change.txt"));
		assertTrue(finds(null, "text:bask", "change.txt"));
	}

	/** A mail without a From header still gives its To; one that can't be read gives nothing. */
	@Test
	public void mailWithoutFromAndUnreadableMail() throws Exception {
		// A mail with no From line; its To header and body must still be read.
		write("nofrom.eml", "To: carol@example.org\n\nBring the charts.\n");
		IndexKeeper.index(file("nofrom.eml"));
		assertTrue(finds(null, "to:carol", "nofrom.eml"));
		assertTrue(finds(null, "text:chart", "nofrom.eml"));
		// The only header is a Date; its body is still indexed.
		write("nohead.eml", "Date: Mon, 7 Dec 2026\n\nSee the quarry.\n");
		IndexKeeper.index(file("nohead.eml"));
		assertTrue(finds(null, "text:quarri", "nohead.eml"));
		// The registered mail helper is driven directly, to test setTarget and nextWord without
		// the index.
		EmailHelper h = (EmailHelper) HelperRegistry.getHelpers("text/x-mail")[0];
		h.setTarget(new File(root, "missing.eml"));
		// A target that does not exist gives null for its first word rather than throwing.
		assertNull(h.nextWord("from:"));
		// a mail read only up to its headers is closed when the next target is set
		int fds = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++) {
			// Each pass reads only the from: words and leaves the rest unread, so without the
			// close on the next setTarget, 100 passes would hold about 100 descriptors open; the
			// limit of 50 allows for unrelated ones.
			h.setTarget(new File(root, "memo.eml"));
			while (h.nextWord("from:") != null);
		}
		// Setting one more target releases the last mail before counting.
		h.setTarget(new File(root, "missing.eml"));
		assertTrue(new File("/proc/self/fd").list().length < fds + 50);
	}

	@Test
	public void storeSurvivesReopening() throws Exception {
		// Flushed first, so the fresh instance sees every entry.
		IndexKeeper.flush();
		// A new instance of the configured index class, made by reflection, reads the stored data
		// as a restart would.
		Index again = (Index) Class.forName(DessyConfig.INDEX).newInstance();
		assertTrue(finds(again, "any:eleph", "notes.txt"));
		assertTrue(finds(again, "from:bob", "memo.eml"));
		assertEquals(IndexKeeper.getEntries("subject:"), again.getEntries("subject:"));
	}

	@Test
	public void typesCorrectJmimemagicsTextGuess() throws Exception {
		byte[] b = new byte[256];
		// All 256 byte values, control bytes included, must be typed as binary, not as text.
		for (int i = 0; i < b.length; i++) b[i] = (byte) i;
		Files.write(new File(root, "blob.bin").toPath(), b);
		write("empty.txt", "");
		assertEquals("application/octet-stream", MimeTypes.getFileMimeType(file("blob.bin")));
		// An empty file gets its own type instead of a content guess.
		assertEquals("text/empty", MimeTypes.getFileMimeType(file("empty.txt")));
		// Mail and SMART files get the code's own types, not a generic text type.
		assertEquals("text/x-mail", MimeTypes.getFileMimeType(file("memo.eml")));
		assertEquals("text/x-smart", MimeTypes.getFileMimeType(file("f/7.smart")));
		assertEquals("application/pdf", MimeTypes.getFileMimeType(file("paper.pdf")));
	}
}
