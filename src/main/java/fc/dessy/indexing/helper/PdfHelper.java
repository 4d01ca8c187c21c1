/*
 * Loads a PDF stream with pdfbox and adds its information fields and page text to per-property
 * word lists, each through TextHelper's addText, which splits and cleans the words and stops a
 * list at the word limit.
 */
package fc.dessy.indexing.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Indexes PDF documents through pdfbox: the document information (title, author, subject,
 * keywords, creator) and the text of the pages under "text:".
 */
public class PdfHelper extends TextHelper {
	private static final String[] properties = {"title:", "author:", "subject:", "keywords:", "creator:", "text:"};
	private static final String[] mimeTypes = {"application/pdf"};

	@Override
	public String[] handledMimeTypes() {return mimeTypes;}

	@Override
	public String[] properties() {return properties;}

	@Override
	protected void read(InputStream in, Map<String, List<String>> words) throws IOException {
		PDDocument doc = PDDocument.load(in);
		try {
			PDDocumentInformation info = doc.getDocumentInformation();
			// A null field is skipped by addText, so a PDF without that information adds only what
			// it has.
			addText(words, "title:", info.getTitle());
			addText(words, "author:", info.getAuthor());
			addText(words, "subject:", info.getSubject());
			addText(words, "keywords:", info.getKeywords());
			addText(words, "creator:", info.getCreator());
			addText(words, "text:", new PDFTextStripper().getText(doc));
		} finally {
			// The finally block closes the loaded document even when text extraction throws; the
			// input stream itself is closed by TextHelper's words().
			doc.close();
		}
	}
}
