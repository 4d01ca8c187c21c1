package fc.dessy.indexing.util;

import fc.syxaw.hierfs.SyxawFile;
import fc.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.sf.jmimemagic.Magic;
import net.sf.jmimemagic.MagicMatchNotFoundException;

/**
 * The MIME type of a file, which picks its indexing helpers: jmimemagic on the file's first bytes,
 * MimeTyper where jmimemagic finds nothing or only "text/plain" (its text test takes any bytes as
 * text), then by name: text in a .eml file is "text/x-mail", in a .smart file (a SMART collection
 * document) "text/x-smart". Unknown or unreadable files are "application/octet-stream", empty ones
 * "text/empty".
 */
public class MimeTypes {
	private static final int HEAD = 8192;

	public static String getFileMimeType(SyxawFile f) {
		byte[] head = readHead(f);
		if (head == null) {
			return "application/octet-stream";
		}
		String mime = null;
		if (head.length > 0) {
			try {
				mime = Magic.getMagicMatch(head, false).getMimeType();
			} catch (MagicMatchNotFoundException e) {
				Log.log("Unknown mime type: " + f, Log.WARNING);
			} catch (Exception e) {
				Log.log("Unable to get mime type for " + f + "!", Log.FATAL);
			}
		}
		if (mime == null || mime.equals("null") || mime.equals("text/plain")) {
			MimeTyper mt = new MimeTyper(new ByteArrayInputStream(head));
			String sniffed = mt.getMimeType();
			mt.close();
			if (sniffed != null) {
				mime = sniffed;
			}
		}
		String name = f.getName();
		if ("text/plain".equals(mime) && name != null) {
			if (name.endsWith(".eml")) {
				mime = "text/x-mail";
			} else if (name.endsWith(".smart")) {
				mime = "text/x-smart";
			}
		}
		return mime == null ? "application/octet-stream" : mime;
	}

	/** Up to HEAD bytes from the start of the file; null when it can't be read. */
	private static byte[] readHead(SyxawFile f) {
		InputStream in = null;
		try {
			in = f.getInputStream();
			return in == null ? null : in.readNBytes(HEAD);
		} catch (IOException e) {
			Log.log("Could not read " + f, Log.ERROR, e);
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				Log.log("Could not close " + f, Log.WARNING, e);
			}
		}
	}
}
