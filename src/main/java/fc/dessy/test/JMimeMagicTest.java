/*
 * Walks the directory tree named by the first argument and logs a MIME type for each regular file,
 * then exits 0; with no argument it logs a usage line and exits 1. Types come from jMimeMagic's
 * Magic first. When that fails or yields nothing, MimeTyper reads the file instead, and
 * application/octet-stream is the last resort. Both paths relabel text/plain files ending in eml
 * as text/x-mail.
 */
package fc.dessy.test;

import fc.dessy.indexing.util.MimeTyper;
import fc.util.SystemProperties;
import fc.util.log.Log;
import fc.util.log.SysoutLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.sf.jmimemagic.Magic;
import net.sf.jmimemagic.MagicException;
import net.sf.jmimemagic.MagicMatch;
import net.sf.jmimemagic.MagicMatchNotFoundException;
import net.sf.jmimemagic.MagicParseException;

public class JMimeMagicTest {

	public static void main(String[] args) throws IOException {
		if(args.length > 0) {
			SystemProperties.setProperty("fc.log.level", "DEBUG");
			Log.setLogger(new SysoutLogger());
			mimeCrawl(new File(args[0]));
			System.exit(0);
		}	

		Log.log("Usage: JMimeMagicTest rootdir", Log.ERROR);
		System.exit(1);
	}

	private static void mimeCrawl(File f) {
		// Names starting with a dot are skipped together with everything under them, and this
		// check also applies to the root argument.
		if(f.getName().startsWith("."))
			return;
		if (!f.exists()) {
			Log.log("Sorry, " + f + "does not exist.", Log.ERROR);
		} else if (f.isFile()) {
			String m = getFileMimeType(f);
			Log.log(f + " is of type " + m, Log.INFO);
		} else if (f.isDirectory()) {
			// File.list() returns null when the directory cannot be read, and the directory is
			// then skipped.
			String[] list = f.list();
			if (list == null)
				return;
			for (int i = 0; i < list.length; i++) {
				mimeCrawl(new File(f, list[i]));
			}
		}
	}

	private static String getFileMimeType(File f) {
		String mime = null;
		try {
			MagicMatch match = Magic.getMagicMatch(f, true, false);
			// Any exception, including a null type from the match, only produces a log line and
			// leaves mime null, which sends the file to the fallback.
			mime = match.getMimeType();
			// With no dot in the name, lastIndexOf gives -1, so the whole name is compared with
			// eml.
			if (mime.equals("text/plain") && f.getName().substring(f.getName().lastIndexOf('.')+1).equals("eml")) {
				mime = "text/x-mail";
			}
		} catch (MagicParseException e) {
			Log.log("Unable to get mime type for " + f + "!", Log.FATAL);
		} catch (MagicMatchNotFoundException e) {
			Log.log("Unknown mime type:" + f, Log.WARNING);
		} catch (MagicException e) {
			Log.log("Unable to get mime type for " + f + "!", Log.FATAL);
		} catch (Exception e) {
			Log.log("Unable to get mime type for " + f + "!", Log.FATAL);
		}
		/*
		 * Fall back to MimeTyper when no usable type was found.
		 */
		if (mime == null || mime.equals("null")) {
			mime = getFallbackFileMimeType(f);
		}
		
		return mime;
	}

	/**
	 * Determines the mime type with MimeTyper, defaulting to
	 * application/octet-stream.
	 */
	protected static String getFallbackFileMimeType(File f) {
		String fname = f.getName();
		MimeTyper mt = null;

		String mime = null;
		try {
			mt = new MimeTyper(new FileInputStream(f));
			mime = mt.getMimeType();	
			mt.close();
		} catch (FileNotFoundException e) {
			Log.log("Sorry, could not open FIS to " + fname + ".", Log.ERROR, e);
		}
		catch (IOException ioe) {
			Log.log("Unable to get mime type!!!", Log.FATAL);
		}
		
		// This runs after the try, so it applies whichever way mime was set; a mime still null
		// falls through to the octet-stream default below.
		if("text/plain".equals(mime) && fname.endsWith(".eml")) {
			mime = "text/x-mail";
		}
		
		if (mime == null) {
			mime = "application/octet-stream";
		}

		return mime;
	}
}
