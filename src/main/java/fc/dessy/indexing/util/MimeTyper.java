package fc.dessy.indexing.util;

import fc.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Guesses a MIME type from the first bytes of a stream: a few well-known signatures, otherwise
 * "text/plain" for bytes that read as text and "application/octet-stream" for the rest;
 * "text/empty" for an empty stream and null when the stream can't be read.
 */
public class MimeTyper {
	private static final int HEAD = 4096;

	/** {signature, type}; signatures are ISO-8859-1 strings matched at offset 0. */
	private static final String[][] SIGNATURES = {
		{"%PDF-", "application/pdf"}, {"%!PS", "application/postscript"},
		{"\u0089PNG", "image/png"}, {"\u00ff\u00d8\u00ff", "image/jpeg"}, {"GIF8", "image/gif"},
		{"PK\u0003\u0004", "application/zip"}, {"\u001f\u008b", "application/x-gzip"},
		{"{\\rtf", "text/rtf"}, {"<?xml", "text/xml"}};

	private InputStream in;
	private byte[] head = null;

	public MimeTyper(InputStream in) {
		this.in = in;
	}

	public String getMimeType() {
		try {
			if (head == null) head = in.readNBytes(HEAD);
		} catch (IOException e) {
			return null;
		}
		if (head.length == 0) return "text/empty";
		String start = new String(head, 0, Math.min(head.length, 64), StandardCharsets.ISO_8859_1);
		for (String[] s : SIGNATURES) {
			if (start.startsWith(s[0])) return s[1];
		}
		String lower = start.trim().toLowerCase();
		if (lower.startsWith("<html") || lower.startsWith("<!doctype html")) return "text/html";
		return isText() ? "text/plain" : "application/octet-stream";
	}

	/**
	 * Text has no NUL bytes, few control characters, and is UTF-8 or mostly ASCII (a Latin-1 file
	 * has the odd byte above 127).
	 */
	private boolean isText() {
		int len = head.length;
		int control = 0, high = 0;
		for (int i = 0; i < len; i++) {
			int b = head[i] & 0xff;
			if (b == 0) return false;
			if ((b < 32 && b != '\t' && b != '\n' && b != '\r' && b != '\f' && b != 27) || b == 127) control++;
			if (b > 127) high++;
		}
		if (control * 20 > len) return false;
		if (high == 0) return true;
		try {
			// a multi-byte character cut by the end of the head is not an error
			int i = len - 1;
			while (i > 0 && len - i < 4 && (head[i] & 0xc0) == 0x80) i--;
			int lead = head[i] & 0xff;
			int need = lead >= 0xf0 ? 4 : lead >= 0xe0 ? 3 : lead >= 0xc0 ? 2 : 1;
			int end = len - i < need ? i : len;
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(head, 0, end));
			return true;
		} catch (CharacterCodingException e) {
			return high * 10 < len;
		}
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			Log.log("Could not close a typed stream", Log.WARNING, e);
		}
	}
}
