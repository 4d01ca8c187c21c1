/*
 * Scrapes a web search results page into four shared static lists. search clears the lists and
 * readResults opens the request. readTitle takes the page title, and readResult is then called in
 * a loop, each call matching fixed HTML markers one char at a time to pull out one hit's URI, name
 * and description. cleanup then strips tags and entities from names and descriptions. The same
 * results object is returned on every call, so a later search overwrites what an earlier caller
 * holds.
 */
package fc.dessy.mds;

import fc.util.log.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GoogleAPI {
	/**
	 * Removed in this order: "amp;" first, then "&". So "a &amp; b" becomes "a  b".
	 */
	private static final String[] trash = {
		"amp;", "&"
	};

	private static HttpURLConnection c = null;
	/**
	 * The lists sit in a fixed order: 0 page title, 1 URIs, 2 names, 3 descriptions. The names and
	 * descriptions lists can be shorter than the URI list when the page ends partway through a
	 * hit.
	 */
	private static ArrayList<ArrayList<String>> results = new ArrayList<ArrayList<String>>();
	private static ArrayList<String> title = new ArrayList<String>();
	private static ArrayList<String> uris = new ArrayList<String>();
	private static ArrayList<String> names = new ArrayList<String>();
	private static ArrayList<String> descs = new ArrayList<String>();

	static {
		results.add(title);
		results.add(uris);
		results.add(names);
		results.add(descs);
	}

	/**
	 * Works through each URI index and cleans the name and description at that index, if they
	 * exist. Tags are removed first, then the trash strings.
	 */
	private static void cleanup() {
		if (results == null || results.size() < 2)
			return;
		for (int i = 0; i < results.get(1).size(); i++) {

			String name = ((results.get(2).size() > i) ? results.get(2).get(i) : null);
			String desc = ((results.get(3).size() > i) ? results.get(3).get(i) : null);

			// Clean up tags
			if (name != null)
				name = removeTags(name);
			if (desc != null)
				desc = removeTags(desc);

			// Clean up trash
			for (int k = 0; k < trash.length; k++) {
				int trashIndex = -1;
				if (name != null) {
					// Deletes every occurrence of the trash string. The loop ends with trashIndex
					// below zero, so the description loop that follows starts without a stale
					// index.
					do {
						if (trashIndex >= 0)
							name = name.substring(0, trashIndex) + name.substring(trashIndex + trash[k].length(), name.length());
					} while ((trashIndex = name.indexOf(trash[k])) >= 0);
				}

				if (desc != null) {
					do {
						if (trashIndex >= 0)
							desc = desc.substring(0, trashIndex) + desc.substring(trashIndex + trash[k].length(), desc.length());
					} while ((trashIndex = desc.indexOf(trash[k])) >= 0);
				}
			}

			if (name != null)
				results.get(2).set(i, name);
			if (desc != null)
				results.get(3).set(i, desc);
		}
	}

	/**
	 * Returns null when the request throws or the status is anything but 200.
	 */
	private static DataInputStream readResults(String q) {
		try {
			// Encoded as a form value in UTF-8: spaces become '+'.
			q = URLEncoder.encode(q, "UTF-8");

			// Initialize data holder and status code
			int res = -1;
			URL u;

			// get request
			try {
				u = new URL("http://www.google.com/search?q=" + q);
				c = (HttpURLConnection) u.openConnection();
				c.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; U; Linux x86_64; en-US; rv:1.9.0.13) Gecko/" +
						"2009080315 Ubuntu/9.04 (jaunty) Firefox/3.0.13");
				// Any failure while connecting is caught here, and leaves res at -1, which gives
				// null below.
				res = c.getResponseCode();
			} catch (Throwable th) {
				Log.error("Could not search google: " + th);
			}

			if (res != HttpURLConnection.HTTP_OK) {
				return null;
			}

			return new DataInputStream(c.getInputStream());

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static ArrayList<ArrayList<String>> search(String str) {
		title.clear();
		uris.clear();
		names.clear();
		descs.clear();

		// On a null stream the lists were already cleared, so the caller gets all four lists
		// empty.
		DataInputStream dir = readResults(str);
		if (dir == null)
			return results;
		InputStreamReader isr = null;

		try {
			isr = new InputStreamReader(dir, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			Log.error("UTF-8 not supported on this phone!");
			isr = new InputStreamReader(dir);
		}

		try {
			readTitle(isr, title);
			// Each true result asks for one more hit. Only reaching the end of the stream stops
			// the loop.
			while (readResult(isr)) {
			}
			isr.close();
			if (c != null)
				c.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}

		cleanup();
		return results;
	}

	/**
	 * Skips input up to the first "<title>" and then adds the text before the next '<'. If the
	 * stream ends first, nothing is added.
	 */
	private static void readTitle (InputStreamReader dir, ArrayList<String> title) throws IOException {
		final String TITLETAG = "<title>";

		int temp = 0;
		int n = 0;
		StringBuffer word = new StringBuffer();
		while ((temp = dir.read()) != -1) {
			if (temp != TITLETAG.charAt(n)) {
				n = 0;
			} else {
				n++;
				if (n == TITLETAG.length())
					break;
			}
		}

		while ((temp = dir.read()) != -1) {
			if (temp == '<') {
				title.add(word.toString());
				break;
			} else word.append((char)temp);
		}
	}

	/**
	 * Reads one hit in stages: the URI up to the closing quote, the name up to "</a></h3>", and
	 * the description from the snippet div up to "<br>". Any stage that hits the end of the stream
	 * returns false, leaving the lists for that hit partly filled.
	 */
	private static boolean readResult(InputStreamReader dir) throws IOException {
		final String URITAG = "<h3 class=\"r\"><a href=\"";
		final String NAMETAG = "</a></h3>";
		final String DESCTAG = "<div class=\"s\">";
		final String DESCTAG2 = "<br>";

		int temp = 0;
		int uriCounter = 0;
		StringBuffer readData = new StringBuffer();

		// Check URI
		while ((temp = dir.read()) != -1) {
			if (temp != URITAG.charAt(uriCounter)) {
				if (uriCounter > 0)
					uriCounter = 0;
				continue;
			} else uriCounter++;
			if (uriCounter == URITAG.length())
				break;
		}
		
		// We ran out of data
		if (temp == -1)
			return false;

		while ((temp = dir.read()) != -1) {
			if (temp == '\"')
				break;
			else readData.append((char)temp);
		}

		// We ran out of data
		if (temp == -1)
			return false;

		// No URI, start over.
		if (readData.length() <= 0) {
			// An empty href is skipped, and true makes search call this again to look for the next
			// hit.
			return temp != -1;
		}

		// Save the URI
		uris.add(readData.toString());

		// Start clean for next search				
		readData = new StringBuffer();

		while ((temp = dir.read()) != -1) {
			if (temp == '>') break;
		} 

		// We ran out of data
		if (temp == -1)
			return false;		

		// Check name
		uriCounter = 0;
		while ((temp = dir.read()) != -1) {
			readData.append((char)temp);
			if (temp != NAMETAG.charAt(uriCounter)) {
				if (uriCounter > 0)
					uriCounter = 0;
				continue;
			} else uriCounter++;
			if (uriCounter == NAMETAG.length())
				break;
		}

		// We ran out of data
		if (temp == -1)
			return false;		

		// No name. Abandon.
		if (readData.length() < NAMETAG.length()) {
			return temp != -1;
		}

		// Filter HTML
		readData.delete(readData.length() - NAMETAG.length(), readData.length());

		// Save name
		names.add(readData.toString());

		// Start clean for next search				
		readData = new StringBuffer();

		// Find the next occurrence of desc tag
		uriCounter = 0;
		// If the description marker never appears, this loop reads to the end of the stream, and
		// the hit keeps its URI and name but gets no description.
		while ((temp = dir.read()) != -1) {
			if (temp != DESCTAG.charAt(uriCounter)) {
				if (uriCounter > 0)
					uriCounter = 0;
				continue;
			} else uriCounter++;
			if (uriCounter == DESCTAG.length())
				break;
		}

		// Check for second-level description
		uriCounter = 0;
		while ((temp = dir.read()) != -1) {
			readData.append((char)temp);
			if (temp != DESCTAG2.charAt(uriCounter)) {
				if (uriCounter > 0)
					uriCounter = 0;
				continue;
			} else uriCounter++;
			if (uriCounter == DESCTAG2.length())
				break;
		}

		// We ran out of data
		if (temp == -1)
			return false;

		// No description
		if (readData.length() < DESCTAG2.length()) {
			descs.add("No description");
			return temp != -1;
		}

		readData.delete(readData.length() - DESCTAG2.length(),readData.length());
		descs.add(readData.toString());

		return (temp != -1);
	}

	/**
	 * Cuts out each "<...>" pair. A '>' seen before any '<' drops everything up to it. For example
	 * "x> y <b>" becomes " y <b>" and then " y ".
	 */
	private static String removeTags(String target) {
		int left = target.indexOf('<');
		int right = target.indexOf('>');

		while (left >= 0 || right >= 0) {
			if (right < left && right >= 0) {
				target = target.substring(right + 1);
			} else if (right > left && left >= 0 && right >= 0) {
				target = target.substring(0, left) + target.substring(right + 1);
			} else {
				// Unmatched bracket, nothing more can be stripped
				break;
			}
			left = target.indexOf('<');
			right = target.indexOf('>');
		}

		return target;
	}
}
